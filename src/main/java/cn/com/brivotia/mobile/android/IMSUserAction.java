/*
 * Builds the request parameter maps for the user-management calls (signing, fetching a sign code,
 * updating email, adding, locking, unlocking and querying a user) and turns the server's JSON
 * replies into Result objects. Each user's profile lives in a preferences file fetched by user
 * name, and the registered names are kept as a string set under REGISTED_USERS in the default
 * preferences. Some builders stash values with putValue that the matching handler reads back with
 * getValue. Here USER_NAME and TATTED_CODE are stored only by buildSignParams for saveSignResult,
 * and email only by buildEmailUpdateParams for saveStatus, so each builder must run before its
 * handler. Builders that reject their input record IE1013 through setResult and return null.
 * Handlers return parseResult's outcome untouched unless its ID is "000000", and turn a
 * JSONException into IE1008 carrying the raw JSON text.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息操作
 */
public class IMSUserAction extends IMSAction {
	public IMSUserAction(Context context) {
		super(context);
	}
	
	/**
	 * 签约结果处理
	 * 
	 * @param json 签约结果数据
	 * @return 成功则返回{@link Result#getResultID()}返回"000000",否则返回错误码
	 */
	public Result saveSignResult(JSONObject json) {
		try {
			Result result = parseResult(json);
			// Any non-success outcome from parseResult goes back to the caller before anything is
			// written locally.
			if(!"000000".equals(result.getResultID())) return result;
			// User name and sign code come from the values buildSignParams stashed, not from the
			// response.
			String userName = getValue("USER_NAME");
			String signCode = getValue("TATTED_CODE");
			SharedPreferences.Editor editor = getNamedPreferences(userName).edit();
			editor.putString("userName", userName);
			editor.putString("signCode", signCode);
			// optString yields "" and optInt yields 0 for absent keys, so missing fields are
			// stored as empty or 0, and the 0 flags later read as disabled.
			editor.putString("mobileNo", json.optString("mobile"));
			editor.putString("realName", json.optString("realname"));
			editor.putString("email", json.optString("email"));
			editor.putInt("isCertEnable", json.optInt("iscert"));
			editor.putInt("isTokenEnable", json.optInt("istoken"));
			editor.putInt("keyLength", json.optInt("keylength"));
			editor.putString("algorithm", json.optString("algorithm"));
			editor.apply();
			// The seed is stored only in collaborative mode and only when the reply carries one.
			// Its alias is the user name plus "_COLLABORATIVE_OTP_SEED", for example
			// "alice_COLLABORATIVE_OTP_SEED", the same alias buildSignParams and the signing
			// callback use.
			if(isCollaborative() && json.has("seed")) {
				String seed = json.getString("seed");
				InfosecOTP otp = new InfosecOTP();
				otp.writeSeed(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"), seed, userName);
			}
			// 本地注册用户名保存
			SharedPreferences preferences = getDefaultPreferences();
			// The set returned by getStringSet must not be modified in place, so its contents are
			// copied into a fresh set before writing it back.
			Set<String> savedNames = preferences.getStringSet("REGISTED_USERS", null);
			Set<String> userNames = new HashSet<>();
			if(savedNames != null && savedNames.size() > 0) {
				userNames.addAll(savedNames);
			}
			// Re-signing an already registered name leaves the set unchanged, because adding a
			// duplicate to a set has no effect.
			userNames.add(userName);
			preferences.edit().putStringSet("REGISTED_USERS", userNames).apply();
			// A missing resultcode throws JSONException here, which turns the outcome into IE1008
			// even though the profile has already been saved.
			return new Result(json.getString("resultcode"));
		} catch (JSONException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE,"签约失败:JSON异常", e);
			// The raw response text becomes the description, so the caller can inspect what failed
			// to parse.
			return new Result("IE1008", json.toString());
		}
	}

	/**
	 * 根据指定用户查找邮箱地址
	 * @param userName
	 * @return 返回该用户绑定的邮箱地址
	 */
	public String getEmail(final String userName) {
		return getNamedPreferences(userName).getString("email", null);
	}

	/**
	 * 根据指定用户名查找真实姓名
	 * @param userName
	 * @return 返回用户真实姓名
	 */
	public String getRealName(final String userName) {
		return getNamedPreferences(userName).getString("realName", null);
	}

	/**
	 * 根据指定用户名查找手机号码
	 * @param userName
	 * @return 返回该用户绑定的手机号码
	 */
	public String getMobileNo(final String userName) {
		return getNamedPreferences(userName).getString("mobileNo", null);
	}

	/**
	 * 根据指定用户名查找签约码
	 * @param userName
	 * @return 返回用户签约码
	 */
	public String getSignCode(final String userName) {
		return getNamedPreferences(userName).getString("signCode", null);
	}

	/**
	 * 根据指定用户名查找认证状态
	 * @param userName 用户名
	 * @return 返回该用户是否已激活证书认证
	 */
	public boolean isCertEnabled(final String userName) {
		// Only a stored value of exactly 1 counts as enabled; an absent key defaults to 0 and
		// gives false.
		return 1==getNamedPreferences(userName).getInt("isCertEnable", 0);
	}

	/**
	 * 删除指定的用户
	 * @param userName 用户名
	 * @return 返回是否删除成功,<br/>false -该用户未签约
	 */
	public boolean removeUser(final String userName) {
		// An empty name returns false before any preferences are touched.
		if(TextUtils.isEmpty(userName)) return false;
		// The per-user file is cleared before the registration check, so a name missing from
		// REGISTED_USERS is still wiped even though the method returns false.
		getNamedPreferences(userName).edit().clear().apply();

		SharedPreferences preferences = getDefaultPreferences();
		Set<String> savedNames = preferences.getStringSet("REGISTED_USERS", null);
		if(savedNames == null) savedNames = new HashSet<>();
		if(!savedNames.contains(userName)) return false;
		// The update goes into a copy because the set returned from preferences must not be
		// modified directly.
		Set<String> userNames = new HashSet<>(savedNames);
		userNames.remove(userName);
		preferences.edit().putStringSet("REGISTED_USERS", userNames).apply();

		// Certificate data and the token seed are cleared only after the name was found and
		// removed from the registered set.
		new IMSCertAction(context).clearCertData(userName);
		new IMSTokenAction(context).clearSeed(userName);
		return true;
	}

	/**
	 * 根据指定用户的动态口令开启状态
	 * @param userName
	 * @return 返回用户令牌认证状态
	 */
	public boolean isTokenEnabled(final String userName) {
		return 1==getNamedPreferences(userName).getInt("isTokenEnable", 0);
	}

	/**
	 * 获取所有已注册的用户名
	 * @return 已注册的所有用户的用户名
	 */
	public List<String> getRegisteredUsers() {
		// Always returns a new list, empty when nothing is registered. The order follows set
		// iteration and is not meaningful.
		List<String> registedUsers = new ArrayList<>();
		SharedPreferences preferences = getDefaultPreferences();
		Set<String> savedNames = preferences.getStringSet("REGISTED_USERS", null);
		if(savedNames != null && savedNames.size() > 0) {
			registedUsers.addAll(savedNames);
		}
		return registedUsers;
	}

	/**
	 * 获取用户锁定状态
	 * @param userName 用户名
	 * @return 用户锁定状态，锁定时返回true，否则返回false
	 */
	public boolean isUserLocked(final String userName) {
		// The flag is written only by lockUser and unlockUser; a user never locked reads as false.
		return getNamedPreferences(userName).getBoolean("USER_LOCKED", false);
	}

	/**
	 * 解析邮箱更新结果
	 * @param json 服务器返回的数据
	 * @return 邮箱更新结果
	 */
	public Result saveStatus(final String userName, JSONObject json) {
		try {
			Result result = parseResult(json);
			if(!"000000".equals(result.getResultID())) return result;
			SharedPreferences.Editor editor = getNamedPreferences(userName).edit();
			// The email saved is the address buildEmailUpdateParams stashed, not a value taken
			// from the response.
			editor.putString("email", getValue("email"));
			editor.apply();
			Result ret = new Result(json.getString("resultcode"));
			// Removing resultcode mutates the caller's JSON object, so the description holds only
			// the remaining fields. For example, {"resultcode":"000000","status":"1"} yields the
			// description {"status":"1"}.
			json.remove("resultcode");
			ret.setResultDesc(json.toString());
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE,"获取状态失败:JSON异常", e);
			return new Result("IE1008", json.toString());
		}
	}
	
	/**
	 * 解析锁定结果
	 * @param json 服务器返回的数据
	 * @return 锁定结果
	 */
	public Result lockUser(final String userName, JSONObject json) {
		try {
			Result result = parseResult(json);
			if(!"000000".equals(result.getResultID())) return result;
			SharedPreferences.Editor editor = getNamedPreferences(userName).edit();
			// The local lock flag is set only after the server reported success; a failed reply
			// leaves it as it was.
			editor.putBoolean("USER_LOCKED", true);
			editor.apply();
			return new Result(json.getString("resultcode"));
		} catch (JSONException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE,"锁定失败:JSON异常", e);
			return new Result("IE1008", json.toString());
		}
	}
	
	/**
	 * 解析解锁结果
	 * @param json 服务器返回的数据
	 * @return 解锁结果
	 */
	public Result unlockUser(final String userName, JSONObject json) {
		try {
			Result result = parseResult(json);
			if(!"000000".equals(result.getResultID())) return result;
			SharedPreferences.Editor editor = getNamedPreferences(userName).edit();
			// As with locking, the flag is cleared only on a successful reply.
			editor.putBoolean("USER_LOCKED", false);
			editor.apply();
			return new Result(json.getString("resultcode"));
		} catch (JSONException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE,"解锁失败:JSON异常", e);
			return new Result("IE1008", json.toString());
		}
	}
	
	/**
	 * 解析获取状态结果
	 * @param json 服务器返回的数据
	 * @return 状态获取结果
	 */
	public Result parseStatusResult(JSONObject json) {
		try {
			Result result = parseResult(json);
			if(!"000000".equals(result.getResultID())) return result;
			// Same shaping as saveStatus, but nothing is stored locally.
			Result ret = new Result(json.getString("resultcode"));
			json.remove("resultcode");
			ret.setResultDesc(json.toString());
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE,"获取状态失败:JSON异常", e);
			return new Result("IE1008", json.toString());
		}
	}
	
	/**
	 * 解析添加新用户结果
	 * @param json 服务器返回的数据
	 * @return 添加结果
	 */
	public Result parseAddUserResult(JSONObject json) {
		try {
			Result result = parseResult(json);
			if(!"000000".equals(result.getResultID())) return result;
			// A success reply without uid throws JSONException and is reported as IE1008.
			String uid = json.getString("uid");
			return new Result(json.getString("resultcode"), uid);
		} catch (JSONException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE,"添加新用户失败:JSON异常", e);
			return new Result("IE1008", json.toString());
		}
	}
	
	/**
	 * 解析获取签约码结果
	 * @param json 服务器返回的数据
	 * @return 签约码获取结果
	 */
	public Result parseSignCodeResult(JSONObject json) {
		try {
			Result result = parseResult(json);
			if(!"000000".equals(result.getResultID())) return result;
			// optString gives "" when code is absent, so the description is replaced only by a
			// non-empty code; otherwise parseResult's Result is returned as is.
			String code = json.optString("code");
			if(!TextUtils.isEmpty(code)) result.setResultDesc(code);
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE,"获取签约码失败:JSON异常", e);
			return new Result("IE1008", json.toString());
		}
	}
	
	/**
	 * 构建签名数据,用于向服务器发起签约请求
	 * @param userName 用户名
	 * @param tattedCode 签约码
	 * @return 返回发送到服务端的数据
	 */
	public Map<String,String> buildSignParams(final String userName, final String tattedCode){
		// Both the user name and the sign code are required; either one empty rejects the call.
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(tattedCode)) {
			IMSSdk.mLogger.log(Level.SEVERE,"签约失败:参数不合法", new String[]{userName,tattedCode});
			setResult(new Result("IE1013"));
			return null;
		}
		// 暂存用户名和签约码,供签约结果处理使用
		putValue("USER_NAME", userName);
		putValue("TATTED_CODE", tattedCode);
		Map<String,String> params = new HashMap<>();
		params.put("username", userName);
		params.put("tattedcode", tattedCode);
		// In collaborative mode the public key for the same alias is sent, the alias under which
		// saveSignResult later stores the returned seed.
		if(isCollaborative()) params.put("sm2pubkey", new InfosecOTP().getPubKey(userName.concat("_").concat("COLLABORATIVE_OTP_SEED")));
		params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
		return params;
	}
	
	/**
	 * 构建获取签约码的请求数据
	 * @param userName 用户名
	 * @param authorId 用户ID
	 * @param flag 业务类型
	 * @return 需要发送到服务端的POST所有请求参数
	 */
	public Map<String, String> buildSignCodeParams(final String userName, final String authorId, final int flag) {
		// The request is rejected only when both identifiers are empty; either one alone is
		// enough.
		if(TextUtils.isEmpty(userName) && TextUtils.isEmpty(authorId)) {
			IMSSdk.mLogger.log(Level.SEVERE,"获取签约码失败:参数不合法",new String[]{userName, authorId, String.valueOf(flag)});
			setResult(new Result("IE1013"));
			return null;
		}
		Map<String, String> params = new HashMap<>();
		// A non-empty authorId takes precedence. For example, userName "bob" with authorId ""
		// sends username, imei and flag, while authorId "42" sends uid and flag, and no username
		// or imei.
		if(TextUtils.isEmpty(authorId)) {
			params.put("username", userName);
			params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
		}else{
			params.put("uid", authorId);
		}
		params.put("flag", String.valueOf(flag));
		return params;
	}
	
	/**
	 * 构建更新邮箱数据,用于向服务器发起邮箱更新请求
	 * @param userName 用户名
	 * @param authorId 用户ID
	 * @param newEmail 新邮箱地址
	 * @return 返回发送到服务端的数据
	 */
	public Map<String,String> buildEmailUpdateParams(final String userName, final String authorId, final String newEmail) {
		if(TextUtils.isEmpty(userName) && TextUtils.isEmpty(authorId)) {
			IMSSdk.mLogger.log(Level.SEVERE,"邮箱更新失败:参数不合法", new String[]{userName, authorId});
			setResult(new Result("IE1013"));
			return null;
		}
		Map<String,String> params = new HashMap<>();
		// Same precedence as buildSignCodeParams: uid replaces username and imei when authorId is
		// present.
		if(TextUtils.isEmpty(authorId)){
			params.put("username", userName);
			params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
		}else{
			params.put("uid", authorId);
		}
		params.put("email", newEmail);
		// The new address is stashed so that saveStatus can persist it once the server confirms.
		putValue("email", newEmail);
		return params;
	}
	
	/**
	 * 构建新添加用户的请求数据
	 * @param userName 待添加的用户名
	 * @param realName 待添加的用户真实姓名
	 * @param mobileNo 待添加的用户手机号码
	 * @param email 待添加的用户邮箱地址
	 * @param flag 业务类型
	 * @param isToken 是否开启动态口令
	 * @return 需要发送到服务端的POST所有请求参数
	 */
	public Map<String,String> buildAddUserParams(final String userName,final String realName,final String mobileNo,final String email, final int flag, final int isToken) {
		// Checks run in order: name and real name first, then flag 2 requires a mobile number and
		// flag 1 requires an email; any other flag value needs neither.
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(realName)) {
			IMSSdk.mLogger.log(Level.SEVERE,"添加新用户失败:参数不合法", new String[]{userName,realName,mobileNo,email,String.valueOf(flag)});
			setResult(new Result("IE1013"));
			return null;
		}else if(2==flag && TextUtils.isEmpty(mobileNo)) {
			IMSSdk.mLogger.log(Level.SEVERE,"添加新用户失败:指定发送到手机但手机号为空", new String[]{userName,realName,mobileNo,email,String.valueOf(flag)});
			setResult(new Result("IE1013"));
			return null;
		}else if(1==flag && TextUtils.isEmpty(email)){
			IMSSdk.mLogger.log(Level.SEVERE,"添加新用户失败:指定发送到邮箱但地址为空", new String[]{userName,realName,mobileNo,email,String.valueOf(flag)});
			setResult(new Result("IE1013"));
			return null;
		}
		Map<String,String> params = new HashMap<>();
		params.put("username", userName);
		params.put("realname", realName);
		params.put("flag", String.valueOf(flag));
		params.put("istoken", String.valueOf(isToken));
		// Mobile and email are sent only when non-empty, so the server sees them absent rather
		// than blank.
		if(!TextUtils.isEmpty(mobileNo))params.put("mobile", mobileNo);
		if(!TextUtils.isEmpty(email))params.put("email", email);
		params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
		return params;
	}
	
	/**
	 * 构建锁定用户时的请求数据
	 * @param userName 待锁定的用户名
	 * @return 需要发送到服务端的POST所有请求参数
	 */
	public Map<String,String> buildLockParams(final String userName) {
		if(TextUtils.isEmpty(userName)) {
			IMSSdk.mLogger.log(Level.SEVERE,"锁定失败:参数不合法", new String[]{userName});
			setResult(new Result("IE1013"));
			return null;
		}
		Map<String,String> params = new HashMap<>();
		params.put("username", userName);
		params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
		return params;
	}
	
	/**
	 * 构建解锁用户时的请求数据
	 * @param userName 待解锁的用户名
	 * @param lockTrade 解锁数据
	 * @return 需要发送到服务端的POST所有请求参数
	 */
	public Map<String,String> buildUnlockParams(final String userName, String lockTrade) {
		// Both the user name and the unlock data are required.
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(lockTrade)) {
			IMSSdk.mLogger.log(Level.SEVERE,"解锁失败:参数不合法", new String[]{userName, lockTrade});
			setResult(new Result("IE1013"));
			return null;
		}
		Map<String,String> params = new HashMap<>();
		params.put("username", userName);
		params.put("locktrade", lockTrade);
		params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
		return params;
	}
	
	/**
	 * 构建获取锁定状态时的请求数据
	 * @param userName 用户名
	 * @return 需要发送到服务端的POST所有请求参数
	 */
	public Map<String,String> buildStatusParams(final String userName) {
		if(TextUtils.isEmpty(userName)) {
			// Unlike the other builders, the user name is logged as a single parameter rather than
			// inside an array.
			IMSSdk.mLogger.log(Level.SEVERE,"获取状态失败:参数不合法",userName);
			setResult(new Result("IE1013"));
			return null;
		}
		Map<String,String> params = new HashMap<>();
		params.put("username", userName);
		params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
		return params;
	}
}
