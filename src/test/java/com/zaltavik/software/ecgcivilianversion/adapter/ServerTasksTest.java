/*
 * Points the app's server host at a loopback address of its own and checks three network tasks
 * against one-shot servers that send back a cut-short answer. answerOnce binds a port on that
 * address, reads one request line, writes the given bytes and closes. The test expects a failure
 * result from each task within TestServer.waitFor rather than a hang: the logic task reports
 * result code 999, the data task calls back with null, and the download task passes a message to
 * onMsg. tearDown restores TestServer's host because SettingManager is a shared singleton.
 */
package com.zaltavik.software.ecgcivilianversion.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zaltavik.software.brsbtlibrary.entry.HeartRateInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.ecgcivilianversion.TestServer;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The server tasks when a server (here one on 127.0.0.2) ends its answer early: the request fails, the app goes on. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
    /**
     * Every one-shot server binds here, and setServerHost sends all three tasks here for the
     * length of the test.
     */
    private static final String HOST = "127.0.0.2";

    @After
    public void tearDown() {
        // Without this reset, later tests would keep sending requests to a host whose one-shot
        // servers are already closed.
        SettingManager.getInstance().setServerHost(TestServer.HOST);
    }

    @Test
    public void answersThatEndEarlyFailTheRequestInsteadOfHanging() throws Exception {
        SettingManager.getInstance().setServerHost(HOST);

        // logic channel: an empty line
        answerOnce(7071, "\n");
        // A one-element array lets the callback lambda store its result, and waitFor polls it from
        // the test thread.
        final ServerResultInfo[] logic = {null};
        MySocketTask login = new MySocketTask();
        login.setTaskCallBack((command, result) -> logic[0] = result);
        login.execute("1", "userSession", "get", "x", "=");
        TestServer.waitFor(() -> logic[0] != null);
        // The logic channel got only an empty line, so the expected result code is 999.
        assertEquals("999", logic[0].getResult_code());

        // data port: closed without a line
        answerOnce(7078, "");
        final boolean[] uploaded = {false};
        MyDataSocketTask page = new MyDataSocketTask();
        // The flag turns true only when the callback's result is null, which is the outcome this
        // test expects; any other result leaves waitFor to time out.
        page.setTaskCallBack(result -> uploaded[0] = result == null);
        page.execute(new byte[]{1, 2, 3});
        TestServer.waitFor(() -> uploaded[0]);

        // report download: the body stops short of its length
        answerOnce(80, "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"ecg\":");
        final String[] report = {null};
        // MyOkHttpTask's constructor takes an Activity, so the test builds and sets up a
        // Robolectric one.
        MyOkHttpTask download = new MyOkHttpTask(Robolectric.buildActivity(Activity.class).setup().get());
        download.setOkHttpTaskCallBack(new MyOkHttpTask.OkHttpTaskCallBack() {
            public void onPostTask(HeartRateInfo heartRateInfo) {
                report[0] = "report";
            }

            public void onMsg(String msg) {
                report[0] = msg;
            }

            public void onBytes(byte[] bytes) {
                report[0] = "bytes";
            }
        });
        download.execute("ecgdata/", "x.json");
        TestServer.waitFor(() -> report[0] != null);
        // Only onMsg can set this text; the other two callbacks write "report" or "bytes".
        assertEquals("请求异常", report[0]);
    }

    /** A server on HOST that takes one connection, reads its first line, writes the answer and closes. */
    private static void answerOnce(int port, String answer) throws Exception {
        // Backlog 1: each server serves a single connection on the fixed port the task uses.
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(HOST));
        // The accept timeout lets the thread end after 10 s if the task never connects.
        server.setSoTimeout(10000);
        new Thread(() -> {
            // try-with-resources closes both sockets after the write, which is what ends the
            // answer early for the client.
            try (ServerSocket s = server; Socket c = s.accept()) {
                // The request line is read before answering, so the reply follows the request;
                // with an empty answer the socket just closes.
                new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
                OutputStream out = c.getOutputStream();
                out.write(answer.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception ignored) {
                // the test fails on its own wait
            }
        }).start();
    }
}
