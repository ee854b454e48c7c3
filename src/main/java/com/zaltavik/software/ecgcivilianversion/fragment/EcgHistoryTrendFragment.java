/*
 * Builds a trend screen. onCreateView inflates a night or youth layout based on the saved style,
 * wires the return button to the host MainActivity, sets modes on two trend maps and two trend
 * grids, then calls initView. initView loads a remote page into an smtt WebView and sets its cache
 * and script options. A failure of the main page hides the WebView and opens a dialog whose button
 * closes the host activity.
 */
package com.zaltavik.software.ecgcivilianversion.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.activity.MainActivity;
import com.zaltavik.software.ecgcivilianversion.util.SettingManager;
import com.zaltavik.software.ecgcivilianversion.view.TrendGridView;
import com.zaltavik.software.ecgcivilianversion.view.TrendMapView;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 历史绘图
 */
public class EcgHistoryTrendFragment extends Fragment {
    /**
     * Set in onCreateView and read by initView and the callbacks, so initView must run only after
     * inflation.
     */
    private View view;
    private MainActivity mainActivity;
    private ImageView im_return;
    private TrendMapView tmv_PWave;
    private TrendMapView tmv_PRTime;
    private TrendGridView tgv_p;
    private TrendGridView tgv_pr;
    private WebView tbsContent;
    /**
     * Base page address; initView passes it through SettingManager.getServer before loading.
     */
    private final String url = "http://203.0.113.10/datatest/user_data.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view must be non-null for the lookups that follow, so the style has to be one of these
        // two cases.
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ecg_data_history_night, container, false);
                break;
            case SettingManager.STYLE_YOUTH:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ecg_data_history_youth, container, false);
                break;

        }
        // The cast holds only when the host is a MainActivity; the return click relies on it.
        mainActivity = ((MainActivity) getActivity());
        im_return = view.findViewById(R.id.im_history_trend_night_return);
        im_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.returnMain();
            }
        });
        tmv_PWave = view.findViewById(R.id.tmv_p_wave);
        // The P views take mode 0 and the PR views take mode 1; keep each map and its grid on the
        // same mode when changing either.
        tmv_PWave.setDataMode(0);
        tmv_PRTime = view.findViewById(R.id.tmv_pr_time);
        tmv_PRTime.setDataMode(1);
        tgv_p = view.findViewById(R.id.tgv_p);
        tgv_p.setMode(0);
        tgv_pr = view.findViewById(R.id.tgv_pr);
        tgv_pr.setMode(1);
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        tbsContent = view.findViewById(R.id.wv_ecg_show);
        tbsContent.loadUrl(SettingManager.getInstance().getServer(url));

        // getDir creates this app-private directory if it is absent; it holds the WebView's app
        // cache.
        String dir = getContext().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        WebSettings webSettings = tbsContent.getSettings();
        // 8 MB, that is 1024 * 1024 * 8 = 8,388,608 bytes; onReachedMaxAppCacheSize raises the
        // quota to 16 MB once this is reached.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCachePath(dir);
        // File URLs are blocked and form data and passwords are not saved, while scripts, DOM
        // storage and script-opened windows are allowed.
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);


        tbsContent.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every link loads in this same WebView; returning true stops the URL from being
                // handed to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                tbsContent.setVisibility(View.INVISIBLE);
                showErrorPage();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest,
                                        WebResourceError webResourceError) {
                // A failed part (an icon, say) leaves the page shown. A failed page is handled here alone:
                // super would hand it to the older callback too, and a second dialog would show.
                if (!webResourceRequest.isForMainFrame()) {
                    return;
                }
                tbsContent.setVisibility(View.INVISIBLE);
                showErrorPage();
            }
        });

        tbsContent.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                                                 WebStorage.QuotaUpdater quotaUpdater) {
                super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
                // Grants 16 MB, 1024L * 1024 * 16 = 16,777,216 bytes; the L keeps the product in
                // long arithmetic.
                quotaUpdater.updateQuota(1024L * 1024 * 16);
            }
        });

    }

    /**
     * Confirming finishes the whole host activity, not only this fragment. The dialog stays
     * cancelable by default, so Back dismisses it and leaves the hidden WebView on screen.
     */
    private void showErrorPage() {
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(getContext());
        normalDialog.setTitle(R.string.link_false);
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
        // 显示
        normalDialog.show();
    }
}
