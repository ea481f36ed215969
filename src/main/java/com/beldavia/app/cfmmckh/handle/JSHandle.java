package com.beldavia.app.cfmmckh.handle;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.cymevex.qhkh.supportlib.util.Tools;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面调用的原生方法（JS对象名 jsHandle），参数为Map的方法传JSON字符串；回调都在主线程执行
 */
public class JSHandle {

    private final JsHandleCallback callback;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public JSHandle(JsHandleCallback callback) {
        this.callback = callback;
    }

    public interface JsHandleCallback {
        void onNoop();

        void exitDialog();

        void showErrorExit(String msg);

        void closeActivity();

        void getVersion(String callback);

        void getDeviceInfo(String callback);

        void reloadPage();

        void openUrl(String openType, String url);

        void savePrivatePolicy(String policyName, String html);

        void getPrivatePolicy(String policyName, String callback);

        void scanQrCode(String callback);

        void clearCacheAndReload();

        void startVideo(Map<String, String> params);

        void certCheck(Map<String, String> params);

        void certGmCheck(Map<String, String> params);

        void saveBase64File(String base64Data, String fileName, String callback);

        void openFileManager();

        void selectPhoto(String picNo, int width, int height, String callback);

        void checkNetwork(String callback);
    }

    private void run(Runnable runnable) {
        handler.post(runnable);
    }

    private static Map<String, String> toMap(String json) {
        try {
            return Tools.jsonToMap(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    @JavascriptInterface
    public void onNoop() {
        run(() -> callback.onNoop());
    }

    @JavascriptInterface
    public void exitDialog() {
        run(() -> callback.exitDialog());
    }

    @JavascriptInterface
    public void showErrorExit(String msg) {
        run(() -> callback.showErrorExit(msg));
    }

    @JavascriptInterface
    public void closeActivity() {
        run(() -> callback.closeActivity());
    }

    @JavascriptInterface
    public void getVersion(String cb) {
        run(() -> callback.getVersion(cb));
    }

    @JavascriptInterface
    public void getDeviceInfo(String cb) {
        run(() -> callback.getDeviceInfo(cb));
    }

    @JavascriptInterface
    public void reloadPage() {
        run(() -> callback.reloadPage());
    }

    @JavascriptInterface
    public void openUrl(String openType, String url) {
        run(() -> callback.openUrl(openType, url));
    }

    @JavascriptInterface
    public void savePrivatePolicy(String policyName, String html) {
        run(() -> callback.savePrivatePolicy(policyName, html));
    }

    @JavascriptInterface
    public void getPrivatePolicy(String policyName, String cb) {
        run(() -> callback.getPrivatePolicy(policyName, cb));
    }

    @JavascriptInterface
    public void scanQrCode(String cb) {
        run(() -> callback.scanQrCode(cb));
    }

    @JavascriptInterface
    public void clearCacheAndReload() {
        run(() -> callback.clearCacheAndReload());
    }

    @JavascriptInterface
    public void startVideo(String json) {
        run(() -> callback.startVideo(toMap(json)));
    }

    @JavascriptInterface
    public void certCheck(String json) {
        run(() -> callback.certCheck(toMap(json)));
    }

    @JavascriptInterface
    public void certGmCheck(String json) {
        run(() -> callback.certGmCheck(toMap(json)));
    }

    @JavascriptInterface
    public void saveBase64File(String base64Data, String fileName, String cb) {
        run(() -> callback.saveBase64File(base64Data, fileName, cb));
    }

    @JavascriptInterface
    public void openFileManager() {
        run(() -> callback.openFileManager());
    }

    @JavascriptInterface
    public void selectPhoto(String picNo, int width, int height, String cb) {
        run(() -> callback.selectPhoto(picNo, width, height, cb));
    }

    @JavascriptInterface
    public void checkNetwork(String cb) {
        run(() -> callback.checkNetwork(cb));
    }
}
