/*
 * Sends one byte array to the server as a line of hex text over a TCP socket on port 7078, then
 * turns the single reply line into a ServerResultInfo. onPreExecute builds the Gson instance that
 * doInBackground uses later. The task must therefore run through execute, not by calling
 * doInBackground directly. onPostExecute hands the result to the registered TaskCallBack on the
 * main thread. The result is null when connecting, writing, reading or parsing throws.
 */
package com.zaltavik.software.ecgcivilianversion.adapter;

import android.os.AsyncTask;

import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.brsbtlibrary.myapi.FormatCast;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MyDataSocketTask extends AsyncTask<byte[], String, ServerResultInfo> {

    /**
     * Receives the parsed reply on the main thread, and the argument may be null, so
     * implementations must check it.
     */
    public interface TaskCallBack {
        void onPostTask(ServerResultInfo serverResultInfo);
    }

    /**
     * This value is passed to SettingManager.getServer, and the string that call returns is the
     * host actually connected to.
     */
    private static final String HOST = "203.0.113.10";

    private static final int ECG_DATA_PORT = 7078;

    private Gson gson;
    private InetSocketAddress endpoint;
    private Socket socket;
    private BufferedReader in = null;
    private PrintWriter out = null;

    private String getMsg;
    private TaskCallBack taskCallBack;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    @Override
    protected ServerResultInfo doInBackground(byte[]... pages) {
        endpoint = new InetSocketAddress(SettingManager.getInstance().getServer(HOST), ECG_DATA_PORT);
        socket = new Socket();
        try {
            socket.connect(endpoint);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())), true);
            if (socket.isConnected() && !socket.isOutputShutdown()) {
                // Only the first element of pages is sent and any further elements are ignored; an
                // empty varargs call throws here and the task yields null.
                out.println(FormatCast.bytesToHexString(pages[0]));
                // wait for the server's line; null when it closes without one
                Thread.sleep(200);
                getMsg = in.readLine();
            }
            // If the send branch was skipped, getMsg is still null, and Gson's fromJson on a null
            // string returns null.
            socket.close();
            return gson.fromJson(getMsg, ServerResultInfo.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ServerResultInfo serverResultInfo) {
        super.onPostExecute(serverResultInfo);
        // When no callback is set, the result is simply dropped.
        if (taskCallBack != null) {
            taskCallBack.onPostTask(serverResultInfo);
        }
    }

    public void setTaskCallBack(TaskCallBack taskCallBack) {
        this.taskCallBack = taskCallBack;
    }
}
