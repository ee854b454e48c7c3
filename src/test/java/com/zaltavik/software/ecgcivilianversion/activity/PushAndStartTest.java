/*
 * Delivers pushes through JPushInterface, sends boot broadcasts, and builds activities and a
 * fragment directly, then checks which screen starts and what it shows. Tests that need the server
 * share one account, logged in once in setUp and kept in the static session. The record test
 * uploads samples and registers a test row through TestServer before it pushes, then waits on the
 * server log and the looper clock for the report. tearDown closes any main screen and turns wear
 * mode off so the next test starts from the same state.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import static com.zaltavik.software.ecgcivilianversion.TestScreens.closeMain;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.TestServer;
import com.zaltavik.software.ecgcivilianversion.fragment.HealthPushFragment;
import com.zaltavik.software.ecgcivilianversion.util.HistoryDataManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

/** Push notifications, boot start, the analysis page, health tips, later runs and NewActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushAndStartTest {
    /**
     * Last eight digits of the clock, padded, shared by the user id, the phone 136+RUN and the
     * record date so each run uses its own. Example: 1712345678901 ms gives RUN 45678901.
     */
    static final String RUN = String.format("%08d", System.currentTimeMillis() % 100000000);
    /**
     * USER is "PUSH000000" plus RUN's eight digits, 18 characters.
     */
    static final String USER = "PUSH000000" + RUN, MAC = "AA:BB:CC:DD:EE:08";
    /**
     * setUp logs a new account in only while this is still null; later tests reuse it.
     */
    static String session;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        if (session == null) session = TestServer.logInNewAccount("136" + RUN);
        // Stored again before each test, since a test may leave another session in the settings.
        SettingManager.getInstance().setSessionId(session);
    }

    @After
    public void tearDown() {
        closeMain();
        // The boot test turns wear mode on; it is turned off again so a stored wear mode does not
        // reach the next test.
        SettingManager.getInstance().setWearMode(false);
    }

    @Test
    public void pushOpensReportTabOrBindRequest() throws Exception {
        // A type 1 push opens main on its second page.
        MainActivity main = openPush("type", "1");
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_main)).getCurrentItem());
        closeMain();

        // A type 2 push carrying a phone and device id shows a bind request dialog; agreeing
        // closes it.
        openPush("type", "2", "phoneno", "13900001111", "deviceid", MAC);
        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals("13900001111\n请求绑定设备：" + MAC, text(request.findViewById(R.id.tv_request_bond)));
        request.findViewById(R.id.tv_agree).performClick();
        assertFalse(request.isShowing());
    }

    @Test
    public void pushOfDoctorReportOpensThatRecord() throws Exception {
        // A 14-digit datetime: with RUN 45678901 the date is 20240401678901.
        String date = "20240401" + RUN.substring(2);
        // One page of three-byte samples with beats, sent first so the record has data.
        TestServer.upload(USER, MAC, date, false, 1, false);
        // Registers the record's test row; each value is followed by "=" as its operator.
        TestServer.call("testInfo", "update", session, "=", USER, "=", MAC, "=", date, "=", "0", "=", date, "=", "00000", "=", "", "=", "", "=");
        String testId = null;
        // Lists rows by value/operator pairs and keeps the testid of the row whose startdatetime
        // is this date; testId stays null if none matches.
        for (List<ServerResultInfo.DataBean> row : TestServer.call("testInfo", "get", session, "=", "0", "=", "*", "=",
                "00100%", "not like", "2%", "not like", "1%", "not like", "%", "like").getData()) {
            if (field(row, "startdatetime").equals(date)) testId = field(row, "testid");
        }
        HistoryDataManager.getInstance().setTestMode(HistoryDataManager.COMMON_MODE);

        MainActivity main = openPush("type", "4", "testid", testId);
        // the report asks the server for that record's samples, analysis and advice, and opens on it
        TestServer.waitFor(() -> TestServer.serverLog().contains("doctorAdvice/get [" + session + ", " + USER + ", " + date + "]"));
        // until moves the looper clock forward, which the report's delayed steps need; waitFor
        // only runs what is already due.
        TestServer.until(() -> main.findViewById(R.id.vp_report).isShown());
        assertEquals(date, text(main.findViewById(R.id.tv_test_date)));
    }

    @Test
    public void bootStartsFirstActivityOnlyInWearMode() {
        Application app = RuntimeEnvironment.getApplication();
        // Without wear mode a boot broadcast starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        SettingManager.getInstance().setWearMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void analysisPageLoadsRecordAndClosesOnReturnOrError() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EcgAnalyzeActivity.class)
                .putExtra("startdatetime", "20240301080000");
        EcgAnalyzeActivity page = Robolectric.buildActivity(EcgAnalyzeActivity.class, intent).setup().get();
        // The SDK web view wraps an android.webkit.WebView; getView returns it, and its shadow
        // records the loaded URL and the client.
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.wv_ecg_show)).getView();
        // The heart-rate page on the test host, with a fixed user id and the intent's
        // startdatetime.
        String url = "http://" + TestServer.HOST + "/datatest/heart_rate.php?userid=AAAAAAAAAAAAAAAAAA&startdatetime=20240301080000";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.im_ecg_analyze_return).performClick();
        assertTrue(page.isFinishing());

        page = Robolectric.buildActivity(EcgAnalyzeActivity.class, intent).setup().get();
        web = (WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.wv_ecg_show)).getView();
        // a failed icon leaves the page; a failed page shows one dialog
        int shown = ShadowDialog.getShownDialogs().size();
        // A failed request that is not for the main frame leaves the page shown and opens no
        // dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false, url + "&icon"), error());
        assertEquals(View.VISIBLE, page.findViewById(R.id.wv_ecg_show).getVisibility());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // A failed main-frame load shows one dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true, url), error());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // The four-argument error callback shows an alert titled link_false; its positive button
        // closes the page once the looper runs.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.link_false), shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void healthTipsListsThreeTips() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment at once, so its list exists for the checks below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HealthPushFragment()).commitNow();
        ListView tips = (ListView) host.findViewById(R.id.lv_health_push);
        assertEquals(3, tips.getAdapter().getCount());
        // The third row, built straight from the adapter so its title and text can be read.
        View last = tips.getAdapter().getView(2, null, tips);
        assertEquals("有毒食品谣言", text(last.findViewById(R.id.tv_health_title)));
        assertEquals("顶花带刺的黄瓜有毒？", text(last.findViewById(R.id.tv_health_info)));
    }

    @Test
    public void laterRunGoesThroughWelcomeToAutoLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app as run before, so the guide goes to the welcome screen instead of showing
        // its pages.
        app.getSharedPreferences("login_shared", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        Intent welcome = shadowOf(guide).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        WelcomeActivity shown = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Advances the looper clock 1500 ms, enough for the welcome screen to start FirstActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent first = shadowOf(shown).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        final FirstActivity login = Robolectric.buildActivity(FirstActivity.class, first).setup().get();
        // The session stored in setUp lets FirstActivity log in by itself and finish.
        TestServer.waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newActivityOpensItsScreen() {
        NewActivity screen = Robolectric.buildActivity(NewActivity.class).setup().get();
        // The map view being shown confirms the screen's layout was set.
        assertTrue(screen.findViewById(R.id.sfv_map).isShown());
    }

    // ---- helpers ----

    /** Delivers a push (field names and values) as the JPush client does and builds the activity the app starts. */
    private MainActivity openPush(String... fields) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // fields must come in name/value pairs; an odd count throws at fields[i + 1]. Example:
        // openPush("type", "1") delivers {"msg":[{"field_name":"type","field_value":"1"}]}.
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            extra.append(i == 0 ? "" : ",").append(String.format("{\"field_name\":\"%s\",\"field_value\":\"%s\"}", fields[i], fields[i + 1]));
        }
        // Earlier starts on the application are cleared so the intent read below is this push's.
        shadowOf(app).clearNextStartedActivities();
        JPushInterface.deliver(app, JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"msg\":[" + extra + "]}");
        // Runs the receiver's work on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return startMain(started);
    }

    /** A request of the page (main frame) or of one of its parts, as the web view reports a failed load. */
    static WebResourceRequest request(boolean mainFrame, String url) {
        // Only the URL and the main-frame flag vary; the other members return fixed plain values.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /**
     * A connection error with a fixed description, the same for every failed load built here.
     */
    static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "refused";
            }
        };
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String field(List<ServerResultInfo.DataBean> row, String name) {
        // Returns the value of the first bean with that name, or null when the row has none.
        for (ServerResultInfo.DataBean b : row) if (b.getField_name().equals(name)) return b.getField_value();
        return null;
    }
}
