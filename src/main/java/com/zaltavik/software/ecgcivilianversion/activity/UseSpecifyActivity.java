/*
 * Shows a manual page from a server in an embedded web view, with a layout chosen by the stored
 * style and a return button that closes the activity. The fixed address goes through
 * SettingManager.getServer before loading. The view gets an app cache in a private directory,
 * JavaScript and DOM storage, and fit-to-screen layout. Links open inside the view. A failed page
 * load hides the view and shows a dialog whose button closes the activity.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class UseSpecifyActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = UseSpecifyActivity.class.getSimpleName();
    private WebView tbsContent;
    private ImageView im_return;
    /**
     * Not loaded as it stands: initView passes it through SettingManager.getServer first.
     */
    private final String url="http://203.0.113.10/appmanual/01/menu/";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingManager settingManager= SettingManager.getInstance();
        // Only the night and youth styles pick a layout, and the findViewById lookups below need
        // one of them.
        switch(settingManager.getStyle()) {
            case SettingManager.STYLE_NIGHT:
                    setContentView(R.layout.activity_use_specify);
                break;
            case SettingManager.STYLE_YOUTH:
                    setContentView(R.layout.activity_use_specify_youth);
                break;
        }
        im_return=(ImageView)findViewById(R.id.im_use_specify_return);
        im_return.setOnClickListener(this);
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.im_use_specify_return:
                finish();
                break;
        }
    }

    private void initView(){
        tbsContent=(WebView)findViewById(R.id.wv_manual);
        tbsContent.loadUrl(SettingManager.getInstance().getServer(url));
        // getDir creates the directory if it is missing, so the cache path always exists.
        String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        WebSettings webSettings = tbsContent.getSettings();
        // 1024 * 1024 * 8 is an 8 MiB starting cache limit. onReachedMaxAppCacheSize later raises
        // it to 16 MiB.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);//将图片调整到适合WebView的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//支持内容重新布局
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);//开启 DOM storage API 功能
        webSettings.setJavaScriptEnabled(true);
        // The view stores neither form entries nor passwords.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);




        tbsContent.setWebViewClient(new com.tencent.smtt.sdk.WebViewClient() {
            //重写此方法就可以实现网页不跳转浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true marks the link as handled here, and view.loadUrl opens it in this
                // same view.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                tbsContent.setVisibility(View.INVISIBLE);
                Log.e(TAG, "webResourceRequest" + description + ">" + failingUrl);
                showErrorPage();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // A failed part (an icon, say) leaves the page shown. A failed page is handled here alone:
                // super would hand it to the older callback too, and a second dialog would show.
                if (!webResourceRequest.isForMainFrame()) {
                    return;
                }
                // Hidden so the broken page is not seen behind the dialog.
                tbsContent.setVisibility(View.INVISIBLE);
                Log.e(TAG, "webResourceRequest" + webResourceRequest.toString() + ">" + webResourceError.getDescription()
                        + ">" + webResourceError.toString());
                showErrorPage();
            }
        });


        tbsContent.setWebChromeClient(new com.tencent.smtt.sdk.WebChromeClient(){
            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
                // Each time the limit is reached, the quota is set to 16 MiB, whatever spaceNeeded
                // asks for.
                quotaUpdater.updateQuota(1024 * 1024 * 16);
            }
        });
    }


    /**
     * Each call builds and shows a new dialog. Its only button closes the activity. An AlertDialog
     * can be cancelled by default, so Back dismisses it without finishing and leaves the view
     * hidden.
     */
    private void showErrorPage() {
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(UseSpecifyActivity.this);
        normalDialog.setTitle(R.string.link_false);
        normalDialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        normalDialog.show();
    }
}
