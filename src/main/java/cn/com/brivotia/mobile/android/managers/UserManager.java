/*
 * Exposes per-user data held in IMSUserAction, plus the server-side user operations built on it.
 * Read-only queries delegate straight to the action. Each online operation follows three steps:
 * build a parameter map locally, stop with the action's last result if the map is null, otherwise
 * POST it under "/" + IMSSdk.APP_NAME and let the action turn the JSON reply into a Result. A
 * transport failure becomes a fixed error code with the network code as description, and is logged
 * after the listener runs. TokenManager uses isLocked and lockUser after a zero PIN verdict.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSUserAction;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class UserManager {
    /**
     * Each UserManager builds its own action from the constructor's context; TokenManager creates
     * a new UserManager for every zero-verdict lock check.
     */
    private IMSUserAction imsUserAction;

    public UserManager(Context context) {
        imsUserAction = new IMSUserAction(context);
    }

    /**
     * 删除用户
     */
    public boolean deleteUser(String userId) {
        return imsUserAction.removeUser(userId);
    }

    /**
     * 获取Email
     */
    public String getEmail(String userId) {
        return imsUserAction.getEmail(userId);
    }

    /**
     * 获取手机号
     */
    public String getMobileNo(String userId) {
        return imsUserAction.getMobileNo(userId);
    }

    /**
     * 获取真实姓名
     */
    public String getRealName(String userId) {
        return imsUserAction.getRealName(userId);
    }

    /**
     * 获取配置码
     */
    public String getSignCode(String userId) {
        // Offline overload; the four-argument getSignCode asks the server through refreshCode.do
        // instead.
        return imsUserAction.getSignCode(userId);
    }

    /**
     * 在线获取配置码
     */
    public void getSignCode(String userId, String userPIN, int signCodeLifeTime, final Result.ResultListener listener) {
        // signCodeLifeTime goes only into the parameter map.
        Map<String, String> _params = imsUserAction.buildSignCodeParams(userId, userPIN, signCodeLifeTime);
        if (_params == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/refreshCode.do"), _params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                listener.handleResult(imsUserAction.parseSignCodeResult(data));
            }

            @Override
            public void onFailed(String errCode) {
                // Shares IE1007 with newUser, so the code alone does not tell the two failures
                // apart; the network code is kept as the description.
                Result _result = new Result("IE1007", errCode);
                listener.handleResult(_result);
                IMSSdk.mLogger.log(Level.SEVERE, "获取签约码失败:".concat(errCode));
            }
        });
    }

    /**
     * 获取已经签约的用户
     */
    public List<String> getSignedUsers() {
        return imsUserAction.getRegisteredUsers();
    }

    /**
     * 获取状态 在线
     */
    public void getStatusOnLine(final String userId, final Result.ResultListener listener) {
        // Same endpoint as TokenManager.getStatusOnLine, but keyed by userId and parsed by
        // parseStatusResult; a transport failure gives IE1049 instead of IE1029.
        Map<String, String> _params = imsUserAction.buildStatusParams(userId);
        if (_params == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getUserState.do"), _params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                listener.handleResult(imsUserAction.parseStatusResult(data));
            }

            @Override
            public void onFailed(String errCode) {
                Result _result = new Result("IE1049", errCode);
                listener.handleResult(_result);
                IMSSdk.mLogger.log(Level.SEVERE, "用户状态获取失败:".concat(errCode));
            }
        });
    }

    /**
     * 是否配置了证书
     */
    public boolean isCertUser(String userId) {
        return imsUserAction.isCertEnabled(userId);
    }

    /**
     * 是否被锁定
     */
    public boolean isLocked(String userId) {
        // Answered locally with no network call; TokenManager.verifyPIN uses it to skip a second
        // lock request for a user already locked.
        return imsUserAction.isUserLocked(userId);
    }

    /**
     * 是否是令牌用户
     */
    public boolean isTokenUser(String userId) {
        return imsUserAction.isTokenEnabled(userId);
    }

    /**
     * 锁定用户
     */
    public void lockUser(String userId, final Result.ResultListener listener) {
        // Called by TokenManager.doLockUser, which turns a "000000" result from this listener into
        // IE1045.
        Map<String, String> _params = imsUserAction.buildLockParams(userId);
        if (_params == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/lockUser.action"), _params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                // lockUser receives userId together with the reply, and its Result goes straight
                // back to the caller.
                listener.handleResult(imsUserAction.lockUser(userId, data));
            }

            @Override
            public void onFailed(String errCode) {
                // TokenManager.doLockUser's failure branch forwards this IE1027 unchanged.
                Result _result = new Result("IE1027", errCode);
                listener.handleResult(_result);
                IMSSdk.mLogger.log(Level.SEVERE, "用户锁定失败:".concat(errCode));
            }
        });
    }

    /**
     * 新建用户
     */
    public void newUser(String userId, String userName, String phoneNo, String email, int codeLifeTime, int usage, final Result.ResultListener listener) {
        // codeLifeTime and usage go only into the parameter map.
        Map<String, String> _params = imsUserAction.buildAddUserParams(userId, userName, phoneNo, email, codeLifeTime, usage);
        if (_params == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/newUser.do"), _params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                listener.handleResult(imsUserAction.parseAddUserResult(data));
            }

            @Override
            public void onFailed(String errCode) {
                Result _result = new Result("IE1007", errCode);
                listener.handleResult(_result);
                IMSSdk.mLogger.log(Level.SEVERE, "用户添加失败:".concat(errCode));
            }
        });
    }

    /**
     * 用户签约
     */
    public void signUp(String userId, String userPIN, final Result.ResultListener listener) {
        // Sign-up posts to getUserInfo.do and hands the reply to saveSignResult; the PIN goes only
        // into the parameters.
        Map<String, String> _params = imsUserAction.buildSignParams(userId, userPIN);
        if (_params == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getUserInfo.do"), _params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                listener.handleResult(imsUserAction.saveSignResult(data));
            }

            @Override
            public void onFailed(String errCode) {
                Result _result = new Result("IE1026", errCode);
                listener.handleResult(_result);
                IMSSdk.mLogger.log(Level.SEVERE, "用户签约失败:".concat(errCode));
            }
        });
    }

    /**
     * 解锁用户
     */
    public void unLockUser(String userId, String userPIN, final Result.ResultListener listener) {
        // The PIN goes inside the parameters, and the reply goes with userId to unlockUser. A
        // transport failure uses IE1049, the same code as the status and email calls.
        Map<String, String> _params = imsUserAction.buildUnlockParams(userId, userPIN);
        if (_params == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/unlockUser.action"), _params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                listener.handleResult(imsUserAction.unlockUser(userId, data));
            }

            @Override
            public void onFailed(String errCode) {
                Result _result = new Result("IE1049", errCode);
                listener.handleResult(_result);
                IMSSdk.mLogger.log(Level.SEVERE, "用户解锁失败:".concat(errCode));
            }
        });
    }

    /**
     * 修改邮箱
     */
    public void updateUserEmail(final String userId, String userPIN, String email, final Result.ResultListener listener) {
        // Only the email changes here; the reply goes with userId to saveStatus, and a transport
        // failure gives IE1049.
        Map<String, String> _params = imsUserAction.buildEmailUpdateParams(userId, userPIN, email);
        if (_params == null) {
            listener.handleResult(imsUserAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/updateUser.do"), _params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                listener.handleResult(imsUserAction.saveStatus(userId, data));
            }

            @Override
            public void onFailed(String errCode) {
                Result _result = new Result("IE1049", errCode);
                listener.handleResult(_result);
                IMSSdk.mLogger.log(Level.SEVERE, "用户信息更新失败:".concat(errCode));
            }
        });
    }
}
