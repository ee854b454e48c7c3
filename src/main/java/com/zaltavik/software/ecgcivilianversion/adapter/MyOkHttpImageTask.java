/*
 * Downloads an image by appending a name to a base URL and decodes the response into a Bitmap.
 * When nothing was decoded, it falls back to the bundled doctor_sign drawable. doInBackground
 * enqueues an OkHttp call and then polls the volatile getMsg every 100 ms until either callback
 * replaces its initial marker, so the background thread blocks until the call ends. The resulting
 * bitmap goes to OnImageResultListener on the main thread.
 */
package com.zaltavik.software.ecgcivilianversion.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.base.CrashApplication;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class MyOkHttpImageTask extends AsyncTask<String, Integer, Bitmap> {

    private static final String URL_HOST = "http://ecg.server.example/doctor/doctorsign/";

    private OkHttpClient mOkHttpClient;
    private Request request;
    private Call call;
    private String url;

    /**
     * The callbacks write these values to getMsg, and any value that differs from the initial
     * marker ends the wait loop.
     */
    private String defaultResult = "请求失败";
    private String cacheFinish = "缓存完成";
    private String exception = "请求异常";

    /**
     * Initial marker; the wait loop compares against the same literal, so changing one requires
     * changing the other.
     */
    private volatile String getMsg = "默认数据";

    private OnImageResultListener onImageResultListener;

    private boolean isNormal;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * Written on the OkHttp callback thread and read after the wait loop; it stays null after a
     * failure, which selects the fallback drawable.
     */
    private Bitmap bitmap;

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first parameter is used, and it is appended to the server base without any
        // separator.
        url = SettingManager.getInstance().getServer(URL_HOST) + params[0];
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
                    // decodeStream returns null for data it cannot decode while getMsg is still
                    // set to the finished value, so such a response also ends in the fallback
                    // image.
                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    getMsg = cacheFinish;
                } catch (IOException e) {
                    getMsg = defaultResult;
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
        return bitmap == null ? BitmapFactory.decodeResource(CrashApplication.getInstance().getResources(), R.drawable.doctor_sign) : bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (onImageResultListener != null) {
            onImageResultListener.onImage(bitmap);
        }
    }

    public void setOnImageResultListener(OnImageResultListener onImageResultListener) {
        this.onImageResultListener = onImageResultListener;
    }

    public interface OnImageResultListener {
        void onImage(Bitmap bitmap);
    }
}
