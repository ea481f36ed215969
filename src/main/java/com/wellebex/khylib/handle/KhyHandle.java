/*
 * Coordinates the handoff from splash screen to WebView, and the page's JavaScript calls, through
 * one shared Handler. The splash timer or skip button sends LOAD_PAGE_FINSH, and the page sends
 * CALLBACK_PAGE_FINSH when it is ready. The isFinish and isLoading flags then decide whether the
 * layout shows a loading view or the WebView. The activity, layout and WebView must be set through
 * the setters before those messages arrive. The two-argument setWebView also stores the URL used
 * for cookie syncing.
 */
package com.wellebex.khylib.handle;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beldavia.common.utils.EncodingUtils;
import com.beldavia.common.view.LLoading;

public class KhyHandle extends Handler {

    private boolean isFinish = false; //页面加载结束
    private boolean isLoading = false; //是否正在显示loadingview
    /**
     * Created lazily on first use. Handler's no-argument constructor binds it to the Looper of the
     * thread making the first getKhyHandle call, so that call must come from a thread that has
     * one, normally the main thread.
     */
    private static KhyHandle instance = null;
    private Activity activity;
    private WebView webView;
    private RelativeLayout layout;
    private String url;
    private String channel;
    private String appVersion;

    /**
     * 获取单例 handle
     */
    public static KhyHandle getKhyHandle(){
        if(instance == null){
            instance = new KhyHandle();
        }
        return instance;
    }

    //注册JS
    public void callJSFunc(String js){
        final StringBuffer jsBuf =new StringBuffer("javascript:").append(js);
        // Posting runs loadUrl on the handler's thread rather than the caller's; any exception
        // thrown there is printed and dropped.
        instance.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl(jsBuf.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 加载POST请求页面
     */
    public void callPostJSFunc(String js){
        final StringBuffer jsBuf =new StringBuffer("javascript:").append(js);
        instance.post(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] postData = EncodingUtils.getBytes("", "UTF-8");
                    // WebView.postUrl loads a non-network (javascript:) URL with loadUrl anyway;
                    // calling it directly keeps large photo results off the provider's post path.
                    if (jsBuf.indexOf("javascript:") == 0) {
                        webView.loadUrl(jsBuf.toString());
                    } else {
                        webView.postUrl(jsBuf.toString(), postData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Runs at once on the calling thread, before the posted load above has run.
        webView.clearHistory();
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes with no case here, such as LOAD_PAGE_ERROR and EXIT_APP, are ignored.
        switch(msg.what) {
            //页面加载完成
            case HandleCode.CALLBACK_PAGE_FINSH:
                Log.d("handle", "页面加载完成");
                // Example: if the splash timer ended first, LOAD_PAGE_FINSH showed the loading
                // view and set isLoading. This callback then resends LOAD_PAGE_FINSH, which now
                // sees isFinish and swaps in the WebView. If the page finishes first, nothing is
                // sent, and the later timer or skip shows the WebView directly.
                isFinish = true;
                if(isLoading){
                    sendEmptyMessage(HandleCode.LOAD_PAGE_FINSH);
                }
                break;

            //注册页面提交后加载
            case HandleCode.RE_LOAD_PAGE:
                if(webView != null) {
                    String url = webView.getUrl();
                    if (url.contains("register")) {
                        webView.loadUrl(url);
                    }
                }
                break;

            //加载完成
            case HandleCode.LOAD_PAGE_FINSH:
                // Removes every child, including the skip button, before adding either the WebView
                // or a full-screen LLoading view.
                layout.removeAllViews();
                if(isFinish) {//如果页面加载完成，呗返回，则直接进入
                    layout.addView(webView);
                    isLoading = false;
                }else{
                    WindowManager wm = activity.getWindowManager();
                    int screenWidth = wm.getDefaultDisplay().getWidth();
                    int screenHeight = wm.getDefaultDisplay().getHeight();
                    View loadingView = new LLoading(activity, screenWidth, screenHeight);
                    loadingView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
                    layout.addView(loadingView);
                    isLoading = true;
                }
                break;

            //同步开户地址的cookie
            case HandleCode.SYNC_COOKIES:
                String cookies = msg.getData().getString("cookies");
                // Null or empty cookie text is skipped. Cookies are set for the URL stored by the
                // two-argument setWebView, and flush persists them right away.
                if (cookies != null && !"".equals(cookies)) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setCookie(url, cookies);
                    cookieManager.flush();
                }
                break;

        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setLayout(RelativeLayout layout) {
        this.layout = layout;
    }


    public void setWebView(WebView webView) {
        this.webView = webView;
        // A new WebView means a new page load, so both flags start over; stale values would skip
        // the loading view or swap in the page too early.
        isFinish = false;
        isLoading = false;
    }

    /**
     * 设置WebView并加载开户地址
     */
    public void setWebView(WebView webView, String url) {
        setWebView(webView);
        this.url = url;
        webView.loadUrl(url);
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }


}
