/*
 * Network callback for the seed-update request posted by UpdateSeedListener. It reads the manager,
 * user, PIN and caller's listener from that listener object. A reply goes to applySeed, as in
 * requestSeed, and a transport failure gives IE1030, the same code requestSeed uses.
 */
package cn.com.brivotia.mobile.android.managers;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.logging.Level;

import org.json.JSONObject;

public class UpdateSeedCallback implements NetworkInterface.NetworkCallback<JSONObject> {

    public final UpdateSeedListener updateSeedListener;

    public UpdateSeedCallback(UpdateSeedListener updateSeedListener) {
        this.updateSeedListener = updateSeedListener;
    }

    @Override
    public void onSucceed(JSONObject data) {
        updateSeedListener.listener.handleResult(updateSeedListener.tokenManager.imsTokenAction.applySeed(updateSeedListener.userId, updateSeedListener.pin, data));
    }

    @Override
    public void onFailed(String errCode) {
        Result _result = new Result("IE1030", errCode);
        updateSeedListener.listener.handleResult(_result);
        IMSSdk.mLogger.log(Level.SEVERE, "更新种子失败:".concat(errCode));
    }
}
