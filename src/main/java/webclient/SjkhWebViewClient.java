/*
 * Ties page loading to the activity's progress box: shown when a page starts, hidden when it
 * finishes or fails. A failed load also sends message 404 to the activity's mainHandler, which
 * decides what happens next.
 */
package webclient;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldavia.app.sjkh.SjkhMainActivity;

/**
 * 开户页面的WebViewClient：加载时显示进度框，页面加载失败时通知页面(404)改为加载错误页
 */
public class SjkhWebViewClient extends WebViewClient {

    private final SjkhMainActivity activity;

    public SjkhWebViewClient(SjkhMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.showProgress("加载中...");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.dismissProgress();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The progress box is hidden here as well, so a failed load does not leave it on screen.
        activity.dismissProgress();
        activity.mainHandler.sendEmptyMessage(404);
    }
}
