/*
 * Shows an ECG analysis web page in the imported WebView. The address is a fixed base with the
 * "startdatetime" extra appended, passed through SettingManager.getServer, and loaded with
 * JavaScript and DOM storage turned on. Links the page follows stay in the same view. If the main
 * page fails, the view is hidden and a dialog appears whose button closes the screen.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * description：心电分析网页
 */

public class EcgAnalyzeActivity extends Activity {

    private ImageView im_EcgAnalyzeReturn;
    private WebView tbsContent;

    /**
     * The base address ends in the startdatetime parameter. initView appends the intent extra
     * once, so after that this field holds the full address.
     */
    private String url = "http://203.0.113.10/datatest/heart_rate.php?userid=AAAAAAAAAAAAAAAAAA&startdatetime=";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_ecg_show);

        initView();
    }

    private void initView() {

        // The extra is appended without encoding, and a missing extra adds the text null to the
        // address.
        url = url + this.getIntent().getStringExtra("startdatetime");

        im_EcgAnalyzeReturn = (ImageView) findViewById(R.id.im_ecg_analyze_return);
        im_EcgAnalyzeReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //加载需要显示的网页,参数为网页链接
        tbsContent = (WebView) findViewById(R.id.wv_ecg_show);
        tbsContent.loadUrl(SettingManager.getInstance().getServer(url));

        //设置WebSettings
        WebSettings webSettings = tbsContent.getSettings();
        //默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //使用localStorage则必须打开
        webSettings.setDomStorageEnabled(true);
        //开启JavaScript支持
        webSettings.setJavaScriptEnabled(true);
        // 取消密码缓存
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        //支持通过JS打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置WebViewClient类
        tbsContent.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link the page follows in this same view. Returning true stops the
                // link from being opened anywhere else.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Callback for failures reported with an error code. It also hides the page and
                // shows the dialog.
                super.onReceivedError(webView, errorCode, description, failingUrl);
                tbsContent.setVisibility(View.INVISIBLE);
                showErrorPage();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // A failed part (an icon, say) leaves the page shown. A failed page is handled here alone:
                // super would hand it to the older callback too, and a second dialog would show.
                if (!webResourceRequest.isForMainFrame()) {
                    return;
                }
                tbsContent.setVisibility(View.INVISIBLE);
                showErrorPage();
            }
        });
        //设置WebChromeClient类
        tbsContent.setWebChromeClient(new WebChromeClient());
    }

    //显示网络错误对话框
    private void showErrorPage() {
        // Builds a new dialog on each call. Pressing 确定 finishes the activity. Dismissing the
        // dialog any other way leaves the hidden page on screen.
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle(R.string.link_false);
        normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EcgAnalyzeActivity.this.finish();
            }
        });
        normalDialog.show();
    }
}
