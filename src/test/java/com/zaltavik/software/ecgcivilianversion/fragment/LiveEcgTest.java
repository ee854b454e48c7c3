/*
 * Runs live tests from MainActivity against TestServer and a simulated EcgDevice. open logs in a
 * new account, adds one test user, binds the device's MAC and starts the screen. connect,
 * chooseUser and startTest must run in that order, because each clicks yes on the dialog the step
 * before it left showing. stream has the device emit frames while polling a condition. The checks
 * read the screen's text views, the server's latest record through testInfo/get, and the .dat file
 * the data port writes. tearDown makes the device absent and closes the screen.
 */
package com.zaltavik.software.ecgcivilianversion.fragment;

import static com.zaltavik.software.ecgcivilianversion.TestScreens.closeMain;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.popup;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.startMain;
import static com.zaltavik.software.ecgcivilianversion.TestScreens.tapRow;
import static com.zaltavik.software.ecgcivilianversion.TestServer.idle;
import static com.zaltavik.software.ecgcivilianversion.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.TestScreens;
import com.zaltavik.software.ecgcivilianversion.TestServer;
import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.util.DataManager;
import com.zaltavik.software.ecgcivilianversion.util.GatherArgumentsSetting;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.NumberRulerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import stubdevice.EcgDevice;

/** A live test from the main screen: device popup, user, gathering, upload and the end of the test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestScreens.DrawnSurfaceView.class)
public class LiveEcgTest {
    /**
     * MAC of the single-lead device; recording() builds the server's file name from it.
     */
    static final String SINGLE = "30:A4:60:6D:BE:12";
    static final String SIX = "30:A4:60:6D:BE:16";

    private MainActivity activity;
    private EcgDevice device;
    private String session, userId;

    @After
    public void tearDown() {
        if (device != null) {
            // The device is removed and the app given 100 ms to handle the disconnect before the
            // screen closes.
            device.setPresent(false);
            idle(100);
        }
        closeMain();
    }

    /** Logs in (registering once) an account with one test user and the device bound, then opens the main screen. */
    void open(String phone, String mac, int bpm, boolean sixLead, int timeModePosition, boolean mec) throws Exception {
        TestServer.start();
        session = TestServer.logInNewAccount(phone);
        SettingManager.getInstance().setIsMec(mec);
        GatherArgumentsSetting.getInstance().setTimeMode(timeModePosition);
        // For phone 13900000402 the id is U13900000402000000, and the name below is 用户0402, from
        // the digits after index 7.
        userId = "U" + phone + "000000";
        TestServer.call("testUser", "update", session, "=", userId, "=", "用户" + phone.substring(7), "=", "男", "=", "30", "=",
                "70", "=", "175", "=", "太原", "=", "0000", "=", "0000000000", "=", "000", "=", "0000000000", "=");
        TestServer.bindDevice(mac);
        device = new EcgDevice(mac, bpm, sixLead);
        activity = startMain();
        // Lets the screen finish starting before the first click.
        idle(100);
    }

    /** open, then the device connected, the test user chosen and the test started. */
    void openAndStartTest(String phone, String mac, int bpm, boolean sixLead, int timeModePosition) throws Exception {
        open(phone, mac, bpm, sixLead, timeModePosition, false);
        connect(mac);
        chooseUser();
        startTest();
    }

    static View dialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static String dialogText() {
        return ((TextView) dialog(R.id.tv_confirm_text)).getText().toString();
    }

    /** Device popup → the bound device; waits for the device's answer and the prompt "bind a user and start?". */
    void connect(String mac) throws Exception {
        TestScreens.connect(activity, mac, R.id.tv_confirm_text);
    }

    /** Yes to "bind a user and start?", the test user from the user popup. */
    void chooseUser() throws Exception {
        // Yes opens the user popup; tapRow picks the row whose user_id is the test user.
        dialog(R.id.tv_confirm_yes).performClick();
        tapRow((ListView) popup(R.id.lv_user_name), "user_id", userId);
    }

    /** Yes to "start the test?" and waits until the device transmits. */
    void startTest() throws Exception {
        dialog(R.id.tv_confirm_yes).performClick();
        // until polls until the device reports TRANSMITTING after the start command.
        until(() -> device.getState() == EcgDevice.TRANSMITTING);
    }

    /**
     * Sends frames every 10 ms of wall time until the condition holds (Robolectric's log of each broadcast muted).
     * The rate needs 1 frame a step: it is counted every 16th draw of the 60 ms timer, and each page restarts that count.
     */
    void stream(int frames, Callable<Boolean> condition) throws Exception {
        // stderr is restored in finally, so a timeout inside until does not leave it muted.
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            until(() -> {
                // Each poll first sends the given number of frames and then checks the condition.
                device.emit(frames);
                return condition.call();
            });
        } finally {
            System.setErr(err);
        }
    }

    int shown(int id) {
        // Keeps only the digits of the text's first line, so "66 bpm" gives 66; text without
        // digits gives 0.
        String text = ((TextView) activity.findViewById(id)).getText().toString().split("\n")[0].replaceAll("[^0-9]", "");
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    /** The server's record of the user's latest test, through testInfo/get. */
    Map<String, String> record() throws Exception {
        ServerResultInfo result = TestServer.call("testInfo", "get", session, "=", "0", "=", userId, "=", "%", "like", "%", "like", "%", "like", "%", "like");
        Map<String, String> row = new HashMap<>();
        // With no row the map stays empty, so get returns null and waits on a field keep polling.
        for (ServerResultInfo.DataBean field : result.getData().isEmpty() ? new java.util.ArrayList<ServerResultInfo.DataBean>() : result.getData().get(0)) {
            row.put(field.getField_name(), field.getField_value());
        }
        return row;
    }

    /** The command that binds the test user to the device. */
    String bindCommand() {
        // Each byte of the id becomes two hex digits after the E841 prefix.
        return "E841" + FormatCast.bytesToHexString(userId.getBytes());
    }

    /** The server's .dat file of the single-lead test being gathered. */
    File recording() {
        // The name joins 00_, the user id, the single-lead MAC followed by 0000000 and the gather
        // date; the file stays single-lead only.
        return new File(TestServer.DATA, "orgdata/00_" + userId + "_" + SINGLE + "0000000_" + DataManager.getInstance().getGatherDate() + ".dat");
    }

    /** Streams the whole test until the device is stopped and the end-of-test prompt shows. */
    void streamToEnd() throws Exception {
        // Ends once the device is back in standby and a dialog, the end-of-test prompt, is
        // showing.
        stream(20, () -> device.getState() == EcgDevice.STANDBY && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Yes to "get the report?", ticks the now-state choices 0 and 3, yes; waits for the record. */
    Map<String, String> reportWithStates() throws Exception {
        assertEquals("数据上传完毕\n是否获取心电报告？", dialogText());
        dialog(R.id.tv_confirm_yes).performClick();
        idle(100);
        GridView states = (GridView) dialog(R.id.gv_now_test_state);
        // The children are the grid's laid-out rows; 0 and 3 are the two states ticked.
        states.getChildAt(0).findViewById(R.id.cb_now_test_state).performClick();
        states.getChildAt(3).findViewById(R.id.cb_now_test_state).performClick();
        dialog(R.id.tv_confirm_yes).performClick();
        final String date = DataManager.getInstance().getGatherDate();
        // The record counts as saved once the server's latest record carries this gather date.
        until(() -> date.equals(record().get("startdatetime")));
        return record();
    }

    @Test
    public void connectFromDevicePopupAsksForTestUser() throws Exception {
        open("13900000401", SINGLE, 66, false, 0, false);
        connect(SINGLE);
        // E810 is among the commands the app sends on connecting.
        assertTrue(device.getCommands().contains("E810"));
        assertEquals("设备已连接\n是否绑定用户并开始采集？", dialogText());

        // the page's 60 ms timer ends with the screen
        Timer frames = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(EcgDataShowFragment.class, "ecgDataShowFragment"), "timer");
        tearDown();
        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, which
        // shows the screen's end cancelled it.
        assertThrows(IllegalStateException.class, () -> frames.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void testDrawsWaveformWithRateBatteryAndProgress() throws Exception {
        open("13900000402", SINGLE, 66, false, 3, false);
        // The battery value 41000 must appear as 90 in the power view.
        device.setBattery(41000);
        connect(SINGLE);
        chooseUser();
        startTest();
        assertTrue(device.getCommands().contains(bindCommand()));
        // Stops when a rate shows or when more than 3000 samples arrived without one; the rate
        // must then be within 2 of 66.
        stream(1, () -> shown(R.id.tv_hr) > 0 || DataManager.getInstance().getSubscript() > 3000);
        assertEquals(66, shown(R.id.tv_hr), 2);
        assertEquals(90, shown(R.id.tv_power));
        int left = shown(R.id.tv_test_progress);
        // The remaining time must be above 0 and below 900.
        assertTrue(left > 0 && left < 900);
        Bitmap wave = ((TestScreens.DrawnSurfaceView) Shadow.extract(activity.findViewById(R.id.sfv_map))).bitmap;
        int inked = 0;
        for (int x = 0; x < wave.getWidth(); x++) {
            // Skips the top sixth of the bitmap and counts every pixel that differs from the
            // background 0xfffdfdfe.
            for (int y = wave.getHeight() / 6; y < wave.getHeight(); y++) {
                if (wave.getPixel(x, y) != 0xfffdfdfe) inked++;
            }
        }
        // More inked pixels than columns means a trace was drawn, about one point per column at
        // least.
        assertTrue(inked > wave.getWidth());
    }

    @Test
    public void pagesUploadToDataPortWhileTesting() throws Exception {
        openAndStartTest("13900000403", SINGLE, 72, false, 3);
        final File dat = recording();
        // Waits for two pages; the length must be a whole number of 3000-byte pages while the
        // device keeps transmitting.
        stream(20, () -> dat.length() >= 2 * 3000);
        assertEquals(0, dat.length() % 3000);
        assertEquals(EcgDevice.TRANSMITTING, device.getState());
    }

    @Test
    public void finishedTestSavesRecordAndOpensReport() throws Exception {
        openAndStartTest("13900000404", SINGLE, 70, false, 0);
        streamToEnd();
        // E822 is among the commands sent when the test ends.
        assertTrue(device.getCommands().contains("E822"));
        Map<String, String> record = reportWithStates();
        assertEquals("10010", record.get("teststatus"));
        // The record stores teststatus 10010 and filesize 12.
        assertEquals("12", record.get("filesize"));
        until(() -> activity.findViewById(R.id.vp_report).isShown());
        // The report opened after saving shows the saved record's start date.
        assertEquals(record.get("startdatetime"), ((TextView) activity.findViewById(R.id.tv_test_date)).getText().toString());
    }

    @Test
    public void mecModeStoresPhoneAndExamNumber() throws Exception {
        open("13900000405", SINGLE, 70, false, 0, true);
        // In MEC mode, connecting leads to the phone and exam-number dialog instead of the user
        // popup.
        TestScreens.connect(activity, SINGLE, R.id.et_mec_phone_number);
        ((EditText) dialog(R.id.et_mec_phone_number)).setText("13812345678");
        ((EditText) dialog(R.id.et_mec_number)).setText("TJ2024001");
        dialog(R.id.tv_confirm_yes).performClick();
        // From here on the record is looked up under this id instead of the test user's.
        userId = "484df1a13812345678";
        startTest();
        streamToEnd();
        Map<String, String> record = reportWithStates();
        assertEquals("13812345678", record.get("pephone"));
        assertEquals("TJ2024001", record.get("peid"));
    }

    @Test
    public void sportModeAsksDistanceAndReportsIt() throws Exception {
        open("13900000406", SINGLE, 70, false, 4, false);
        connect(SINGLE);
        chooseUser();
        ((NumberRulerView) dialog(R.id.nrv_kilometer)).setValue(5);
        startTest();
        TextView state = activity.findViewById(R.id.tv_main_state);
        // During a sport test the state label offers the finish, and clicking it ends the test
        // once 1000 samples are in.
        assertEquals("到达终点", state.getText().toString());
        stream(20, () -> DataManager.getInstance().getSubscript() > 1000);
        state.performClick();
        stream(20, () -> device.getState() == EcgDevice.STANDBY);
        // The sport record is saved with teststatus 001005.
        until(() -> "001005".equals(record().get("teststatus")));
    }

    @Test
    public void secondTestStartsOnTheSameConnection() throws Exception {
        openAndStartTest("13900000407", SINGLE, 70, false, 0);
        streamToEnd();
        // No to the report prompt leaves the device connected for the next test.
        dialog(R.id.tv_confirm_no).performClick();
        // Commands sent so far are counted, so the bind command is searched only among those sent
        // after.
        int commands = device.getCommands().size();
        activity.findViewById(R.id.tv_main_state).performClick();
        until(() -> ShadowDialog.getLatestDialog().isShowing());
        chooseUser();
        startTest();
        assertTrue(device.getCommands().subList(commands, device.getCommands().size()).contains(bindCommand()));
        final File dat = recording();
        final long before = dat.length();
        // The second test must add at least one more 3000-byte page to the same .dat file.
        stream(20, () -> dat.length() >= before + 3000);
    }

    @Test
    public void sixLeadDeviceShowsItsRate() throws Exception {
        openAndStartTest("13900000408", SIX, 77, true, 3);
        final java.util.TreeSet<Integer> rates = new java.util.TreeSet<>();
        final long[] end = {Long.MAX_VALUE};
        stream(1, () -> {
            // The 8 s window opens when a rate first shows, and each distinct rate is collected
            // until it closes.
            if (shown(R.id.tv_hr) > 0 && rates.add(shown(R.id.tv_hr)) && end[0] == Long.MAX_VALUE) end[0] = System.currentTimeMillis() + 8000;
            return System.currentTimeMillis() > end[0];
        });
        // Each rate shown must lie from 76 to 78 for the 77 bpm device.
        assertTrue(rates.toString(), rates.size() > 0 && rates.first() >= 76 && rates.last() <= 78);
    }

    @Test
    public void framesStoppingWhileTestingAsksToRestart() throws Exception {
        openAndStartTest("13900000409", SINGLE, 70, false, 3);
        // The stream stops after 1000 samples, and the app then raises its interruption prompt.
        stream(20, () -> DataManager.getInstance().getSubscript() > 1000);
        until(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("传输中断\n是否重新开始？", dialogText());
        dialog(R.id.tv_confirm_yes).performClick();
        // Yes returns the device to standby, and the state label offers a new start.
        until(() -> device.getState() == EcgDevice.STANDBY);
        assertEquals("开始采集", ((TextView) activity.findViewById(R.id.tv_main_state)).getText().toString());
    }
}
