package com.zaltavik.software.ecgcivilianversion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.google.gson.Gson;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.brsbtlibrary.myapi.UUIDFactory;
import com.zaltavik.software.ecgcivilianversion.adapter.MyDataSocketTask;
import com.zaltavik.software.ecgcivilianversion.adapter.MySocketTask;
import com.zaltavik.software.ecgcivilianversion.adapter.OKHttpTask;
import com.zaltavik.software.ecgcivilianversion.entry.server.MyResult;
import com.zaltavik.software.ecgcivilianversion.entry.server.PhoneNoPost;
import com.zaltavik.software.ecgcivilianversion.service.BluetoothLeService;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.EcgServer;

/**
 * Test helper: the server stand-in on this machine (stubserver.host, 127.0.0.1 by default), accounts made through the
 * app's own requests, and waiting for the app on the main looper.
 */
public final class TestServer {
    public static final String HOST = System.getProperty("stubserver.host", "127.0.0.1");
    public static final File DATA = new File("target/server-data-test");
    public static final File LOG = new File(DATA, "server.log");
    private static final String PASSWORD = "pw1234";
    private static EcgServer server;

    /** Starts the server once per JVM and points the app at it; bindService then reaches a BluetoothLeService. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            try {
                server = EcgServer.start(DATA);
            } catch (BindException alreadyRunning) {
                // started by another Robolectric sandbox of this JVM
            }
        }
        SettingManager.getInstance().setServerHost(HOST);
        bindBleService();
    }

    /** Runs the main looper until the condition holds (background work such as AsyncTask ends there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, 50 ms of its clock per 10 ms of wall time (the device answers after delays), until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(50);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper with its clock moved on by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String serverLog() throws Exception {
        return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
    }

    /** The last SMS code the server logged for this phone and purpose ("registe" or "resetpassword"). */
    public static String smsCode(String phone, String purpose) throws Exception {
        String code = null;
        for (String line : serverLog().split("\n")) {
            int i = line.indexOf("SMS " + phone + " " + purpose + " ");
            if (i >= 0) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }

    /** Android's part of bindService, which Robolectric leaves out: creates BluetoothLeService and hands its binder on. */
    public static BluetoothLeService bindBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return service;
    }

    /** A request on the logic port through MySocketTask (resource, op, then values and operators); waits for the answer. */
    public static ServerResultInfo call(String... args) throws Exception {
        final ServerResultInfo[] result = {null};
        String[] all = new String[args.length + 1];
        all[0] = "1";
        System.arraycopy(args, 0, all, 1, args.length);
        MySocketTask task = new MySocketTask();
        task.setTaskCallBack((command, r) -> result[0] = r);
        task.execute(all);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Registers the phone (SMS code by OKHttpTask, userInfo/update; a phone registered before keeps its account) and logs
     * it in (userSession/update); the app then holds that session and phone. Returns the session.
     */
    public static String logInNewAccount(String phone) throws Exception {
        PhoneNoPost post = new PhoneNoPost();
        post.setPhoneno(phone);
        post.setSendclass(PhoneNoPost.REGISTER);
        final boolean[] sent = {false};
        OKHttpTask sms = new OKHttpTask();
        sms.setOkHttpTaskCallBack(new OKHttpTask.OkHttpTaskCallBack() {
            public void onResult(MyResult myResult) {
                sent[0] = true;
            }

            public void onError() {
            }
        });
        sms.execute(new Gson().toJson(post));
        waitFor(() -> sent[0]);
        call("userInfo", "update", phone, "=", PASSWORD, "=", smsCode(phone, PhoneNoPost.REGISTER), "=", "0", "=");
        String session = UUIDFactory.userUUID();
        assertEquals("100", call("userSession", "update", phone, "=", UUIDFactory.md5(phone + PASSWORD + "110119"), "=",
                session, "=").getResult_code());
        SettingManager.getInstance().setSessionId(session);
        SettingManager.getInstance().setPhoneNo(phone);
        return session;
    }

    /** Binds the device to the logged-in account (userBind/update, as a scan does, until 2050). */
    public static void bindDevice(String mac) throws Exception {
        SettingManager settings = SettingManager.getInstance();
        assertEquals("100", call("userBind", "update", settings.getSessionId(), "=", settings.getPhoneNo(), "=", mac, "=",
                mac, "=", "N", "=", FormatCast.getFullDate(), "=", "20500101000000", "=").getResult_code());
    }

    /** The test signal: a beat every 78 or 82 samples (77 and 73 bpm), with a small ramp in the low byte. */
    public static int ecg(int i) {
        int p = 50;
        for (int k = 0; p + 2 < i; k++) p += k % 2 == 0 ? 78 : 82;
        int d = Math.abs(i - p);
        return 0x800000 + (d == 0 ? 20000 : d == 1 ? 8000 : d == 2 ? 2000 : 0) + i % 7;
    }

    public static int[] ecg(int from, int n) {
        int[] x = new int[n];
        for (int i = 0; i < n; i++) x[i] = ecg(from + i);
        return x;
    }

    /** Sends a record's pages of the test signal (flat: no beats) to the data port, one MyDataSocketTask per page. */
    public static void upload(String user, String mac, String date, boolean six, int pages, boolean flat) throws Exception {
        final int[] done = new int[1];
        for (int p = 0; p < pages; p++) {
            byte[] page = new byte[156 + (six ? 6000 : 3000)];
            String head = "0" + (six ? 1 : 0) + user + (mac + "0000000") + date + "DDDDDDDDDDDDDDDD00000000";
            System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, page, 0, 82);
            System.arraycopy(String.format("%04d%04d", pages, p + 1).getBytes(StandardCharsets.US_ASCII), 0, page, 98, 8);
            for (int i = 0; i < 1000; i++) {
                int v = flat ? 0x800000 : ecg(p * 1000 + i);
                int at = 156 + i * (six ? 6 : 3);
                page[at] = (byte) (v >> 16);
                page[at + 1] = (byte) (v >> 8);
                page[at + 2] = (byte) v;
                if (six) page[at + 3] = (byte) 0x7f;
            }
            System.arraycopy(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(page, 156, page.length)), 0, page, 82, 16);
            MyDataSocketTask task = new MyDataSocketTask();
            task.setTaskCallBack(result -> done[0]++);
            task.execute(page);
        }
        TestServer.waitFor(() -> done[0] == pages);
    }
}
