/*
 * Sends one JSON request built from ServerInteractionInfo over a TCP socket, to port 7078 or 7071
 * depending on the mode parameter. It delivers the parsed ServerResultInfo, together with the
 * request object, to TaskCallBack. Parameters are positional: the mode, then two values passed to
 * ServerInteractionInfo.getInstance, then pairs of field value and match for the request's data
 * entries. When the server gives no usable line, the task substitutes defaultMsg, a JSON result
 * with code 999. onPostExecute also watches for result code 202 and, when a session is set, resets
 * the session and opens MainActivity.
 */
package com.zaltavik.software.ecgcivilianversion.adapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zaltavik.software.brsbtlibrary.entry.ServerInteractionInfo;
import com.zaltavik.software.brsbtlibrary.entry.ServerResultInfo;
import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.base.CrashApplication;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MySocketTask extends AsyncTask<String, Integer, String> {

    /**
     * Receives the request object that was sent along with the parsed answer, so one callback can
     * tell replies apart by their request.
     */
    public interface TaskCallBack {
        void onPostTask(ServerInteractionInfo serverInteractionInfo, ServerResultInfo serverResultInfo);
    }

    private static final String HOST = "203.0.113.10";

    private static final int ECG_DATA_PORT = 7078;
    private static final int OTHER_DATA_PORT = 7071;

    /**
     * These are the accepted values of params[0]; any other value leaves endpoint null, so
     * connecting throws and defaultMsg is returned.
     */
    private static final String DATA_MODE = "0";
    private static final String LOGIC_MODE = "1";

    private Gson gson;
    private InetSocketAddress endpoint;
    private Socket socket;
    private BufferedReader in = null;
    private PrintWriter out = null;

    private String getMsg;
    private String sendMsg;

    private ServerInteractionInfo serverInteractionInfo;
    private ServerResultInfo serverResultInfo;
    private ServerInteractionInfo[] serverInteractionInfos;

    private TaskCallBack taskCallBack;

    /**
     * Fallback reply with result_code 999, used whenever no usable server line is obtained.
     */
    private String defaultMsg = "{\"result_code\":\"999\",\"result_msg\":\"连接异常\"}";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        serverInteractionInfos = ServerInteractionInfo.getArray(CrashApplication.getInstance());
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    @Override
    protected String doInBackground(String... params) {
        // without a session only the login and user info requests are allowed
        if (SettingManager.getInstance().getSessionId().equals("41414141414141414141414141414141")
                & !params[1].equals("userSession")
                & !params[1].equals("userInfo")) {
            return defaultMsg;
        }
        switch (params[0]) {
            case DATA_MODE:
                endpoint = new InetSocketAddress(SettingManager.getInstance().getServer(HOST), ECG_DATA_PORT);
                break;
            case LOGIC_MODE:
                endpoint = new InetSocketAddress(SettingManager.getInstance().getServer(HOST), OTHER_DATA_PORT);
                break;
        }
        // params[1] and params[2] choose the request template, and params[1] is also what the
        // session check above compares against.
        serverInteractionInfo = ServerInteractionInfo.getInstance(params[1], params[2]);
        // Trailing parameters must come in pairs and fill data entries in order. Because (i - 3) /
        // 2 maps 3 to 0 and 5 to 1, params 3 and 4 go to entry 0 and params 5 and 6 go to entry 1.
        for (int i = 3; i < params.length; i += 2) {
            serverInteractionInfo.getData().get((i - 3) / 2).setField_value(params[i]);
            serverInteractionInfo.getData().get((i - 3) / 2).setMatch(params[i + 1]);
        }
        sendMsg = gson.toJson(serverInteractionInfo);
        socket = new Socket();
        try {
            socket.connect(endpoint);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())), true);
            if (socket.isConnected() && !socket.isOutputShutdown()) {
                out.println(sendMsg);
                Log.e("results", sendMsg);
                // Up to ten reads are made, each after a 200 ms pause, and the loop stops at the
                // first non-null line.
                for (int i = 0; i < 10; i++) {
                    Thread.sleep(200);
                    getMsg = in.readLine();
                    // log the answer in chunks of 4000 characters
                    for (int j = 0; j < getMsg.length()/4000 + 1; j++) {
                        // Full 4000-character slices are logged first, then the remainder; a
                        // 9000-character reply logs 0 to 4000, 4000 to 8000, then 8000 to 9000.
                        if (j < getMsg.length()/4000){
                            Log.e("results", getMsg.substring(j * 4000, (j + 1) * 4000));
                        } else {
                            Log.e("results", getMsg.substring(j * 4000));
                        }
                    }
                    if (getMsg != null) {
                        break;
                    }
                }
                if (getMsg != null) {
                    return getMsg;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return defaultMsg;
        } finally {
            // Closing runs after both the return path and the catch path; a failure while closing
            // only clears the socket field.
            if (socket != null)
                try {
                    socket.close();
                    out.close();
                    in.close();
                } catch (Exception ex1) {
                    socket = null;
                }
            // A return in finally replaces any value returned from try or catch, so this line
            // decides the result: a null or blank getMsg becomes defaultMsg, and anything else is
            // the server line.
            return getMsg == null || getMsg.trim().isEmpty() ? defaultMsg : getMsg;
        }
    }

    @Override
    protected void onPostExecute(String reply) {
        super.onPostExecute(reply);
        // Without a callback nothing else happens here, including the 202 session reset.
        if (taskCallBack != null) {
            try {
                // The callback runs before the session check, so it also receives the 202 result.
                taskCallBack.onPostTask(serverInteractionInfo, gson.fromJson(reply, ServerResultInfo.class));
                // session expired: reset it and go back to the main screen
                if (gson.fromJson(reply, ServerResultInfo.class).getResult_code().equals("202") &&
                        !SettingManager.getInstance().getSessionId().equals("41414141414141414141414141414141")) {
                    // Comparing against this same fixed value first means a second 202 after the
                    // reset does not open MainActivity again.
                    SettingManager.getInstance().setSessionId("41414141414141414141414141414141");
                    Intent intent = new Intent(CrashApplication.getInstance(), MainActivity.class);
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CrashApplication.getInstance().startActivity(intent);
                    return;
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                // Replies that are not valid JSON reach the callback as the 999 default result.
                taskCallBack.onPostTask(serverInteractionInfo, gson.fromJson(defaultMsg, ServerResultInfo.class));
                return;
            }


        }
    }

    public void setTaskCallBack(TaskCallBack taskCallBack) {
        this.taskCallBack = taskCallBack;
    }
}
