/*
 * Wraps the SDK's init, certificate, signing and user-signup calls as operations that report to
 * one GmListener, tagged with the caller's request code. Each asynchronous operation turns the SDK
 * Result into a map from getResMap, with errorNo and errorInfo, sometimes adding keys such as
 * signValue. setGMListener must be called before any operation that reports, because every
 * callback dereferences gmListener. initGM must run before checkSignUserGM or signUserGMCert,
 * because it is what creates userManager. getCert and getVersion return their values directly
 * instead of using the listener.
 */
package com.wellebex.khy.gm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashMap;
import java.util.Map;

public class GmSdk {

    private Context context;
    /**
     * Stays null until initGM runs.
     */
    private UserManager userManager;
    /**
     * Set to true by a successful init callback or by setInit; no method here reads it.
     */
    private boolean isInit = false;
    private GmListener gmListener;

    public GmSdk (Context con) {
        context = con;
    }

    /**
     * Success is a result ID of exactly "000000", reported as errorNo 0; any other ID reports -1
     * with the SDK's description.
     */
    private void downloadGMCert (CertManager certManager, int requestCode, String userId, String name, String idNo, String pin) {
        certManager.requestCert(userId, name, "1", idNo, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                int errorNo;
                String errMsg;
                if (!result.getResultID().equals("000000")) {
                    errorNo = -1;
                    errMsg = result.getResultDesc();
                } else {
                    errorNo = 0;
                    errMsg = "证书下载完成";
                }

                gmListener.handleResult(requestCode, getResMap(errorNo, errMsg));
            }
        });
    }

    /**
     * Returns a new mutable HashMap so callers such as getCert and signGM can add their own keys.
     */
    public static Map<String, Object> getResMap (int errorNo, String errMsg) {
        Map<String, Object> map = new HashMap<>();
        map.put("errorNo", errorNo);
        map.put("errorInfo", errMsg);

        return map;
    }

    public static String getVersion () {
        return IMSSdk.version();
    }

    /**
     * Maps results the same way as downloadGMCert, but calls updateCert and uses its own success
     * message.
     */
    private void updateGMCert (CertManager certManager, int requestCode, String userId, String name, String idNo, String pin) {
        certManager.updateCert(userId, name, "1", idNo, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                int errorNo;
                String errMsg;
                if (!result.getResultID().equals("000000")) {
                    errorNo = -1;
                    errMsg = result.getResultDesc();
                } else {
                    errorNo = 0;
                    errMsg = "证书更新完成";
                }

                gmListener.handleResult(requestCode, getResMap(errorNo, errMsg));
            }
        });
    }

    /**
     * With a locally stored certificate, the online status decides: "IE1023" is reported as usable
     * with errorNo 0 and no update, and any other ID triggers updateGMCert; with no stored
     * certificate a new one is downloaded.
     */
    public void applyGMCert (final int requestCode, final String user, final String realName, final String idNo, final String pin) {
        final CertManager certManager = new CertManager(context);
        if (certManager.isCertExist(user)) {
           certManager.getStatusOnLine(user, new Result.ResultListener() {
               @Override
               public void handleResult(Result result) {
                   if (result.getResultID().equals("IE1023")) {
                       gmListener.handleResult(requestCode, getResMap(0, "证书可用"));
                   } else {
                        updateGMCert(certManager, requestCode, user, realName, idNo, pin);
                   }
               }
           });
        } else {
            downloadGMCert(certManager, requestCode, user, realName, idNo, pin);
        }
    }

    /**
     * Reports 0 for online status "IE1023", 3 for any other status, and 2 when no certificate is
     * stored.
     */
    public void checkCertExist (final int requestCode, final String userId) {
        final CertManager certManager = new CertManager(context);
        if (certManager.isCertExist(userId)) {
            certManager.getStatusOnLine(userId, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    Log.e("GMSDK", "handleResult: 证书申请结果：" + result.toString());
                    int code;
                    String msg;
                    if (!result.getResultID().equals("IE1023")) {
                        code = 3;
                        msg = "证书失效";
                    } else {
                        code = 0;
                        msg = "证书可用";
                    }

                    gmListener.handleResult(requestCode, getResMap(code, msg));
                }
            });
        } else {
            // This path calls the listener at once, before checkCertExist returns, unlike the
            // online-status path.
            gmListener.handleResult(requestCode, getResMap(2, "证书不存在"));
        }
    }

    public boolean checkSignUserGM (String userId) {
        // Throws NullPointerException if initGM has not created userManager; returns true only for
        // a non-null, non-empty sign code.
        String uuid = userManager.getSignCode(userId);
        return uuid != null && uuid.length() > 0;
    }

    public Map<String, Object> getCert (String userId) {
        CertManager certManager = new CertManager(context);
        String cert = certManager.getCert(userId);
        // Built before the check and dropped when the certificate is missing, so that result holds
        // only errorNo -1 and errorInfo.
        Map<String, Object> map = getResMap(0, "");
        if (cert == null || cert.length() == 0) {
            return getResMap(-1, "证书不存在");
        }

        map.put("certBase64", cert);
        String certDn = certManager.getCertField(userId, 0);  //证书DN
        String certSn = certManager.getCertField(userId, 1);  //证书SN
        String certEndTime = certManager.getCertField(userId, 7);  //证书有效期
        map.put("certSn", certSn);
        map.put("certDn", certDn);
        map.put("certEndTime", certEndTime);

        return map;
    }

    public void initGM (final int requestCode, String url, String appKey, String appSecret, String appName) {
        // The SDK's static context and userManager are set before initialization starts, so they
        // exist even if initialization fails.
        IMSSdk.mContext = this.context;
        userManager = new UserManager(context);

        IMSSdk.initialization(context, url, appName, appKey, appSecret, new Result.ResultListener() {
            @Override
            public void handleResult (Result result) {
                int code;
                String msg;
                // A failure gives code -9 and a message of the form "{ID}description", so ID E1
                // with description bad gives "{E1}bad".
                if (!"000000".equals(result.getResultID())) {
                    code = -9;
                    msg = "{" + result.getResultID() + "}" + result.getResultDesc();
                } else {
                    code = 0;
                    msg = "国密插件初始化完成";
                    isInit = true;
                }

                gmListener.handleResult(requestCode, getResMap(code, msg));
            }
        });
    }

    public void setGMListener (GmListener gl) {
        gmListener = gl;
    }

    public void setInit (boolean init) {
        isInit = init;
    }

    public void signGM (final int requestCode, String dn, String pwd, String message) {
        // getBytes uses the platform default charset, so the signed bytes depend on it.
        byte[] dataToSign = message.getBytes();
        SignManager signObj = new SignManager(context);
        signObj.sign(dn, pwd, dataToSign, 2, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                Map map = getResMap(0, "签名完成");
                if(!TextUtils.equals("000000", result.getResultID())){
                    String errMsg = result.getResultDesc();
                    // For ID "IE1010" the description is placed inside a remaining-tries message,
                    // so a description of 2 becomes "密码错误，剩余 2 次".
                    if(TextUtils.equals("IE1010", result.getResultID())) {
                        errMsg = "密码错误，剩余 " + errMsg + " 次";
                    }

                    map = getResMap(-1, errMsg);
                } else {
                    // On success the result description holds the signature, returned under
                    // signValue next to errorNo 0.
                    String base64sign = result.getResultDesc();
                    map.put("signValue", base64sign);
                }

                gmListener.handleResult(requestCode, map);
            }
        });
    }

    public void signUserGMCert (final int requestCode, String deviceKey, String uuid) {
        String signUUID = userManager.getSignCode(deviceKey);
        // A stored sign code equal to uuid is reported as already signed without calling the SDK;
        // with stored "abc", uuid "abc" gives 0 at once, while uuid "" falls through to the -2
        // check.
        if (signUUID != null && signUUID.length() > 0 && signUUID.equals(uuid)) {
            gmListener.handleResult(requestCode, getResMap(0, "设备已签约"));
           return;
        }
        if (uuid == null || uuid.length() == 0) {
            gmListener.handleResult(requestCode, getResMap(-2, "签约码不能为空"));
            return;
        } else {
            // Signup runs only for a non-empty uuid that differs from the stored code, and reports
            // 0 on "000000" or -1 with "{ID}description".
            userManager.signUp(deviceKey, uuid, new Result.ResultListener() {
                @Override
                public void handleResult(Result result) {
                    int code;
                    String msg;
                    if(!TextUtils.equals("000000", result.getResultID())) {
                        code = -1;
                        msg = "{" + result.getResultID() + "}" + result.getResultDesc();
                    } else {
                        code = 0;
                        msg = "用户签约成功";
                    }

                    gmListener.handleResult(requestCode, getResMap(code, msg));
                }
            });
        }
    }
}
