/*
 * Signs data with a stored certificate and checks signatures either on the device or through the
 * server. sign checks the arguments, that the certificate exists and the PIN, then doSign either
 * signs on the device or, in collaborative mode, fetches a value from getSignedValNew.do and
 * finishes with collaborateSign. Attached, detached and raw verification each have a synchronous
 * local form that returns a boolean. Each also has an online form that posts a request and parses
 * the reply with handleSignResult. A success Result uses "000000" and carries the signature in its
 * description.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSSignAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class SignManager {

    /**
     * Does the signing and verification. It reports errors through getResult when one of its
     * parameter builders returns null.
     */
    private IMSSignAction imsSignAction;
    /**
     * Used only to check that the certificate exists before signing.
     */
    private IMSCertAction imsCertAction;

    public SignManager(Context context) {
        this.imsSignAction = new IMSSignAction(context);
        imsCertAction = new IMSCertAction(context);
    }

    /**
     * 数据签名
     *
     * @param certID   证书id
     * @param signData 签名数据
     * @param format   签名格式
     * @param result   返回
     */
    public void sign(final String certID, final String pin, final byte[] signData, final int format, final Result.ResultListener result) {
        // A null or empty certID or pin, null data, or zero-length data gives IE1013 before any
        // other work.
        if (TextUtils.isEmpty(certID) || TextUtils.isEmpty(pin) || signData == null || signData.length <= 0) {
            result.handleResult(new Result("IE1013"));
            return;
        }
        // A certificate id not found locally gives IE1005, and the PIN is not checked in that
        // case.
        if (!imsCertAction.certExists(certID)) {
            result.handleResult(new Result("IE1005"));
            return;
        }
        // PIN verification uses a new CertManager on the global IMSSdk.mContext, not the context
        // given to the constructor.
        CertManager certManager = new CertManager(IMSSdk.mContext);
        certManager.verifyPIN(certID, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result ret) {
                if (TextUtils.equals("000000", ret.getResultID())) {
                    // Only the success code goes on to signing. A failed PIN result is passed back
                    // unchanged.
                    doSign(certID, pin, signData, format, result);
                } else {
                    result.handleResult(ret);
                }
            }
        });
    }

    /**
     * Local Attached验签
     */
    public boolean attachVerifyLocal(String attached) {
        // Synchronous and offline: returns the verifier's boolean, with no Result and no error
        // code.
        return this.imsSignAction.verifyAttached(attached);
    }

    /**
     * Online Attached验签
     */
    public void attachVerifyOnLine(String attached, final Result.ResultListener result) {
        // A null map means no request is sent, and the error comes from imsSignAction.getResult().
        Map<String, String> params = imsSignAction.attachParams(attached);
        if (params == null) {
            result.handleResult(imsSignAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/attachedVerify.action"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                // All three online verifications parse the reply with the same handleSignResult.
                result.handleResult(imsSignAction.handleSignResult(response));
            }

            @Override
            public void onFailed(String errMsg) {
                // All online verifications map transport failures to IE1042; only the log text
                // differs.
                Result ret = new Result("IE1042", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "attach验签失败:".concat(errMsg));
            }
        });
    }

    /**
     * Local Detach验签
     */
    public boolean detachVerifyLocal(String detach, byte[] origData) {
        // Takes the original data as bytes, while detachVerifyOnLine takes it as a String.
        return this.imsSignAction.verifyDetached(detach, origData);
    }

    /**
     * Online Detach验签
     */
    public void detachVerifyOnLine(String origData, String detach, final Result.ResultListener result) {
        Map<String, String> params = imsSignAction.detachParams(origData, detach);
        if (params == null) {
            result.handleResult(imsSignAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/detachedVerify.action"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                result.handleResult(imsSignAction.handleSignResult(response));
            }

            @Override
            public void onFailed(String errMsg) {
                Result ret = new Result("IE1042", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "detach验签失败:".concat(errMsg));
            }
        });
    }

    /**
     * Local raw验签
     */
    public boolean rawVerifyLocal(String cert, byte[] rawData, String rawSign) {
        // Raw verification also needs the certificate, passed as a string. The online form takes
        // it as its third argument, not its first.
        return this.imsSignAction.verifyRaw(cert, rawData, rawSign);
    }

    /**
     * Online raw验签
     */
    public void rawVerifyOnLine(String origData, String rawSign, String cert, final Result.ResultListener result) {
        Map<String, String> params = imsSignAction.rawParams(origData, rawSign, cert);
        if (params == null) {
            result.handleResult(imsSignAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/rawVerify.do"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                result.handleResult(imsSignAction.handleSignResult(response));
            }

            @Override
            public void onFailed(String errMsg) {
                Result ret = new Result("IE1042", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "raw验签失败:".concat(errMsg));
            }
        });
    }

    /**
     * Called only after the PIN has been verified. pin is passed again because both signing routes
     * need it.
     */
    private void doSign(String certID, String pin, byte[] signData, int format, Result.ResultListener result) {
        String signature;
        // The collaborative flag is read on every call. The false given to collaborateInit marks
        // plain data, while doHashSign passes true for a hash.
        if (imsSignAction.isCollaborative()) {
            Map<String, String> map = imsSignAction.collaborateInit(certID, signData, false);
            if (map == null) {
                result.handleResult(imsSignAction.getResult());
                return;
            }
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew.do"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(JSONObject response) {
                    // collaborateSign combines the server reply with the data, PIN and format, and
                    // its Result is returned as is.
                    result.handleResult(imsSignAction.collaborateSign(certID, pin, signData, format, response));
                }

                @Override
                public void onFailed(String errMsg) {
                    Result ret = new Result("IE1007", errMsg);
                    result.handleResult(ret);
                    IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errMsg));
                }
            });
        } else {
            // An empty or null signature counts as failure. The error text comes from new
            // IMSError().toString(), is logged, and is returned under IE1007.
            signature = imsSignAction.signData(certID, pin, signData, format);
            Result ret;
            if (TextUtils.isEmpty(signature)) {
                String error = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(error));
                ret = new Result("IE1007", error);
            } else {
                // On success the signature goes in the description, which PDFManager and QRManager
                // read with getResultDesc.
                ret = new Result("000000", signature);
            }
            result.handleResult(ret);
        }
    }

    /**
     * Same two routes as doSign, but for a hash. It passes true to collaborateInit, and the device
     * route also hands algo to signHash.
     */
    private void doHashSign(String certID, String pin, byte[] hash, int format, String algo, Result.ResultListener result) {
        String signature;
        if (imsSignAction.isCollaborative()) {
            Map<String, String> params = imsSignAction.collaborateInit(certID, hash, true);
            if (params == null) {
                result.handleResult(imsSignAction.getResult());
                return;
            }
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew.do"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(JSONObject response) {
                    Result ret = imsSignAction.collaborateSign(certID, pin, hash, format, response);
                    result.handleResult(ret);
                }

                @Override
                public void onFailed(String errMsg) {
                    Result ret = new Result("IE1007", errMsg);
                    result.handleResult(ret);
                    IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errMsg));
                }
            });
        } else {
            signature = imsSignAction.signHash(certID, pin, hash, format, algo);
            Result ret;
            if (TextUtils.isEmpty(signature)) {
                String error = new IMSError().toString();
                IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(error));
                ret = new Result("IE1007", error);
            } else {
                ret = new Result("000000", signature);
            }
            result.handleResult(ret);
        }
    }

    /**
     * 哈希签名
     *
     * @param certID 证书id
     * @param hash   哈希数据
     * @param format 签名类型
     * @param result 返回
     */
    public void signHash(final String certID, final String pin, final byte[] hash, final int format,
                         final String algo, final Result.ResultListener result) {
        // Unlike sign, this method does no argument check or certificate-existence check before
        // verifying the PIN.
        CertManager certManager = new CertManager(IMSSdk.mContext);
        certManager.verifyPIN(certID, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result ret) {
                if (TextUtils.equals("000000", ret.getResultID())) {
                    doHashSign(certID, pin, hash, format, algo, result);
                } else {
                    result.handleResult(ret);
                }
            }
        });
    }


}
