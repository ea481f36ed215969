/*
 * A JavaScript bridge object that lets a page in the WebView reload a fixed URL, warning with a
 * toast when neither Wi-Fi nor mobile data is connected or connecting. The WebView, activity and
 * URL are supplied once at construction and reused on every call.
 */
package com.beldavia.app.sjkh.handle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.beldavia.app.sjkh.SjkhMainActivity;
import com.cymevex.qhkh.supportlib.util.ToastUtil;

public class ResetHandler {

    /**
     * The address reloaded on every call; it is set only in the constructor.
     */
    private String url;
    private WebView webView;
    private SjkhMainActivity activity;

    public ResetHandler(WebView webView, SjkhMainActivity activity, String url) {
        this.webView = webView;
        this.url = url;
        this.activity = activity;
    }

    /**
     * Only methods with this annotation can be called from JavaScript once the object is added to
     * the WebView.
     */
    @JavascriptInterface
    public void reloadUrl() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on devices without that network type.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean bisConnFlag_wifi = wifi != null && wifi.isConnectedOrConnecting();
        boolean bisConnFlag_gprs = gprs != null && gprs.isConnectedOrConnecting();
        // The toast is only a warning: the reload below still runs when there is no connection.
        if (!bisConnFlag_wifi && !bisConnFlag_gprs) {
            ToastUtil.show(activity, "网络未连接！", Toast.LENGTH_SHORT);
        }
        // Called from the page on the JavaScript bridge thread; the WebView is used on the UI thread.
        activity.runOnUiThread(() -> webView.loadUrl(url));
    }

}
