/*
 * Logs in by scanning a QR code with a locally held credential. The code is split into parts, and
 * parts[1] is either signed with a certificate or turned into a one-time password. The resulting
 * value, the parts and an interval are then posted to loginByQRCode.action by doQRLogin. Both
 * public entry points share doQRLogin and report failures to the caller's listener.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSQRAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class QRManager {

    /**
     * Splits QR codes, builds the login request and parses its reply. It supplies the error result
     * when splitting or building fails.
     */
    private IMSQRAction imsQRAction;
    private SignManager signManager;
    private TokenManager tokenManager;

    public QRManager(Context context) {
        imsQRAction = new IMSQRAction(context);
        signManager = new SignManager(context);
        tokenManager = new TokenManager(context);
    }

    /**
     * 扫码登录
     */
    public void qrLoginByCert(final String certID, final String pin, String qrCode, final int intervalSeconds, final Result.ResultListener result) {
        // A null array means the code could not be split. parts[1] is read below, so a non-null
        // array must hold at least two entries.
        final String[] parts = imsQRAction.splitQRCode(qrCode);
        if (parts == null) {
            result.handleResult(imsQRAction.getResult());
            return;
        }

        // Signs the bytes of parts[1], passing intervalSeconds in the format position of
        // SignManager.sign.
        signManager.sign(certID, pin, parts[1].getBytes(), intervalSeconds, new Result.ResultListener() {
            @Override
            public void handleResult(Result ret) {
                if (TextUtils.equals("000000", ret.getResultID())) {
                    String sign = ret.getResultDesc();
                    // The login request gets intervalSeconds + 1; for example, 30 becomes 31. The
                    // whole parts array is passed on, not only the signed part.
                    doQRLogin(certID, parts, sign, intervalSeconds + 1, result);
                } else {
                    result.handleResult(ret);
                    IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:".concat(ret.toString()));
                }
            }
        });
    }

    /**
     * 扫码登录
     *
     * @param certID   证书id
     * @param qrcode   二维码内容
     * @param callback 回调
     */
    public void qrLoginByToken(final String certID, final String pin, String qrcode, final Result.ResultListener callback) {
        final String[] parts = imsQRAction.splitQRCode(qrcode);
        if (parts == null) {
            callback.handleResult(imsQRAction.getResult());
            return;
        }
        // The time argument is the current time in whole seconds, milliseconds divided by 1000.
        // parts[1] is the challenge, and the other arguments are fixed. The OTP string comes back
        // in the result description.
        tokenManager.getOTP(certID, pin, "GUOMI", System.currentTimeMillis() / 1000L, parts[1], 6, 60, new Result.ResultListener() {
            @Override
            public void handleResult(Result ret) {
                if (TextUtils.equals("000000", ret.getResultID())) {
                    String otp = ret.getResultDesc();
                    // Token logins send an interval of 0, whereas certificate logins send
                    // intervalSeconds + 1.
                    doQRLogin(certID, parts, otp, 0, callback);
                } else {
                    callback.handleResult(ret);
                    IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:".concat(ret.toString()));
                }
            }
        });
    }

    private void doQRLogin(String certID, String[] relaState, String rand, int interval, Result.ResultListener result) {
        // relaState is the split QR code. A null map ends the call with the action's error result.
        Map<String, String> params = imsQRAction.buildLoginParams(certID, relaState, rand, interval);
        if (params == null) {
            result.handleResult(imsQRAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/qrcode/loginByQRCode.action"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                result.handleResult(imsQRAction.parseLoginResult(response));
            }

            @Override
            public void onFailed(String errMsg) {
                // A network failure becomes IE1036 for both login routes.
                Result ret = new Result("IE1036", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:".concat(errMsg));
            }
        });
    }
}
