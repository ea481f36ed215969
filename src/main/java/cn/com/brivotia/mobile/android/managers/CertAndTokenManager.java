/*
 * Runs certificate request and renewal against the server. request and update set the shared
 * isUpdate flag and call doGet, which checks SDK state and mode and either answers the listener at
 * once or posts parameters built by IMSCertAndTokenAction. When the action reports collaborative
 * mode the flow chains three posts through callbacks: genenrateKey.do, then getSignedValNew.do in
 * collaborateP10, then the request or update path in collaborateCert; otherwise it makes one post
 * to that path. Each step hands the action's stored result to the listener when parameter building
 * returns null, and maps transport failures to IE1028.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSCertAndTokenAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 证书管理组件类
 */

@Keep
public class CertAndTokenManager {

    private IMSCertAndTokenAction imsCertAndTokenAction;

    public CertAndTokenManager(Context context) {
        imsCertAndTokenAction = new IMSCertAndTokenAction(context);
    }

    /**
     * 申请证书接口
     *
     * @param userId   用户ID
     * @param pin      口令
     * @param listener 结果监听
     */
    public void request(String userId, String pin, final Result.ResultListener listener) {
        isUpdate = false;
        doGet(userId, pin, listener);
    }

    /**
     * Chooses the final endpoint: false gives requestCertAndGetOptKey.do, true gives
     * updateCertAndUpdateOptKey.do. It is read only when that URL is built, which in the
     * collaborative chain comes after two server replies, so a request or update started meanwhile
     * on the same instance changes the endpoint used.
     */
    private boolean isUpdate;

    /**
     * 更新证书接口
     *
     * @param userId   用户ID
     * @param pin      口令
     * @param listener 结果监听
     */
    public void update(String userId, String pin, final Result.ResultListener listener) {
        isUpdate = true;
        doGet(userId, pin, listener);
    }

    private void doGet(final String userId, final String pin, final Result.ResultListener listener) {
        Result result;
        // Checks run in order and the first match wins: an unavailable cert or token gives IE1055
        // even in paired or collaborative mode, and the IMSSdk paired and collaborative flags each
        // give IE1013.
        if (!IMSSdk.isCertAvailable() || !IMSSdk.isTokenAvailable()) {
            result = new Result("IE1055");
        } else if (IMSSdk.isPairedCert()) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持双证模式", new String[]{userId});
            result = new Result("IE1013", "不支持双证模式");
        } else if (IMSSdk.isCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持协同模式", new String[]{userId});
            result = new Result("IE1013", "不支持协同模式");
        } else if (!imsCertAndTokenAction.isGenP10ByServer()) {
            Map<String, String> attachParams;
            String interfaceUrl;
            NetworkInterface.NetworkCallback<JSONObject> networkCallback;
            // This branch follows the action's isCollaborative, a separate call from the IMSSdk
            // check above; true starts the three-step chain with a post to genenrateKey.do.
            if (imsCertAndTokenAction.isCollaborative()) {
                attachParams = imsCertAndTokenAction.buildPubKeyParams(userId);
                if (attachParams == null) {
                    result = imsCertAndTokenAction.getResult();
                    listener.handleResult(result);
                } else {
                    interfaceUrl = "/".concat(IMSSdk.APP_NAME).concat("/user/genenrateKey.do");
                    networkCallback = new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onSucceed(JSONObject jsonObject) {
                            collaborateP10(userId, pin, jsonObject, listener);
                        }

                        @Override
                        public void onFailed(String message) {
                            Result result = new Result("IE1028", message);
                            listener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:".concat(message));
                        }
                    };
                    IMSSdk.networkInterface.httpPost(interfaceUrl, attachParams, networkCallback);
                }
            } else {
                // Passes null for the three middle arguments, supplying only the user ID and PIN.
                attachParams = imsCertAndTokenAction.buildCertRequestParams(userId, null, null, null, pin);
                if (attachParams == null) {
                    result = imsCertAndTokenAction.getResult();
                    listener.handleResult(result);
                } else {
                    interfaceUrl = "/".concat(IMSSdk.APP_NAME).concat(isUpdate ? "/cert/updateCertAndUpdateOptKey.do" : "/cert/requestCertAndGetOptKey.do");
                    networkCallback = new NetworkInterface.NetworkCallback<JSONObject>() {
                        @Override
                        public void onSucceed(JSONObject jsonObject) {
                            listener.handleResult(imsCertAndTokenAction.handleCertResponse(userId, pin, jsonObject));
                        }

                        @Override
                        public void onFailed(String message) {
                            Result result = new Result("IE1028", message);
                            listener.handleResult(result);
                            IMSSdk.mLogger.log(Level.SEVERE, "申请证书失败:".concat(message));
                        }
                    };
                    IMSSdk.networkInterface.httpPost(interfaceUrl, attachParams, networkCallback);
                }
            }
            // Every outcome of this branch is delivered inside it or by a later callback, so
            // returning here keeps the listener from being called a second time below; result is
            // also unassigned on the network path.
            return;
        } else {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:不支持服务器端生成P10模式", new String[]{userId});
            result = new Result("IE1013", "不支持服务器端生成P10模式");
        }
        // Single delivery point for each error branch above.
        listener.handleResult(result);
    }

    /**
     * 协同模式生成P10请求协同证书申请
     */
    private void collaborateP10(final String userId, final String pin, JSONObject jsonObject, final Result.ResultListener listener) {
        // Turns the genenrateKey.do reply into parameters for getSignedValNew.do; null hands the
        // action's stored result to the listener and ends the chain.
        Map<String, String> attachParams = imsCertAndTokenAction.requestServerPubKey(userId, pin, jsonObject);
        if (attachParams == null) {
            Result result = imsCertAndTokenAction.getResult();
            listener.handleResult(result);
        } else {
            String interfaceUrl = "/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew.do");
            NetworkInterface.NetworkCallback<JSONObject> networkCallback = new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(JSONObject jsonObject) {
                    collaborateCert(userId, pin, jsonObject, listener);
                }

                @Override
                public void onFailed(String message) {
                    Result result = new Result("IE1028", message);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:".concat(message));
                }
            };
            IMSSdk.networkInterface.httpPost(interfaceUrl, attachParams, networkCallback);
        }
    }

    /**
     * 生成P10成功后，进行证书请求
     */
    private void collaborateCert(final String userId, final String pin, JSONObject jsonObject, final Result.ResultListener listener) {
        // Builds the certificate request from the getSignedValNew.do reply, again with null for
        // the three middle arguments alongside user ID and PIN.
        Map<String, String> attachParams = imsCertAndTokenAction.buildCollaborativeCertRequestParams(userId, null, null, null, pin, jsonObject);
        if (attachParams == null) {
            Result result = imsCertAndTokenAction.getResult();
            listener.handleResult(result);
        } else {
            // isUpdate is read here, inside the reply callback of getSignedValNew.do, not when
            // request or update was called.
            String interfaceUrl = "/".concat(IMSSdk.APP_NAME).concat(isUpdate ? "/cert/updateCertAndUpdateOptKey.do" : "/cert/requestCertAndGetOptKey.do");
            NetworkInterface.NetworkCallback<JSONObject> networkCallback = new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(JSONObject jsonObject) {
                    // Collaborative replies go to handleCollaborativeCertResponse, while the
                    // single-post branch uses handleCertResponse.
                    listener.handleResult(imsCertAndTokenAction.handleCollaborativeCertResponse(userId, pin, jsonObject));
                }

                @Override
                public void onFailed(String message) {
                    Result result = new Result("IE1028", message);
                    listener.handleResult(result);
                    IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:".concat(message));
                }
            };
            IMSSdk.networkInterface.httpPost(interfaceUrl, attachParams, networkCallback);
        }
    }

}
