/*
 * Wraps the local token store held in IMSTokenAction with PIN-gated operations that report through
 * Result listeners. verifyPIN turns the store's numeric verdict into a result code, and on a zero
 * verdict it locks the user through UserManager. changePIN, getOTP and updateSeed run their own
 * step only when that result is "000000"; otherwise they forward the result unchanged. Seed and
 * status requests build parameters locally, POST them through IMSSdk.networkInterface and give the
 * JSON reply back to IMSTokenAction, so a listener may be called before the method returns or from
 * the network callback.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSTokenAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class TokenManager {

    /**
     * Package-visible so UpdateSeedListener and UpdateSeedCallback can build seed parameters and
     * apply the reply through this same instance.
     */
    IMSTokenAction imsTokenAction;

    public TokenManager(Context context) {
        imsTokenAction = new IMSTokenAction(context);
    }

    /**
     * Called only from verifyPIN, for a zero verdict on a user not yet locked. A successful lock
     * becomes IE1045, the same code verifyPIN gives a user who is already locked. If locking
     * fails, the lock call's own result is forwarded instead. The UserManager is built from
     * IMSSdk.mContext, not from the context given to this manager.
     */
    private void doLockUser(final String userId, final Result.ResultListener listener) {
        UserManager userManager = new UserManager(IMSSdk.mContext);
        userManager.lockUser(userId, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", userId);
                    listener.handleResult(new Result("IE1045"));
                } else {
                    IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,但用户锁定失败", userId);
                    listener.handleResult(result);
                }
            }
        });
    }

    /**
     * Checks oldPIN first, and the change runs only on "000000". A false return from changePin
     * logs the IMSError fields and gives IE1012. Any verification failure, such as IE1010, IE1013,
     * IE1044, IE1045 or a lock-call result, passes through untouched.
     */
    public void changePIN(final String userId, final String oldPIN, final String newPIN, final Result.ResultListener listener) {
        verifyPIN(userId, oldPIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    if (!imsTokenAction.changePin(userId, oldPIN, newPIN)) {
                        IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userId, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                        listener.handleResult(new Result("IE1012"));
                        return;
                    }
                }
                listener.handleResult(result);
            }
        });
    }

    /**
     * Same flow as changePIN, except the store update also takes seedId; verifyPINWithID checks
     * only userId and oldPIN.
     */
    public void changePINWithID(final String userId, final String seedId, final String oldPIN, final String newPIN, final Result.ResultListener listener) {
        verifyPINWithID(userId, oldPIN, seedId, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    if (!imsTokenAction.changePinWithId(userId, seedId, oldPIN, newPIN)) {
                        IMSSdk.mLogger.log(Level.SEVERE, "修改PIN失败:", new String[]{userId, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
                        listener.handleResult(new Result("IE1012"));
                        return;
                    }
                }
                listener.handleResult(result);
            }
        });
    }

    /**
     * 清除令牌数据
     */
    public boolean clearTokenData(String sealToken) {
        return imsTokenAction.clearSeed(sealToken);
    }

    /**
     * 获取OTP
     */
    public void getOTP(final String userId, final String userPIN, final String seedId, final long timeInSecond, final String extra, final int otpLength, final int period, final Result.ResultListener listener) {
        // The OTP is generated only after the PIN check passes; timeInSecond, extra, otpLength and
        // period go to the store unchanged.
        verifyPIN(userId, userPIN, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String otp = imsTokenAction.getOtp(userId, userPIN, seedId, timeInSecond, extra, otpLength, period);
                    // A null or empty OTP becomes IE1046 rather than a success with no code.
                    if (TextUtils.isEmpty(otp)) {
                        listener.handleResult(new Result("IE1046"));
                        return;
                    } else {
                        // The OTP is returned in the description of the same success result, not
                        // as a separate value.
                        result.setResultDesc(otp);
                    }
                }
                listener.handleResult(result);
            }
        });
    }

    /**
     * 获取OTP
     */
    public void getOTPWithSeed(final String userId, final String userPIN, final String seedId, final String uuid, final long timeInSecond, final String extra, final int otpLength, final int period, final Result.ResultListener listener) {
        // Like getOTP, but calls getOtpForUser with the extra uuid; an empty code also gives
        // IE1046.
        verifyPINWithID(userId, userPIN, seedId, new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                if (TextUtils.equals("000000", result.getResultID())) {
                    String otp = imsTokenAction.getOtpForUser(userId, userPIN, seedId, uuid, timeInSecond, extra, otpLength, period);
                    if (TextUtils.isEmpty(otp)) {
                        listener.handleResult(new Result("IE1046"));
                        return;
                    } else {
                        result.setResultDesc(otp);
                    }
                }
                listener.handleResult(result);
            }
        });
    }

    /**
     * 获取用户下动态令牌ID集合
     */
    public Set<String> getSeedIDs(String userId) {
        return imsTokenAction.getSeedIds(userId);
    }

    /**
     * 获取令牌状态
     */
    public void getStatusOnLine(String sealToken, final Result.ResultListener listener) {
        // A null map means the parameters could not be built, so the action's last result is
        // reported and no request is sent.
        Map<String, String> _params = imsTokenAction.statusParams(sealToken);
        if (_params == null) {
            listener.handleResult(imsTokenAction.getResult());
            return;
        }
        // The path is "/" + APP_NAME + "/user/getUserState.do", so with APP_NAME "ims" it is
        // "/ims/user/getUserState.do". UserManager.getStatusOnLine posts to the same path but
        // builds and parses the data differently.
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getUserState.do"), _params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                listener.handleResult(imsTokenAction.queryStatus(data));
            }

            @Override
            public void onFailed(String errCode) {
                // A transport failure carries the network error code as the description of IE1029;
                // the listener is called before the log line.
                Result _result = new Result("IE1029", errCode);
                listener.handleResult(_result);
                IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:".concat(errCode));
            }
        });
    }

    /**
     * 是否有此SEEDID
     */
    public boolean isSeedExist(String seedId) {
        return imsTokenAction.hasSeed(seedId);
    }

    /**
     * 是否有此SEEDID
     */
    public boolean isSeedExistWithID(String userId, String sealToken) {
        return imsTokenAction.checkSeed(userId, sealToken);
    }

    /**
     * 申请种子
     */
    public void requestSeed(final String userId, final String userPIN, final Result.ResultListener listener) {
        // Unlike updateSeed, this runs no PIN check; userPIN goes only into the parameters and
        // into applySeed.
        Map<String, String> _params = imsTokenAction.seedRequestParams(userId, userPIN);
        if (_params == null) {
            listener.handleResult(imsTokenAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/otp/getOptKey.action"), _params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                listener.handleResult(imsTokenAction.applySeed(userId, userPIN, data));
            }

            @Override
            public void onFailed(String errCode) {
                Result _result = new Result("IE1030", errCode);
                listener.handleResult(_result);
                IMSSdk.mLogger.log(Level.SEVERE, "申请种子失败:".concat(errCode));
            }
        });
    }

    /**
     * 更新种子
     */
    public void updateSeed(final String userId, final String userPIN, final Result.ResultListener listener) {
        // Runs three steps in a chain. verifyPIN runs first. UpdateSeedListener then builds the
        // same parameters as requestSeed and posts them to the update endpoint. Finally
        // UpdateSeedCallback hands the reply to applySeed.
        verifyPIN(userId, userPIN, new UpdateSeedListener(this, userId, userPIN, listener));
    }

    /**
     * 验证 PIN
     */
    public void verifyPIN(final String userId, String userPIN, final Result.ResultListener listener) {
        // With a null listener nothing can be reported, so the call only logs and returns. An
        // empty userId or PIN gives IE1013.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userPIN) || listener == null) {
            IMSSdk.mLogger.log(Level.SEVERE, "参数为空", new String[]{userId});
            if (listener != null) {
                listener.handleResult(new Result("IE1013"));
            }
            return;
        }
        // The verdict is read as follows: 10000 passes, any other positive value fails as IE1010
        // with that number as the description, 0 leads to locking, and a negative value gives
        // IE1044. For example, 3 gives IE1010 with description "3".
        int _ret = imsTokenAction.verifyPin(userId, userPIN);
        Result _result;
        if (10000 == _ret) {
            _result = new Result("000000");
        } else if (_ret > 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "尝试验证PIN,但验证失败", new String[]{userId, String.valueOf(_ret)});
            _result = new Result("IE1010", String.valueOf(_ret));
        } else if (_ret == 0) {
            //自动锁定用户
            UserManager userManager = new UserManager(IMSSdk.mContext);
            //如果用户已经被锁定了，则直接返回错误
            if (userManager.isLocked(userId)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PIN尝试次数达到上限,该用户已经被锁定:", userId);
                _result = new Result("IE1045");
            } else {
                // doLockUser reports to the listener itself once the lock request finishes, so
                // returning here keeps the listener from being called twice.
                doLockUser(userId, listener);
                return;
            }
        } else {
            // For a negative verdict, the IMSError static fields are logged as extra detail.
            IMSSdk.mLogger.log(Level.SEVERE, "验证PIN码时发生错误:", new String[]{userId, String.valueOf(IMSError.errCode), IMSError.errMessage, IMSError.errDetail});
            _result = new Result("IE1044");
        }
        listener.handleResult(_result);
    }

    /**
     * Delegates to verifyPIN with the same userId, PIN and listener, so the checks and result
     * codes are identical.
     */
    public void verifyPINWithID(final String userId, String userPIN, final String sealToken, final Result.ResultListener listener) {
        verifyPIN(userId, userPIN, listener);
    }

}
