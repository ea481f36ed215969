/*
 * Checks the app's version against the server: it builds request parameters from IMSAppAction,
 * posts them to getSysAppVersion.do under IMSSdk.APP_NAME, and passes the action's verdict on the
 * reply to the caller's listener.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSAppAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 版本检测组件类
 */

@Keep
public class AppManager {

    private IMSAppAction imsAppAction;

    public AppManager(Context context) {
        imsAppAction = new IMSAppAction(context);
    }

    /**
     * 获取应用集成的版本
     *
     * @param listener 结果监听
     */
    public void checkIntegratorVersion(final Result.ResultListener listener) {
        Map<String, String> params = imsAppAction.getAppInfoParams();
        // Null means the action could not build the request; its stored result is delivered and no
        // network call is made.
        if (params == null) {
            listener.handleResult(imsAppAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobile/getSysAppVersion.do"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject jsonObject) {
                listener.handleResult(imsAppAction.checkAppUpdate(jsonObject));
            }

            @Override
            public void onFailed(String message) {
                // A transport failure is reported as IE1041 with the failure message and logged at
                // SEVERE.
                Result result = new Result("IE1041", message);
                listener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "检查APP版本失败:".concat(message));
            }
        });
    }

}
