/*
 * Second step of TokenManager.updateSeed: it receives the verifyPIN outcome and, only on "000000",
 * posts the seed parameters to the update endpoint. The request carries an UpdateSeedCallback that
 * points back to this object. Any other outcome goes unchanged to the caller's listener.
 */
package cn.com.brivotia.mobile.android.managers;

import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;

public class UpdateSeedListener implements Result.ResultListener {

    public final TokenManager tokenManager;
    public final String userId;
    public final String pin;
    public final Result.ResultListener listener;

    public UpdateSeedListener(TokenManager tokenManager, String userId, String pin, Result.ResultListener listener) {
        this.tokenManager = tokenManager;
        this.userId = userId;
        this.pin = pin;
        this.listener = listener;
    }

    @Override
    public void handleResult(Result result) {
        if (TextUtils.equals("000000", result.getResultID())) {
            Map<String, String> _params = tokenManager.imsTokenAction.seedRequestParams(userId, pin);
            // A null map means the parameters could not be built, so the action's last result is
            // reported and no request goes out.
            if (_params == null) {
                listener.handleResult(tokenManager.imsTokenAction.getResult());
                return;
            }
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/otp/updateOptKey.do"), _params, new UpdateSeedCallback(UpdateSeedListener.this));
        } else {
            listener.handleResult(result);
        }
    }
}
