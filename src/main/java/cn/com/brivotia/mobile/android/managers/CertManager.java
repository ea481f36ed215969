/*
 * Wraps an IMSCertAction to request and update certificates over HTTP, check and change the PIN,
 * and encrypt, decrypt, sign and open envelopes with the stored certificate. Network operations
 * chain callbacks: doGetCert either posts one request or, in collaborative mode, starts a
 * three-step chain where each step feeds its JSON response into the next. Every failure in the
 * chain ends it with a single result to the listener. The isUpdate field is set by requestCert or
 * updateCert and read later to choose the endpoint. Operations that need the PIN go through
 * verifyPIN first and continue only on result ID 000000.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface.NetworkCallback;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.result.Result.ResultListener;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * 证书管理器，提供申请证书、调用证书对数据进行加解密和签名等功能
 */
@Keep
public class CertManager {

    /**
     * Every public method delegates to this object, and its getResult() is what the listener
     * receives whenever one of its build methods returns null.
     */
    private IMSCertAction imsCertAction;
    /**
     * Picks between updateCert.action and requestCert.action; doGetCert reads it before posting,
     * and on the collaborative path collaborateCert reads it again after two responses have
     * arrived.
     */
    private boolean isUpdate;

    public CertManager(Context context) {
        imsCertAction = new IMSCertAction(context);
    }

    /**
     * 申请证书
     */
    public void requestCert(final String userId, final String name, final String idType, final String idNo, final String password, final ResultListener listener) {
        // Cleared before the request so the request endpoint is used rather than the update one.
        isUpdate = false;
        doGetCert(userId, name, idType, idNo, password, listener);
    }

    /**
     * 更新证书，先验证PIN码
     */
    public void updateCert(final String userId, final String name, final String idType, final String idNo, final String pin, final ResultListener listener) {
        // Set before the PIN check; if verification fails the flag stays true but no request is
        // sent.
        isUpdate = true;
        verifyPIN(userId, pin, new ResultListener() {
            @Override
            public void handleResult(Result result) {
                // Only 000000 continues to the certificate request; any other result from
                // verifyPIN, such as IE1013, IE1005, IE1010 or IE1045, is passed through
                // unchanged.
                if (TextUtils.equals("000000", result.getResultID())) {
                    // The PIN just verified is also the password of the new certificate.
                    doGetCert(userId, name, idType, idNo, pin, listener);
                } else {
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * 申请证书。协同模式下先获取服务器公钥，否则直接申请证书
     */
    private void doGetCert(final String userId, final String name, final String idType, final String idNo, final String password, final ResultListener listener) {
        // When isCollaborative() is true, the collaborative chain runs in three HTTP steps: genenrateKey.do,
        // then collaborateP10, then collaborateCert. Otherwise a single request or update call is
        // made.
        if (imsCertAction.isCollaborative()) {
            // 协同
            Map<String, String> packageData = imsCertAction.buildPubKeyParams(userId);
            // A null package means the request could not be built, so no call is made and the
            // listener gets the result from getResult().
            if (packageData != null) {
                // Step one of the collaborative chain: the whole server response is handed to
                // collaborateP10 as keysValue.
                IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/genenrateKey.do"), packageData, new NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(JSONObject respData) {
                        collaborateP10(userId, name, idType, idNo, password, respData, listener);
                    }

                    @Override
                    public void onFailed(String errDetail) {
                        // IE1028 is used for every HTTP failure in the certificate chain; only the
                        // log message tells the steps apart.
                        Result result = new Result("IE1028", errDetail);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:".concat(errDetail));
                    }
                });
            } else {
                listener.handleResult(imsCertAction.getResult());
            }
        } else {
            // 双证
            Map<String, String> packageData = imsCertAction.buildP10Request(userId, name, idType, idNo, password);
            if (packageData != null) {
                // Example: requestCert posts to "/" + APP_NAME + "/cert/requestCert.action", while
                // updateCert posts to the updateCert.action path under the same prefix.
                IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat(isUpdate ? "/cert/updateCert.action" : "/cert/requestCert.action"), packageData, new NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(JSONObject respData) {
                        // This path completes with applyCert(...), while the collaborative path completes
                        // with importCollaborativeCert(...) in collaborateCert.
                        listener.handleResult(imsCertAction.applyCert(userId, password, respData));
                    }

                    @Override
                    public void onFailed(String errDetail) {
                        Result result = new Result("IE1028", errDetail);
                        listener.handleResult(result);
                        IMSSdk.mLogger.log(Level.SEVERE, "申请证书失败:".concat(errDetail));
                    }
                });
            } else {
                listener.handleResult(imsCertAction.getResult());
            }
        }
    }

    /**
     * 协同P10
     */
    private void collaborateP10(final String userId, final String name, final String idType, final String idNo, final String password, JSONObject keysValue, final ResultListener listener) {
        // Builds step two from the password and the genenrateKey.do response; a null package ends
        // the chain here and the listener gets getResult().
        Map<String, String> packageData = imsCertAction.requestServerPubKey(userId, password, keysValue);
        if (packageData == null) {
            listener.handleResult(imsCertAction.getResult());
            return;
        }
        // isGenP10ByServer() picks initP10.do or getSignedValNew.do here, and collaborateCert
        // tests it again, so both steps follow the same mode.
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat(imsCertAction.isGenP10ByServer() ? "/user/initP10.do" : "/user/getSignedValNew.do"), packageData, new NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject respData) {
                collaborateCert(userId, name, idType, idNo, password, respData, listener);
            }

            @Override
            public void onFailed(String errDetail) {
                Result result = new Result("IE1028", errDetail);
                listener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:".concat(errDetail));
            }
        });
    }

    /**
     * 协同申请证书
     */
    private void collaborateCert(final String userId, final String name, final String idType, final String idNo, final String password, JSONObject keysValue, final ResultListener listener) {
        // keysValue here is the step-two response, not the genenrateKey.do response that
        // collaborateP10 received.
        Map<String, String> packageData = imsCertAction.buildCollaborativeP10(userId, name, idType, idNo, password, keysValue);
        if (packageData == null) {
            listener.handleResult(imsCertAction.getResult());
            return;
        }
        String suffix;
        // When the server generates the P10 the endpoint ignores isUpdate; otherwise the same
        // request or update choice as the non-collaborative path applies.
        if (imsCertAction.isGenP10ByServer()) {
            suffix = "/cert/associateRequestCert";
        } else {
            suffix = isUpdate ? "/cert/updateCert.action" : "/cert/requestCert.action";
        }

        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat(suffix), packageData, new NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject respData) {
                // Ends the chain; on every path through the three steps the listener is called
                // exactly once.
                listener.handleResult(imsCertAction.importCollaborativeCert(userId, password, respData));
            }

            @Override
            public void onFailed(String errDetail) {
                Result result = new Result("IE1028", errDetail);
                listener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:".concat(errDetail));
            }
        });
    }

    /**
     * 获取证书公钥
     */
    public String getCertPubKey(String userId) {
        return imsCertAction.getPublicKey(userId);
    }

    /**
     * 用于判断证书是否存在
     */
    public boolean isCertExist(String userId) {
        // verifyPIN and changePIN call this before touching the PIN, so a missing certificate
        // becomes IE1005.
        return imsCertAction.certExists(userId);
    }

    /**
     * 验证PIN码，尝试次数用完时锁定用户
     */
    public void verifyPIN(String userId, String pin, ResultListener listener) {
        // Every branch except the lock path sets result and falls through to the single listener
        // call at the end, so the listener is called synchronously unless doLockUser runs.
        Result result = null;
        // A null or empty userId or pin gives IE1013 without touching the certificate store.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pin)) {
            result = new Result("IE1013");
        } else {
            if (isCertExist(userId)) {
                int returnCode = imsCertAction.checkPIN(userId, pin);
                // 10000 is the return code for success from checkPIN(userId, pin). Any other positive
                // value is passed to the caller as the IE1010 detail.
                if (10000 == returnCode) {
                    result = new Result("000000");
                } else if (returnCode > 0) {
                    IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[] { userId, String.valueOf(returnCode) });
                    result = new Result("IE1010", String.valueOf(returnCode));
                } else if (returnCode == 0) {
                    if (new UserManager(IMSSdk.mContext).isLocked(userId)) {
                        IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userId);
                        result = new Result("IE1045");
                    } else {
                        doLockUser(userId, listener);
                        return;
                    }
                } else {
                    IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误", new String[] { userId, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail });
                    result = new Result("IE1044");
                }
            } else {
                // IE1005 means no certificate is stored for userId.
                result = new Result("IE1005");
            }
        }
        listener.handleResult(result);
    }

    /**
     * Reports IE1045 once locking succeeds, so a caller sees the same result whether the user was
     * already locked or was just locked by this call; a failed lock passes UserManager's result
     * through.
     */
    private void doLockUser(final String userId, final ResultListener listener) {
        UserManager userManager = new UserManager(IMSSdk.mContext);
        userManager.lockUser(userId, new ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定", userId);
                    listener.handleResult(new Result("IE1045"));
                } else {
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,但用户锁定失败", userId);
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * 修改PIN码。本地操作
     */
    public void changePIN(final String userId, final String oldPin, final String newPin, final ResultListener listener) {
        // Checked here as well as in verifyPIN, so bad input and missing certificates fail before
        // verifyPIN is called.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oldPin) || TextUtils.isEmpty(newPin)) {
            Result result = new Result("IE1013");
            listener.handleResult(result);
            return;
        }
        if (!isCertExist(userId)) {
            listener.handleResult(new Result("IE1005"));
            return;
        }
        verifyPIN(userId, oldPin, new ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    // Runs only after the old PIN has been verified; a failed change replaces the
                    // 000000 result with IE1012, while a successful one passes the 000000 result
                    // through.
                    if (!imsCertAction.changePIN(userId, oldPin, newPin)) {
                        IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[] { userId, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail });
                        result = new Result("IE1012");
                    }
                }
                listener.handleResult(result);
            }
        });
    }

    /**
     * 制作数字信封
     */
    public String makeEnvelop(String userId, String pin, byte[] bizData) {
        // Returns null without calling the store unless isPairedCert() is true; encryptByCert
        // follows the same rule.
        if (imsCertAction.isPairedCert()) {
            return imsCertAction.makeEnvelope(userId, pin, bizData);
        }
        return null;
    }


    /**
     * 指定原文用解密证书/加密证书加密。本地算法
     *
     * @param userId
     * @param encCert    解密证书或加密证书
     * @param originData 原文
     * @return 参数无效时返回null
     */
    public String makeEnvelopWithCert(String userId, String encCert, byte[] originData) {
        // Null, empty or zero-length input returns null before the store is called.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(encCert) || originData == null || originData.length <= 0) {
            return null;
        }
        return imsCertAction.externalMakeEnvelope(userId, encCert, originData);
    }

    /**
     * 本地带原文的签名，在后台线程中计算，结果回到调用线程
     *
     * @param userId     用户名
     * @param pin        pin码
     * @param originData 原文
     */
    public void makeSignedEnvelop(String userId, String pin, String algorithm, byte[] originData, String signAlg, ResultListener listener) {
        // Any missing argument gives IE1013 synchronously, before a thread is started.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pin) || TextUtils.isEmpty(algorithm) || originData == null || originData.length <= 0 || TextUtils.isEmpty(signAlg)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        // Each call starts its own HandlerThread, which quits after handling its single message.
        HandlerThread thread = new HandlerThread("makeSignedEnvelop");
        thread.start();
        // The no-argument Handler binds to the calling thread's Looper, so the listener runs on
        // that thread and the calling thread must have a Looper.
        final Handler resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String signedData = (String) msg.obj;
                Result result;
                // A null or empty signature from signAndEnvelope is reported as IE1021; otherwise
                // the signed data becomes the result description.
                if (TextUtils.isEmpty(signedData)) {
                    result = new Result("IE1021");
                } else {
                    result = new Result("000000", signedData);
                }
                listener.handleResult(result);
            }
        };
        Handler signHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The hash algorithm is fixed to sm3; only algorithm and signAlg come from the
                // caller.
                String signData = imsCertAction.signAndEnvelope(userId, pin, algorithm, originData, "sm3", signAlg);
                Message message = Message.obtain(resultHandler, 0, signData);
                message.sendToTarget();
                // The result message is already posted to the calling thread's Looper, so quitting
                // the worker here does not lose it.
                thread.quitSafely();
                return false;
            }
        });
        // The empty message only triggers the callback on the worker thread; its content is not
        // read.
        signHandler.sendEmptyMessage(0);
    }

    /**
     * 用证书加密。本地算法
     */
    public byte[] encryptByCert(String userId, byte[] bizData) {
        if (imsCertAction.isPairedCert()) {
            return imsCertAction.certEncrypt(userId, bizData);
        }
        return null;
    }

    /**
     * 本地非对称解密，先验证PIN码，结果为Base64编码
     */
    public void decryptByCert(final String userId, final String pin, final byte[] bizData, final ResultListener listener) {
        // Decryption happens only after a 000000 PIN check; the same Result is reused with its
        // description replaced by the plaintext in Base64, where NO_WRAP keeps it on one line.
        verifyPIN(userId, pin, new ResultListener() {

            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    if (imsCertAction.isPairedCert()) {
                        byte[] originData = imsCertAction.certDecrypt(userId, pin, bizData);
                        result.setResultDesc(Base64.encodeToString(originData, Base64.NO_WRAP));
                    } else {
                        result = new Result("IE1056");
                    }
                }
                listener.handleResult(result);
            }
        });
    }

    /**
     * 在线获取用户状态
     */
    public void getStatusOnLine(String userId, final ResultListener listener) {
        // Unlike the certificate chain, a network failure here is reported as IE1029.
        Map<String, String> sendData = imsCertAction.buildStatusParams(userId);
        if (sendData == null) {
            listener.handleResult(imsCertAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getUserState.do"), sendData, new NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject respData) {
                listener.handleResult(imsCertAction.getCertStatus(respData));
            }

            @Override
            public void onFailed(String errDetail) {
                Result result = new Result("IE1029", errDetail);
                listener.handleResult(result);
                IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:".concat(errDetail));
            }
        });
    }

    /**
     * 本地针对自身证书的数字信封解密。非对称解密，本地算法
     */
    public void openEnvelop(final String userId, final String pin, final String b64Env, final ResultListener listener) {
        // Same flow as decryptByCert, except that the envelope is passed as a Base64 string to
        // openEnvelope(...). When isPairedCert() is false the caller gets IE1056.
        verifyPIN(userId, pin, new ResultListener() {

            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    if (imsCertAction.isPairedCert()) {
                        byte[] originData = imsCertAction.openEnvelope(userId, pin, b64Env);
                        result.setResultDesc(Base64.encodeToString(originData, Base64.NO_WRAP));
                    } else {
                        result = new Result("IE1056");
                    }
                }
                listener.handleResult(result);
            }
        });
    }

    /**
     * 本地针对自身数字信封解密
     *
     * @param userId   用户名
     * @param pin      pin码
     * @param b64Env   待解密数据
     * @param certData 解密证书
     * @return 解密后的原文
     */
    public byte[] openEnvelopWithCert(String userId, String pin, String b64Env, String certData) {
        // Unlike openEnvelop, no PIN check or isPairedCert() test is made; the PIN and certificate
        // go straight to the store.
        return imsCertAction.externalOpenEnvelope(userId, pin, b64Env, certData);
    }

    /**
     * 删除证书
     */
    public boolean deleteCert(String userId) {
        return imsCertAction.deleteCert(userId);
    }

    /**
     * 获取证书
     */
    public String getCert(String userId) {
        return imsCertAction.getCertBase64(userId);
    }

    /**
     * 获取证书指定字段的值
     */
    public String getCertField(String userId, int field) {
        return imsCertAction.getCertInfo(userId, field);
    }

    /**
     * 清理缓存数据
     *
     * @param userId 用户名
     */
    public boolean clearCertData(String userId) {
        return imsCertAction.clearCertData(userId);
    }
}
