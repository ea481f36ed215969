package com.beldavia.app.sjkh.handle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.cymevex.qhkh.supportlib.util.Tools;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面调用的原生方法（JS对象名 jtoJHandle），参数为Map的方法传JSON字符串；回调都在主线程执行
 */
public class JtoJHandle {

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private wvClientClickListener listener;

    public JtoJHandle(Context context) {
        this.context = context;
    }

    public void setWvClientClickListener(wvClientClickListener listener) {
        this.listener = listener;
    }

    public interface wvClientClickListener {
        void getRegistMobileNo();

        void getSysInfo();

        void getMacAddress();

        void getNetInfo(String callback);

        void getUser(String callback);

        void saveUser(String username, String password);

        void clearCookie();

        void uploadLog();

        void complete();

        void wvHasClickEnvent(int requestType);

        void checkAppVersion(String callback);

        void syncOpenInfo(String resultCode, String idCard, String name, String mobilePhone, String bankAccount, String source, String timestamp);

        void wvHasClickEnvent(Map<String, String> params);

        void takePictures(String type, String param);

        void takePictures(String args, String type, String param);

        void witeMobile(String mobile);

        void closeBg();

        void QRCodeScanner();

        void closeSJKH();
    }

    private void run(Runnable runnable) {
        if (listener != null) {
            handler.post(runnable);
        }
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
    public void getRegistMobileNo() {
        run(() -> listener.getRegistMobileNo());
    }

    @JavascriptInterface
    public void getSysInfo() {
        run(() -> listener.getSysInfo());
    }

    @JavascriptInterface
    public void getMacAddress() {
        run(() -> listener.getMacAddress());
    }

    @JavascriptInterface
    public void getNetInfo(String callback) {
        run(() -> listener.getNetInfo(callback));
    }

    @JavascriptInterface
    public void getUser(String callback) {
        run(() -> listener.getUser(callback));
    }

    @JavascriptInterface
    public void saveUser(String username, String password) {
        run(() -> listener.saveUser(username, password));
    }

    @JavascriptInterface
    public void clearCookie() {
        run(() -> listener.clearCookie());
    }

    @JavascriptInterface
    public void uploadLog() {
        run(() -> listener.uploadLog());
    }

    @JavascriptInterface
    public void complete() {
        run(() -> listener.complete());
    }

    @JavascriptInterface
    public void wvHasClickEnvent(int requestType) {
        run(() -> listener.wvHasClickEnvent(requestType));
    }

    @JavascriptInterface
    public void checkAppVersion(String callback) {
        run(() -> listener.checkAppVersion(callback));
    }

    @JavascriptInterface
    public void syncOpenInfo(String resultCode, String idCard, String name, String mobilePhone, String bankAccount, String source, String timestamp) {
        run(() -> listener.syncOpenInfo(resultCode, idCard, name, mobilePhone, bankAccount, source, timestamp));
    }

    @JavascriptInterface
    public void wvHasClickEnvent(String json) {
        run(() -> listener.wvHasClickEnvent(toMap(json)));
    }

    @JavascriptInterface
    public void takePictures(String type, String param) {
        run(() -> listener.takePictures(type, param));
    }

    @JavascriptInterface
    public void takePictures(String args, String type, String param) {
        run(() -> listener.takePictures(args, type, param));
    }

    @JavascriptInterface
    public void witeMobile(String mobile) {
        run(() -> listener.witeMobile(mobile));
    }

    @JavascriptInterface
    public void closeBg() {
        run(() -> listener.closeBg());
    }

    @JavascriptInterface
    public void QRCodeScanner() {
        run(() -> listener.QRCodeScanner());
    }

    @JavascriptInterface
    public void closeSJKH() {
        run(() -> listener.closeSJKH());
    }
}
