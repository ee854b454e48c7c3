/*
 * Fetches a file from the data server over HTTP while a non-cancellable spinner dialog is shown,
 * then routes the outcome by type to one of three OkHttpTaskCallBack methods. The path is the
 * server base plus all parameters joined in order. The first parameter, ecgdata/ or orgdata/,
 * decides whether the body is kept as text or as raw bytes. doInBackground enqueues the call and
 * polls getMsg every 100 ms until a callback changes it. onPostExecute then dismisses the dialog
 * and picks the callback from the returned string.
 */
package com.zaltavik.software.ecgcivilianversion.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaltavik.software.brsbtlibrary.entry.HeartRateInfo;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class MyOkHttpTask extends AsyncTask<String, Integer, String> {

    /**
     * onMsg gets a failure message, onBytes gets the raw orgdata/ body, and onPostTask gets the
     * ecgdata/ text parsed by HeartRateInfo.getInstance.
     */
    public interface OkHttpTaskCallBack {
        void onPostTask(HeartRateInfo heartRateInfo);

        void onMsg(String msg);

        void onBytes(byte[] bytes);
    }

    private final String URL_HOST = "http://203.0.113.10/datatest/";
    private final String END_STRING = ".dat";

    private OkHttpClient mOkHttpClient;
    private Request request;
    private Call call;
    private String url;
    private byte[] bytes;
    /**
     * Built in onPreExecute from the constructor's Context, so that Context must be able to host a
     * dialog.
     */
    private ProgressDialog dialog;

    private Context context;

    private String defaultResult = "请求失败";
    private String cacheFinish = "缓存完成";
    private String exception = "请求异常";

    /**
     * Initial marker checked by the wait loop; only the callback branches below replace it.
     */
    private volatile String getMsg = "默认数据";

    private OkHttpTaskCallBack okHttpTaskCallBack;

    private boolean isNormal;

    public MyOkHttpTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mOkHttpClient = new OkHttpClient();

        dialog = new ProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("加载中，请稍后...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
    }

    @Override
    protected String doInBackground(final String... params) {
        // publishProgress makes onProgressUpdate run on the main thread, which is where the dialog
        // can be shown.
        publishProgress(1);
        url = SettingManager.getInstance().getServer(URL_HOST);
        // Parameters are concatenated without separators, so callers supply the slashes: ecgdata/
        // and 123.dat give base + ecgdata/123.dat.
        for (String param : params) {
            url += param;
        }
        Log.e("cacae_finish", url);
        request = new Request.Builder().url(url).build();
        call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                getMsg = defaultResult;
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    if (params[0].equals("ecgdata/")) {
                        // Text mode: the body string itself becomes the task's return value.
                        getMsg = response.body().string();
                    } else if (params[0].equals("orgdata/")) {
                        // Byte mode: the body is kept in the bytes field, and the cacheFinish
                        // marker tells onPostExecute to hand those bytes over.
                        bytes = response.body().bytes();
                        getMsg = cacheFinish;
                    }
                } catch (IOException e) {
                    getMsg = exception;
                }
            }
        });

        // wait until the asynchronous call has finished
        while (getMsg.equals("默认数据")) {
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
        dialog.dismiss();
        // Failure markers are matched first, then cacheFinish. Any other string is treated as
        // ecgdata/ text and parsed.
        if (msg.equals(defaultResult) | msg.equals(exception)) {
            if (okHttpTaskCallBack != null) {
                okHttpTaskCallBack.onMsg(msg);
            }
        } else if (msg.equals(cacheFinish)) {
            if (okHttpTaskCallBack != null) {
                okHttpTaskCallBack.onBytes(bytes);
            }
        } else {
            if (okHttpTaskCallBack != null) {
                okHttpTaskCallBack.onPostTask(HeartRateInfo.getInstance(msg));
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The dialog is shown here rather than in onPreExecute, so it appears only after
        // doInBackground has started.
        dialog.show();
        super.onProgressUpdate(values);
    }

    public void setOkHttpTaskCallBack(OkHttpTaskCallBack okHttpTaskCallBack) {
        this.okHttpTaskCallBack = okHttpTaskCallBack;
    }
}
