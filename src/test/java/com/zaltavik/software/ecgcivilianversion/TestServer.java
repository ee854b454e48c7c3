package com.zaltavik.software.ecgcivilianversion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.zaltavik.software.ecgcivilianversion.service.BluetoothLeService;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.EcgServer;

/** Test helper: the server stand-in on this machine (stubserver.host, 127.0.0.1 by default), and waiting for the app. */
public final class TestServer {
    public static final String HOST = System.getProperty("stubserver.host", "127.0.0.1");
    public static final File DATA = new File("target/server-data-test");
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

    /** The last SMS code the server logged for this phone and purpose ("registe" or "resetpassword"). */
    public static String smsCode(String phone, String purpose) throws Exception {
        List<String> lines = Files.readAllLines(new File(DATA, "server.log").toPath(), StandardCharsets.UTF_8);
        String code = null;
        for (String line : lines) {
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
}
