package com.beldavia.app.cfmmckh.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.khylib.handle.HandleCode;
import com.wellebex.khylib.handle.KhyHandle;

/**
 * 开户WebView：开启JS和DOM存储，页面加载完成或出错时通知KhyHandle
 */
public class WebViewFactory {

    public static WebView create(Context context) {
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                KhyHandle.getKhyHandle().sendEmptyMessage(HandleCode.CALLBACK_PAGE_FINSH);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) {
                    KhyHandle.getKhyHandle().sendEmptyMessage(HandleCode.LOAD_PAGE_ERROR);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        return webView;
    }
}
