package com.beldavia.app.sjkh.handle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.beldavia.app.sjkh.SjkhMainActivity;

public class ResetHandler {

    private String url;
    private WebView webView;
    private SjkhMainActivity activity;

    public ResetHandler(WebView webView, SjkhMainActivity activity, String url) {
        this.webView = webView;
        this.url = url;
        this.activity = activity;
    }

    @JavascriptInterface
    public void reloadUrl() {
        // Both network types are checked; the page is reloaded either way, and the toast is shown
        // only when neither Wi-Fi nor mobile is connected or connecting.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null on devices without that network type, which would throw
        // here.
        boolean bisConnFlag_wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        boolean bisConnFlag_gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
        if (!bisConnFlag_wifi && !bisConnFlag_gprs) {
            Toast.makeText(activity, "网络未连接！", Toast.LENGTH_SHORT).show();
        } else {
            activity.onNetworkAvailable();
        }
        // Runs on the JavaScript bridge thread, not the UI thread, since it is called from the
        // page through @JavascriptInterface.
        webView.loadUrl(url);
    }

}
