/*
 * Posts the first parameter as a raw request body to a fixed server script and parses the response
 * into MyResult. onPreExecute must run first, because it creates the Gson, resets getMsg to the
 * wait marker and creates the client. doInBackground enqueues the call and polls every 100 ms
 * until a callback replaces the marker. onPostExecute reports onError for a transport failure or
 * an unparseable body, and otherwise calls onResult.
 */
package com.zaltavik.software.ecgcivilianversion.adapter;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltavik.software.ecgcivilianversion.entry.server.MyResult;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class OKHttpTask extends AsyncTask<String, Integer, String> {

    public interface OkHttpTaskCallBack {
        void onResult(MyResult myResult);

        void onError();
    }

    private final String URL_HOST = "http://ecg.server.example/consumer/sms_verify/sms_verify_server.php";
    private final String END_STRING = ".dat";

    private Gson gson;

    private OkHttpClient mOkHttpClient;
    private Request request;
    private Call call;
    private String url;

    /**
     * DEFAULT_RESULT marks a call that is still pending, and EXCEPT_RESULT marks one that failed.
     */
    private static final String DEFAULT_RESULT = "默认数据";
    private static final String EXCEPT_RESULT = "请求异常";

    private static final String TAG = OKHttpTask.class.getSimpleName();

    /**
     * Set in onPreExecute, written on the OkHttp callback thread and read by the polling loop;
     * volatile lets the loop see the callback's write.
     */
    private volatile String getMsg;

    private OkHttpTaskCallBack okHttpTaskCallBack;

    private boolean isNormal;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        gson = new Gson();

        getMsg = DEFAULT_RESULT;

        mOkHttpClient = new OkHttpClient();
    }

    @Override
    protected String doInBackground(String... params) {
        url = SettingManager.getInstance().getServer(URL_HOST);
        Log.e(TAG, params[0]);
        // A null media type sends the string without a Content-Type header of its own.
        RequestBody requestBody = RequestBody.create(null, params[0]);
        request = new Request.Builder().url(url).post(requestBody).build();
        call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                getMsg = EXCEPT_RESULT;
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // The whole body becomes the result whatever the HTTP status, since the status
                    // code is not checked.
                    getMsg = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    getMsg = EXCEPT_RESULT;
                }
            }
        });

        // wait until the asynchronous call has finished
        while (getMsg.equals(DEFAULT_RESULT)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return getMsg;
    }

    @Override
    protected void onPostExecute(String msg) {
        super.onPostExecute(msg);
        Log.e(TAG, msg);
        if (okHttpTaskCallBack != null) {
            // This reads the field rather than msg, but both hold the same string once
            // doInBackground has returned.
            if (getMsg.equals(EXCEPT_RESULT)) {
                okHttpTaskCallBack.onError();
            } else {
                try {
                    // A body that is not valid JSON for MyResult throws JsonSyntaxException and is
                    // reported through onError.
                    MyResult myResult = gson.fromJson(msg, MyResult.class);
                    okHttpTaskCallBack.onResult(myResult);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    okHttpTaskCallBack.onError();
                }
            }
        }
    }

    public void setOkHttpTaskCallBack(OkHttpTaskCallBack okHttpTaskCallBack) {
        this.okHttpTaskCallBack = okHttpTaskCallBack;
    }
}
