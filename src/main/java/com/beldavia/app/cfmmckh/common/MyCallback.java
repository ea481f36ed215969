package com.beldavia.app.cfmmckh.common;

import android.content.Context;

import com.beldavia.video.common.VideoCallback;
import com.wellebex.khylib.handle.KhyHandle;

import org.json.JSONObject;

import java.util.Map;

/**
 * 视频结果回调页面：callbackName('类型','数据'...)。视频界面拿到的是序列化副本，
 * 所以回调名和上下文都是静态的。
 */
public class MyCallback implements VideoCallback {

    private static MyCallback instance;

    private static Context context;

    private static String callbackName = "";

    public static MyCallback getInstance(Context context) {
        if (instance == null) {
            instance = new MyCallback();
        }
        MyCallback.context = context;
        return instance;
    }

    public void setCallbackName(String callbackName) {
        MyCallback.callbackName = callbackName;
    }

    private void callJs(String... args) {
        StringBuilder js = new StringBuilder(callbackName).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(",");
            }
            js.append("'").append(String.valueOf(args[i]).replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r")).append("'");
        }
        KhyHandle.getKhyHandle().callJSFunc(js.append(")").toString());
    }

    @Override
    public void login(int retCode) {
        callJs("login", String.valueOf(retCode));
    }

    @Override
    public void queue(Map<String, Object> queueInfo) {
        callJs("queue", new JSONObject(queueInfo).toString());
    }

    @Override
    public void callVideo(int state) {
        callJs("callVideo", String.valueOf(state));
    }

    @Override
    public void video(int state, Map<String, Object> info) {
        callJs("video", String.valueOf(state), info == null ? "" : new JSONObject(info).toString());
    }

    @Override
    public void errorInfo(String errorInfo) {
        callJs("error", errorInfo);
    }
}
