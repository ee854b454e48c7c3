/*
 * Drives MainActivity's report-check tab, and also its trend tab, under Robolectric against
 * TestServer, through clicks and by reading view state. createAccount runs while the static
 * session is still null. It builds an account with users A and B, uploads sample files, adds test
 * records and writes doctor advice into the server's advice.json. RUN keeps the ids unique because
 * the server keeps its data between runs. setUp opens the report tab and calls settle, which runs
 * the app until the server log stops growing; every action helper ends with settle before any
 * assertion. find looks in the fragment first, then in the sliding menu that holds the report
 * pager.
 */
package com.zaltavik.software.ecgcivilianversion.fragment;

import static com.zaltavik.software.ecgcivilianversion.TestScreens.closeMain;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.TestServer;
import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.util.FileUtil;
import com.zaltavik.software.ecgcivilianversion.util.HistoryDataManager;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.GridHRV;
import com.zaltavik.software.ecgcivilianversion.view.HRVLineView;
import com.zaltavik.software.ecgcivilianversion.view.ScatterDiagramView;
import com.zaltavik.software.ecgcivilianversion.view.StabilityView;
import com.zaltavik.software.ecgcivilianversion.view.StressRulerView;
import com.zaltavik.software.ecgcivilianversion.view.TrendGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The report tab (record list, filters, MEC search, reports, share and save) and the trend tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgReportCheckFragmentTest {
    // the server keeps its data between runs: each run has its own account and users
    static final String RUN = String.format("%08d", System.currentTimeMillis() % 100000000);
    /**
     * RUN is the last 8 digits of the current milliseconds, so A is "REPA", six zeros and those
     * digits, for example REPA00000012345678; every record in createAccount uses the same MAC.
     */
    static final String A = "REPA000000" + RUN, B = "REPB000000" + RUN, MAC = "AA:BB:CC:DD:EE:05";
    // dates of the records with samples: common (7 pages), flat (no analysis), six-lead, sport, military
    static final String R1 = "20240302080000", R0 = "20240302090000", R6 = "20240302100000",
            RS = "20240304080000", RM = "20240305080000";
    /**
     * Static, so the account and records are made only by the first setUp that finds it null and
     * are reused after that.
     */
    static String session;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        if (session == null) createAccount();
        SettingManager.getInstance().setSessionId(session);
        // The common test mode is set before the screen starts, so the first list request asks for
        // common records.
        HistoryDataManager.getInstance().setTestMode(HistoryDataManager.COMMON_MODE);
        main = startMain();
        // The report tab's list loads on this click; settle waits for its requests to finish.
        main.findViewById(R.id.rb_ecg_report_check).performClick();
        settle();
        // The list shows the first page of 10, newest first; the full common list reaches 15 once
        // scrolled.
        assertEquals(10, list().getCount());
        // Three entries: users A and B, made in createAccount, plus one more.
        assertEquals(3, ((Spinner) find(R.id.sp_user_choice)).getCount());
    }

    @After
    public void tearDown() {
        // a live activity would keep answering the shared managers' callbacks
        closeMain();
    }

    @Test
    public void listShowsDateAndDurationAndLoadsNextPageAtTheEnd() throws Exception {
        // Row 0 is B's record of 03-03, the newest; rows 1 to 3 are R6, R0 and R1, so row 3 is R1,
        // the 7-page record.
        assertEquals("2024年03月03日08时00分00秒", row(0, R.id.tv_gather_date));
        assertEquals("2024年03月02日08时00分00秒", row(3, R.id.tv_gather_date));
        assertEquals("2分钟", row(3, R.id.tv_gather_time));
        // Reaching the last row requests the next page, which brings in the last 5 rows, the
        // oldest being the 11 records of 03-01.
        scrollToEnd();
        assertEquals(15, list().getCount());
        assertEquals("2024年03月01日08时00分00秒", row(14, R.id.tv_gather_date));
        // A second scroll to the end requests nothing new, so the count stays at 15.
        scrollToEnd();
        assertEquals(15, list().getCount());
    }

    @Test
    public void testModeAndUserFilterTheList() throws Exception {
        // Each mode button reloads the list: the sport mode shows only RS and the military mode
        // only RM.
        click(R.id.rb_sport);
        assertEquals(1, list().getCount());
        assertEquals("2024年03月04日08时00分00秒", row(0, R.id.tv_gather_date));
        click(R.id.rb_military);
        assertEquals("2024年03月05日08时00分00秒", row(0, R.id.tv_gather_date));
        click(R.id.rb_common);
        ((Spinner) find(R.id.sp_user_choice)).setSelection(1);
        // Spinner position 1 narrows the common list to the single record of user B.
        settle();
        assertEquals(1, list().getCount());
        assertEquals("2024年03月03日08时00分00秒", row(0, R.id.tv_gather_date));
    }

    @Test
    public void mecSearchByPhoneOrExamNumber() throws Exception {
        // The MEC mode lists only the two records that carry a phone number and an exam number.
        click(R.id.rb_mec);
        assertEquals(2, list().getCount());
        click(R.id.im_search);
        Dialog search = ShadowDialog.getLatestDialog();
        // Ten digits fail the phone check: a toast shows and the dialog stays open; the 11-digit
        // number then finds its one record.
        search(search, "1391111222");
        assertEquals("手机号输入有误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(search.isShowing());
        search(search, "13911112222");
        assertFalse(search.isShowing());
        assertEquals(1, list().getCount());
        assertEquals("2024年03月06日08时00分00秒", row(0, R.id.tv_gather_date));

        click(R.id.im_search);
        // The radio button switches the dialog to the exam-number search, where an empty entry is
        // rejected.
        search.findViewById(R.id.rb_search_number).performClick();
        search(search, "");
        assertEquals("体检号输入有误，请重新输入", ShadowToast.getTextOfLatestToast());
        search(search, "PE8002");
        assertEquals(1, list().getCount());
        assertEquals("2024年03月07日08时00分00秒", row(0, R.id.tv_gather_date));
    }

    @Test
    public void reportShowsSamplesPageByPageAnalysisAndDoctorAdvice() throws Exception {
        // Row 3 is R1, whose 7000 samples fill two display pages: the first holds samples 0 to
        // 5999 and the second starts at 6000.
        open(3);
        assertEquals(R1, text(R.id.tv_test_date));
        assertEquals("RepA", text(R.id.tv_user_name));
        assertEquals("1/2", text(R.id.tv_ecg_page));
        assertArrayEquals(TestServer.ecg(0, 6000), shown());
        find(R.id.tv_next_page).performClick();
        assertEquals("2/2", text(R.id.tv_ecg_page));
        assertArrayEquals(TestServer.ecg(6000, 999), Arrays.copyOf(shown(), 999));
        find(R.id.tv_last_page).performClick();
        assertEquals("1/2", text(R.id.tv_ecg_page));

        for (int grid : new int[]{R.id.gh_fd, R.id.gh_nl, R.id.gh_td}) {
            // Every cell of the three HRV grids must hold a value, none the "—" placeholder.
            for (String v : ((GridHRV) find(grid)).getValue()) assertFalse(v, v.equals("—"));
        }
        int[] rates = ((ScatterDiagramView) find(R.id.sdv_main)).getRrhts();
        // Each rate in the scatter plot must be 73 or 77, and the HRV line has one entry per rate
        // over the 7000 samples.
        for (int hr : rates) assertTrue(hr == 73 || hr == 77);
        assertEquals(rates.length, ((HRVLineView) find(R.id.hl_main)).getSubs().length);
        assertEquals(7000, ((HRVLineView) find(R.id.hl_main)).getDataLength());
        // RMSSD 40 ms on the scale where 24 gives 50 and 54 gives 150
        assertEquals(103, ((StressRulerView) find(R.id.srv_one)).getPoint());
        // a new layout keeps the reading and the shade's place
        StabilityView balance = (StabilityView) find(R.id.sv_one);
        // The view's x position is saved so it can be compared after a second layout pass.
        float shade = balance.getX();
        for (View v : new View[]{find(R.id.srv_one), balance}) {
            // forceLayout plus an exact measure at the current size runs a new layout pass without
            // changing the view's size.
            v.forceLayout();
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        }
        // By that scale, 50 + (40 − 24) × 100 / 30 ≈ 103.3, and the ruler must still read 103
        // after the new pass.
        assertEquals(103, ((StressRulerView) find(R.id.srv_one)).getPoint());
        assertEquals(shade, balance.getX(), 0f);
        // A common record's report pager has 6 pages, against 2 for the sport and military
        // records.
        assertEquals(6, ((ViewPager) find(R.id.vp_report)).getAdapter().getCount());
        assertEquals("心律规整，继续保持。", text(R.id.tv_doctor_report));
        // R1's advice names doctor01.png, and the signature shown from it is 120 px wide.
        assertEquals(120, sign().getWidth());
    }

    @Test
    public void recordWithoutAnalysisShowsErrorAndDefaultSignature() throws Exception {
        // Row 2 is R0, uploaded as the flat record, so the report error view is visible and R0's
        // advice text shows.
        open(2);
        assertEquals(View.VISIBLE, find(R.id.tv_report_error).getVisibility());
        assertEquals("数据平直，请重测。", text(R.id.tv_doctor_report));
        // its advice names a signature the server does not have: the app's own doctor_sign stands in
        assertNotNull(sign());
    }

    @Test
    public void sixLeadReportShowsFirstChannelWhole() throws Exception {
        // Row 1 is R6, the record uploaded as six-lead.
        open(1);
        assertArrayEquals(TestServer.ecg(0, 999), Arrays.copyOf(shown(), 999));
    }

    @Test
    public void sportAndMilitaryRecordsShowTheirOwnPages() throws Exception {
        // The sport record RS is the only row, so position 0 opens it; the HR grid holds 77 and
        // then 73.
        click(R.id.rb_sport);
        open(0);
        assertEquals(2, ((ViewPager) find(R.id.vp_report)).getAdapter().getCount());
        assertEquals("77", ((GridHRV) find(R.id.gh_hr)).getValue()[0]);
        assertEquals("73", ((GridHRV) find(R.id.gh_hr)).getValue()[1]);
        // The return button closes the report before the list switches to the military mode.
        find(R.id.im_report_return).performClick();
        click(R.id.rb_military);
        open(0);
        assertEquals(2, ((ViewPager) find(R.id.vp_report)).getAdapter().getCount());
        assertEquals("轻度占比：100%", text(R.id.tv_mild));
    }

    @Test
    public void scatterGalleryOpensBigPictureAndGoesBack() throws Exception {
        // R0's report pager page 3 holds the scatter gallery; clicking item 3 swaps the gallery
        // for the big picture and its label.
        open(2);
        ((ViewPager) find(R.id.vp_report)).setCurrentItem(3);
        shadowOf((AbsListView) find(R.id.gv_scatter_diagram)).performItemClick(3);
        assertEquals(View.VISIBLE, find(R.id.im_sd_map_big).getVisibility());
        assertEquals(View.GONE, find(R.id.gv_scatter_diagram).getVisibility());
        assertEquals("持续性心房颤动365\n(图片可点击还原)", text(R.id.tv_sd_big));
        // Clicking the big picture brings the gallery back and puts back the label that invites a
        // click to enlarge.
        find(R.id.im_sd_map_big).performClick();
        assertEquals(View.GONE, find(R.id.im_sd_map_big).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.gv_scatter_diagram).getVisibility());
        assertEquals("(图片可点击放大)", text(R.id.tv_sd_big));
    }

    @Test
    public void shareOffersSaveWhichWritesTheReportPicture() throws Exception {
        open(2);
        // The directory is created before saving, because the save writes its file there.
        File dir = new File(new FileUtil().getFilePath());
        dir.mkdirs();
        find(R.id.im_report_share).performClick();
        // Item 0 of the share dialog is save; a toast confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The saved file's name ends with the user id, the record date and .jpg, and exactly one
        // such file must exist.
        File[] saved = dir.listFiles((d, n) -> n.endsWith(A + R0 + ".jpg"));
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // saved again under the same name, the file holds the new picture alone
        new FileUtil().saveImage(saved[0].getName(), Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        byte[] again = Files.readAllBytes(saved[0].toPath());
        assertEquals(4, BitmapFactory.decodeByteArray(again, 0, again.length).getWidth());
        // The file is deleted so the next run's check again finds one match.
        saved[0].delete();
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View vp = find(R.id.vp_report);
        assertEquals(vp.getWidth(), b.getWidth());
        // The saved picture is as wide as the report pager and five times its height.
        assertEquals(vp.getHeight() * 5, b.getHeight());
    }

    @Test
    public void trendTabShowsMapsAndGrids() throws Exception {
        // The trend tab is item 2 of the main pager.
        main.findViewById(R.id.rb_history_trend).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vp_main)).getCurrentItem());
        View trend = fragment(EcgHistoryTrendFragment.class).getView();
        // The trend view is drawn into a bitmap so the grid's colour can be read from pixels.
        Bitmap b = Bitmap.createBitmap(trend.getWidth(), trend.getHeight(), Bitmap.Config.ARGB_8888);
        trend.draw(new Canvas(b));
        assertEquals("本月P波时长最大值", ((TrendGridView) trend.findViewById(R.id.tgv_p)).getUnit()[0]);
        assertEquals("本月PR间隙最大值", ((TrendGridView) trend.findViewById(R.id.tgv_pr)).getUnit()[0]);
        View grid = trend.findViewById(R.id.tgv_p);
        // The pixel 2 px inside the grid's top-left corner must be 0xff93afd0.
        assertEquals(0xff93afd0, b.getPixel(grid.getLeft() + 2, grid.getTop() + 2));
        assertTrue(trend.findViewById(R.id.tmv_pr_time).getHeight() > 0);
        // The library WebView wraps a platform WebView; getView returns that inner view, whose
        // last loaded URL Robolectric records.
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) trend.findViewById(R.id.wv_ecg_show)).getView();
        assertEquals("http://" + TestServer.HOST + "/datatest/user_data.php", shadowOf(web).getLastLoadedUrl());

        // units and norms given to the grid outlive a new layout
        TrendGridView p = (TrendGridView) grid;
        // Three units, one of them the placeholder, must stay as set across the exact re-measure
        // below.
        String[] units = {"本周P波时长最大值", "本周P波时长最小值", "—"};
        p.setUnit(units);
        p.forceLayout();
        p.measure(View.MeasureSpec.makeMeasureSpec(p.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(p.getHeight(), View.MeasureSpec.EXACTLY));
        assertArrayEquals(units, p.getUnit());
    }

    // ---- helpers ----

    <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first attached fragment of the type; the AssertionError names the class when
        // none is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getName());
    }

    View find(int id) {
        View v = fragment(EcgReportCheckFragment.class).getView().findViewById(id);
        // The report views live outside the fragment's view, so the search falls back to the
        // parent of the report pager.
        return v != null ? v : ((View) main.findViewById(R.id.vp_report).getParent()).findViewById(id);
    }

    SlidingMenu menu() {
        View v = main.findViewById(R.id.vp_report);
        while (!(v instanceof SlidingMenu)) v = (View) v.getParent();
        return (SlidingMenu) v;
    }

    String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    ListView list() {
        return (ListView) find(R.id.lv_ecg_report_check);
    }

    String row(int position, int id) {
        ListView lv = list();
        // A fresh row view is built from the adapter, so any position can be read even if the
        // ListView has not laid it out.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    /** Runs the app (clock and main looper) until the server has had no request for 0.8 s. */
    static void settle() throws Exception {
        // size[0] is the log length last seen and size[1] the wall time it last changed; -1 makes
        // the first poll record a change.
        long[] size = {-1, 0};
        TestServer.waitFor(() -> {
            // Each poll runs the app for 20 ms, so the app's requests reach the server while the
            // wait goes on.
            TestServer.idle(20);
            if (TestServer.LOG.length() != size[0]) {
                size[0] = TestServer.LOG.length();
                size[1] = System.currentTimeMillis();
            }
            // Done once 800 ms pass with no new log entry; for example, a request logged at t ends
            // the wait just after t + 800 ms.
            return System.currentTimeMillis() - size[1] > 800;
        });
    }

    void scrollToEnd() throws Exception {
        ListView lv = list();
        // At most 100 steps of 20 px, stopping as soon as the last row is visible; settle then
        // waits for the next-page request.
        for (int i = 0; i < 100 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
            lv.scrollListBy(20);
            TestServer.idle(20);
        }
        settle();
    }

    void click(int id) throws Exception {
        find(id).performClick();
        settle();
    }

    void search(Dialog dialog, String text) throws Exception {
        ((TextView) dialog.findViewById(R.id.et_search_number)).setText(text);
        dialog.findViewById(R.id.tv_search_ok).performClick();
        settle();
    }

    /** Clicks a row and waits until its report is shown. */
    void open(int position) throws Exception {
        // The report opens in the sliding menu, so a showing menu confirms the row's report is up.
        shadowOf(list()).performItemClick(position);
        settle();
        assertTrue(menu().isMenuShowing());
    }

    Bitmap sign() {
        return ((BitmapDrawable) ((ImageView) find(R.id.im_doctor_sign)).getDrawable()).getBitmap();
    }

    int[] shown() {
        // Reads the view's private heartRatePoint field: the sample values on the current display
        // page.
        return ReflectionHelpers.getField(find(R.id.hhrv_main), "heartRatePoint");
    }

    // ---- account and records, made once through the app's own requests ----

    static void createAccount() throws Exception {
        // "135" plus the 8 digits of RUN makes an 11-digit phone number unique to this run.
        String phone = "135" + RUN;
        String s = TestServer.logInNewAccount(phone);
        for (String[] u : new String[][]{{A, "RepA"}, {B, "RepB"}}) {
            // Fields are separated by "="; only the user id and the name differ between A and B.
            TestServer.call("testUser", "update", s, "=", u[0], "=", u[1], "=", "1", "=", "30", "=", "60", "=", "170", "=", "太原", "=",
                    "0000", "=", "0000000000", "=", "000", "=", "0000000000", "=");
        }
        // records with samples, sent as the app sends its pages
        TestServer.upload(A, MAC, R1, false, 7, false);
        // Going by the dates' comment, the fourth argument marks six-lead, the fifth is the page
        // count and the sixth marks the flat record.
        TestServer.upload(A, MAC, R0, false, 1, true);
        TestServer.upload(A, MAC, R6, true, 1, false);
        TestServer.upload(A, MAC, RS, false, 1, false);
        TestServer.upload(A, MAC, RM, false, 1, false);
        // Eleven records of 03-01, from 08:00:00 to 08:10:00, fill the list past its first page;
        // the oldest is the last row.
        for (int i = 0; i < 11; i++) record(s, A, "2024030108" + String.format("%02d", i) + "00", "00000", "", "");
        record(s, A, R1, "10010", "", "");
        record(s, A, R0, "00000", "", "");
        record(s, A, R6, "00000", "", "");
        record(s, B, "20240303080000", "00000", "", "");
        // RS and RM get their own status strings, which place them under the sport and military
        // modes.
        record(s, A, RS, "0010012", "", "");
        record(s, A, RM, "20000", "", "");
        // The only records with a phone and an exam number, so the only ones listed in MEC mode.
        record(s, A, "20240306080000", "00000", "13911112222", "PE7001");
        record(s, A, "20240307080000", "00000", "13733334444", "PE8002");
        // the doctor's advice is the server's admin file
        File advice = new File(TestServer.DATA, "advice.json");
        String entry = "{\"phoneno\":\"%s\",\"userid\":\"" + A + "\",\"startdatetime\":\"%s\",\"advice\":\"%s\",\"doctorsign\":\"%s\"},";
        // replaceFirst inserts both entries right after the first "[" in the file, and the comma
        // ending each entry keeps the existing elements valid.
        String json = new String(Files.readAllBytes(advice.toPath()), StandardCharsets.UTF_8).replaceFirst("\\[",
                "[" + String.format(entry, phone, R1, "心律规整，继续保持。", "doctor01.png") + String.format(entry, phone, R0, "数据平直，请重测。", "none.png"));
        Files.write(advice.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Set last, so a failure above leaves session null and the next setUp runs createAccount
        // again.
        session = s;
    }

    static void record(String s, String user, String date, String status, String pePhone, String peId) throws Exception {
        // Start and end dates are the same value, and the field after the MAC is always "0".
        TestServer.call("testInfo", "update", s, "=", user, "=", MAC, "=", date, "=", "0", "=", date, "=", status, "=", pePhone, "=", peId, "=");
    }
}
