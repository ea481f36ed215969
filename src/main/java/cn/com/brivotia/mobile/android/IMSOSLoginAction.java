/*
 * Builds request parameter maps for the login-side server calls (binding a PC, fetching logs, the
 * PC list and a push id, and registering the device) and parses the matching JSON replies into
 * Result objects. Each build method checks its required arguments first. On bad input it logs,
 * stores an IE1013 result with setResult and returns null, so a caller must test for null and then
 * read the stored result. The parse methods first run parseResult and pass any result id other
 * than "000000" back unchanged. They turn a JSONException into IE1008 carrying the raw reply.
 * registerUser writes per-user and shared preferences, and the seed alias it writes is the same
 * one buildDeviceRegisterParams reads a public key from.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMSOSLoginAction extends IMSAction {
    public IMSOSLoginAction(Context mContext) {
        super(mContext);
    }

    /**
     * Saves a registration reply whose id is "000000": profile values go into the user's named
     * preferences, the collaborative seed is stored when isCollaborative() holds, and the user
     * joins the shared REGISTED_USERS set; the Result returned carries only the reply's
     * resultcode.
     */
    public Result registerUser(String mUserName, JSONObject mJSONObject) {
        try {
            Result mResult = parseResult(mJSONObject);
            if (!TextUtils.equals("000000", mResult.getResultID())) return mResult;

            SharedPreferences.Editor mEditor = getNamedPreferences(mUserName).edit();
            mEditor.putString("userName", mUserName);
            // optString gives an empty string instead of throwing when mobile or realname is
            // absent, so only a missing seed or resultcode can end in IE1008.
            mEditor.putString("mobileNo", mJSONObject.optString("mobile"));
            mEditor.putString("realName", mJSONObject.optString("realname"));
            // apply() writes in the background, and these values stay saved even if the seed step
            // below throws.
            mEditor.apply();

            if (isCollaborative()) {
                // getString throws when seed is absent; the catch then returns IE1008 although the
                // profile was already written.
                String seed = mJSONObject.getString("seed");
                new InfosecOTP().writeSeed(mUserName.concat("_").concat("COLLABORATIVE_OTP_SEED"), seed, mUserName);
            }
            SharedPreferences sp = getDefaultPreferences();
            Set<String> registedUserSet = sp.getStringSet("REGISTED_USERS", null);
            // A copy is edited because the set returned by getStringSet must not be changed in
            // place, and storing the same instance again would not count as a change. Example:
            // stored {alice} plus bob gives {alice, bob}; registering alice again leaves the set
            // as it was.
            HashSet<String> newSet = new HashSet<>();
            if (registedUserSet != null && registedUserSet.size() > 0) {
                newSet.addAll(registedUserSet);
            }
            newSet.add(mUserName);
            sp.edit().putStringSet("REGISTED_USERS", newSet).apply();

            return new Result(mJSONObject.getString("resultcode"));
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            return new Result("IE1008", mJSONObject.toString());
        }
    }

    /**
     * 组织获取Log参数
     *
     * @param mUserName - String,用户名
     * @param mPCIMEI   - String,PC端IMEI
     * @return Map<String, String>
     */
    public Map<String, String> buildLogRequest(String mUserName, String mPCIMEI) {
        if (TextUtils.isEmpty(mUserName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取Log失败:参数不合法", new String[]{mUserName});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> param = new HashMap<>();
        param.put("username", mUserName);
        param.put("pcimei", mPCIMEI);
        // The device id is taken from the static IMSSdk.mContext, not the context given to this
        // action; the PC IMEI is not checked and may be empty or null.
        param.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
        return param;
    }

    /**
     * 组织绑定PC端参数
     *
     * @param mUserName - String,用户名
     * @param mPCName   - String,PC端名称
     * @param mPCIMEI   - String,PC端IMEI
     * @param mBindCode - String,PC端绑定码
     * @return Map<String, String> - 请求参数键值对
     */
    public Map<String, String> buildBindPcParams(String mUserName, String mPCName, String mPCIMEI, String mBindCode) {
        if (TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(mPCName) || TextUtils.isEmpty(mPCIMEI) || TextUtils.isEmpty(mBindCode)) {
            IMSSdk.mLogger.log(Level.SEVERE, "绑定PC失败:参数不合法", new String[]{mUserName, mPCName, mPCIMEI, mBindCode});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", mUserName);
        params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
        params.put("pcname", mPCName);
        params.put("pcimei", mPCIMEI);
        params.put("bindcode", mBindCode);
        // Device name, "Android " plus the release string (for example "Android 13") and model
        // describe this phone; buildDeviceRegisterParams sends the same three keys.
        params.put("devicename", Build.DEVICE);
        params.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        params.put("devicetype", Build.MODEL);
        return params;
    }

    public Map<String, String> buildPushIdParams(String mUserName, String mAppId) {
        if (TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(mAppId)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:参数不合法", new String[]{mUserName, mAppId});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", mUserName);
        // The app id argument travels under the pushid key.
        params.put("pushid", mAppId);
        params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
        return params;
    }

    public Map<String, String> buildDeviceRegisterParams(String mUserName, String mImei, String mVal, String mPushId) {
        if (TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(mImei) || TextUtils.isEmpty(mVal) || TextUtils.isEmpty(mPushId)) {
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:参数不合法", new String[]{mUserName, mImei, mVal, mPushId});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> param = new HashMap<>();
        param.put("username", mUserName);
        // The current device id goes out as imei next to the caller's value as oldimei.
        param.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
        param.put("oldimei", mImei);
        param.put("val", mVal);
        param.put("pushid", mPushId);
        if (isCollaborative()) {
            // The alias, user name plus "_COLLABORATIVE_OTP_SEED", is the one registerUser stores
            // the seed under.
            param.put("sm2pubkey", new InfosecOTP().getPubKey(mUserName.concat("_").concat("COLLABORATIVE_OTP_SEED")));
        }
        param.put("devicename", Build.DEVICE);
        param.put("deviceversion", "Android " + Build.VERSION.RELEASE);
        param.put("devicetype", Build.MODEL);
        return param;
    }

    public Result parseDeviceResult(JSONObject mJSONObject) {
        return parseResultSafely(mJSONObject);
    }

    public Result parseLogList(JSONObject mJSONObject) {
        try {
            Result mResult = parseResult(mJSONObject);
            if (!TextUtils.equals("000000", mResult.getResultID())) return mResult;
            // getJSONArray throws when logList is missing or not an array, which gives IE1008; on
            // success the array is serialized back to JSON text as the result's second value.
            JSONArray mJSONArray = mJSONObject.getJSONArray("logList");

            return new Result(mJSONObject.getString("resultcode"), mJSONArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:JSON异常", e);
            return new Result("IE1008", mJSONObject.toString());
        }
    }

    public Map<String, String> buildPcListParams(String mUserName) {
        if (TextUtils.isEmpty(mUserName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:参数不合法", new String[]{mUserName});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> param = new HashMap<>();
        param.put("username", mUserName);
        param.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
        return param;
    }

    public Result parsePcList(JSONObject mJSONObject) {
        try {
            Result mResult = parseResult(mJSONObject);
            if (!TextUtils.equals("000000", mResult.getResultID())) return mResult;
            // Same pattern as parseLogList, reading the pcList array instead.
            JSONArray mJSONArray = mJSONObject.getJSONArray("pcList");

            return new Result(mJSONObject.getString("resultcode"), mJSONArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取PCList失败:JSON异常", e);
            return new Result("IE1008", mJSONObject.toString());
        }
    }

    public Result parsePushId(JSONObject mJSONObject) {
        try {
            Result mResult = parseResult(mJSONObject);
            if (!TextUtils.equals("000000", mResult.getResultID())) return mResult;
            // The reply key is pushId in camel case, unlike the pushid key sent by
            // buildPushIdParams.
            String pushId = mJSONObject.getString("pushId");
            return new Result(mJSONObject.getString("resultcode"), pushId);
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取pushID失败:JSON异常", e);
            return new Result("IE1008", mJSONObject.toString());
        }
    }
}
