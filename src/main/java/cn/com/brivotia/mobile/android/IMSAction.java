/*
 * Turns server JSON replies into Result objects and keeps the configuration they carry in the
 * app's default SharedPreferences, from where the getters read it back. parseResult is the common
 * first step, and parseResultSafely and saveConfig build on it. saveConfig decodes each Base64
 * field and writes it under a fixed preference key. The is/get accessors read those keys with a
 * default of 0 or null, so every flag reads false until a saveConfig call succeeds. initSdk and
 * initLogger set static fields in IMSSdk (mContext, mLogger), and parseResult and getDeviceInfo
 * rely on them having been set.
 */
package cn.com.brivotia.mobile.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import cn.com.brivotia.mobile.android.logging.JsonLogFormatter;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSAction {

	/**
	 * The instance context used for preferences and logging; getDeviceInfo uses IMSSdk.mContext
	 * instead.
	 */
	public Context context;

	private Result result;

	/**
	 * Per-instance store behind getValue and putValue; each action has its own map.
	 */
	private Map<String, Object> values;

	public IMSAction(Context context) {
		this.context = context;
		this.values = new HashMap<>();
	}

	/**
	 * 解析返回的JSONObject
	 */
	public Result parseResult(JSONObject object) throws JSONException {
		// A null or empty object goes to the else branch, which returns IE1048 with the object's
		// text ("null" for null) as its description.
		if (object != null && object.length() > 0) {
			// getString throws JSONException when "resultcode" is missing; the callers below catch
			// it.
			Result result = new Result(object.getString("resultcode"));
			// Any code other than "000000" is logged at SEVERE with the whole object and takes
			// "resultmsg" as its description when present. The Result is returned either way, so
			// callers must check the code themselves.
			if (!TextUtils.equals("000000", result.getResultID())) {
				if (object.has("resultmsg")) {
					result.setResultDesc(object.getString("resultmsg"));
				}
				IMSSdk.mLogger.log(Level.SEVERE, "错误的响应码", object);
			}
			return result;
		} else {
			IMSSdk.mLogger.log(Level.SEVERE, "错误的响应数据", object);
			return new Result("IE1048", String.valueOf(object));
		}
	}

	/**
	 * Works like parseResult, but a JSONException, such as a missing "resultcode", becomes an
	 * IE1008 Result carrying the JSON text instead of being thrown.
	 */
	public Result parseResultSafely(JSONObject json) {
		try {
			return parseResult(json);
		} catch (JSONException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE, "操作失败:JSON异常", e);
			return new Result("IE1008", json.toString());
		}
	}

	/**
	 * A Result with a code other than "000000" is returned unchanged and nothing is stored. Every
	 * field is parsed before anything is written, so one field that fails to decode or parse
	 * leaves the stored configuration untouched and returns IE1008 through the catch.
	 */
	public Result saveConfig(JSONObject json) {
		try {
			Result result = parseResult(json);
			if (!TextUtils.equals("000000", result.getResultID())) {
				return result;
			}
			// every config value arrives Base64 encoded
			int pdfAvailable = Integer.parseInt(decodeBase64(json.optString("A01")));
			// optString gives "" for a missing key, which decodes to "" and makes Integer.parseInt
			// throw NumberFormatException. That is an IllegalArgumentException, so one absent
			// numeric field fails the whole call.
			int certAvailable = Integer.parseInt(decodeBase64(json.optString("A02")));
			int signAvailable = Integer.parseInt(decodeBase64(json.optString("A03")));
			int otpAvailable = Integer.parseInt(decodeBase64(json.optString("A04")));
			String certAlgorithm = decodeBase64(json.optString("A05"));
			String keyLenText = decodeBase64(json.optString("A06"));
			// A06 is the only numeric field allowed to be empty; an empty value is stored as key
			// length 0.
			int keyLen = TextUtils.isEmpty(keyLenText) ? 0 : Integer.parseInt(keyLenText);
			int forceUpdate = Integer.parseInt(decodeBase64(json.optString("A07")));
			int expireTime = Integer.parseInt(decodeBase64(json.optString("A08")));
			int qrExpireTime = Integer.parseInt(decodeBase64(json.optString("A10")));
			int codeLen = Integer.parseInt(decodeBase64(json.optString("A09")));
			int apiCheckType = Integer.parseInt(decodeBase64(json.optString("A14")));
			int osMaxNum = Integer.parseInt(decodeBase64(json.optString("A15")));
			int collaborative = Integer.parseInt(decodeBase64(json.optString("A11")));
			int netSealSize = Integer.parseInt(decodeBase64(json.optString("A17")));
			long pdfSize = Long.parseLong(decodeBase64(json.optString("A16")));
			int isPairCert = Integer.parseInt(decodeBase64(json.optString("A18")));
			int collaborativeMode = Integer.parseInt(decodeBase64(json.optString("A12")));
			int pdfSignMod = Integer.parseInt(decodeBase64(json.optString("A13")));
			int clientRegisterEnabled = Integer.parseInt(decodeBase64(json.optString("A19")));
			int genP10ByServer = Integer.parseInt(decodeBase64(json.optString("A20")));
			int qrCertFirst = Integer.parseInt(decodeBase64(json.optString("A21")));
			// The key is stored as the decoded text, which encryptWithSm2 Base64-decodes a second
			// time to get key bytes.
			String sm2PubKey = decodeBase64(json.optString("A23"));
			SharedPreferences sp = getDefaultPreferences();
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt("IS_COLLABORATIVE", collaborative);
			ed.putInt("NETSEAL_IMAGE_SIZE", netSealSize);
			ed.putLong("FILE_UPLOAD_PDF_SIZE", pdfSize);
			ed.putInt("OS_MAX_PC_NUM", osMaxNum);
			ed.putInt("API_CHECK_TYPE", apiCheckType);
			ed.putInt("QR_CODE_EXPIRE_MILLSECONDS", qrExpireTime);
			ed.putInt("SIGN_CODE_EXPIRE_MILLSECONDS", expireTime);
			ed.putInt("SIGN_CODE_LENGTH", codeLen);
			ed.putInt("APP_FORCE_UPDATE", forceUpdate);
			ed.putInt("CERT_KEY_LENGTN", keyLen);
			ed.putString("CERT_ALGORITHM", certAlgorithm);
			ed.putInt("OTP_AVAILABLE", otpAvailable);
			ed.putInt("DIGITAL_SIGN_AVAILABLE", signAvailable);
			ed.putInt("DIGITAL_CERT_AVAILABLE", certAvailable);
			ed.putInt("PDF_AVAILABLE", pdfAvailable);
			ed.putInt("IS_PAIRED_CERT", isPairCert);
			ed.putInt("COLLABORATIVE_MODE", collaborativeMode);
			ed.putInt("PDF_SIGN_MODE", pdfSignMod);
			ed.putInt("CLIENT_REGISTER_ENABLE", clientRegisterEnabled);
			ed.putInt("GEN_P10_BY_SERVER", genP10ByServer);
			ed.putInt("QR_CERT_FIRST", qrCertFirst);
			ed.putString("SM2_PUB_KEY", sm2PubKey);
			// apply stores all keys in one edit and writes to disk in the background; the getters
			// see the new values at once.
			ed.apply();
			// Builds a new Result from the raw code instead of reusing result; at this point that
			// code is "000000".
			return new Result(json.getString("resultcode"));
		} catch (JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE, "在线初始化失败:JSON异常", e);
			return new Result("IE1008", json.toString());
		}
	}

	/**
	 * Sets the static context that getDeviceInfo and IMSAppAction read, then starts native
	 * initialisation with it.
	 */
	public void initSdk() {
		IMSSdk.mContext = context;
		IMSSdk.initializationNative(IMSSdk.mContext);
	}

	/**
	 * Each boolean getter treats only a stored 1 as true; any other value, or no stored value,
	 * reads as false.
	 */
	public boolean isPdfAvailable() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("PDF_AVAILABLE", 0);
	}

	public boolean isDigitalCertAvailable() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("DIGITAL_CERT_AVAILABLE", 0);
	}

	public boolean isDigitalSignAvailable() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("DIGITAL_SIGN_AVAILABLE", 0);
	}

	public boolean isOtpAvailable() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("OTP_AVAILABLE", 0);
	}

	public boolean isAppForceUpdate() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("APP_FORCE_UPDATE", 0);
	}

	public String getCertAlgorithm() {
		SharedPreferences sp = getDefaultPreferences();
		return sp.getString("CERT_ALGORITHM", null);
	}

	/**
	 * The key string must match the one saveConfig writes exactly, or this returns the default 0.
	 */
	public int getCertKeyLength() {
		SharedPreferences sp = getDefaultPreferences();
		return sp.getInt("CERT_KEY_LENGTN", 0);
	}

	public boolean isPairedCert() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("IS_PAIRED_CERT", 0);
	}

	public boolean isCollaborative() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("IS_COLLABORATIVE", 0);
	}

	/**
	 * Returns 0 until saveConfig has stored a value.
	 */
	public int getSignCodeExpireMillis() {
		SharedPreferences sp = getDefaultPreferences();
		return sp.getInt("SIGN_CODE_EXPIRE_MILLSECONDS", 0);
	}

	public int getQrCodeExpireMillis() {
		SharedPreferences sp = getDefaultPreferences();
		return sp.getInt("QR_CODE_EXPIRE_MILLSECONDS", 0);
	}

	public boolean isCollaborativeMode() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("COLLABORATIVE_MODE", 0);
	}

	public boolean isGenP10ByServer() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("GEN_P10_BY_SERVER", 0);
	}

	public boolean isPdfSignMode() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("PDF_SIGN_MODE", 0);
	}

	public boolean isClientRegisterEnabled() {
		SharedPreferences sp = getDefaultPreferences();
		return 1 == sp.getInt("CLIENT_REGISTER_ENABLE", 0);
	}

	public int getApiCheckType() {
		SharedPreferences sp = getDefaultPreferences();
		return sp.getInt("API_CHECK_TYPE", 0);
	}

	public int getQrCertFirst() {
		SharedPreferences sp = getDefaultPreferences();
		return sp.getInt("QR_CERT_FIRST", 0);
	}

	public int getNetsealImageSize() {
		SharedPreferences sp = getDefaultPreferences();
		return sp.getInt("NETSEAL_IMAGE_SIZE", 0);
	}

	/**
	 * Returns null for empty input, for a missing stored key, or when decoding yields no bytes.
	 * Otherwise it passes the plaintext bytes, in the platform default charset, and the raw key
	 * bytes to SM2.encodeBase64.
	 */
	public String encryptWithSm2(String s) {
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		SM2 sm2 = new SM2();
		SharedPreferences sp = getDefaultPreferences();
		String sm2Key = sp.getString("SM2_PUB_KEY", null);
		if (TextUtils.isEmpty(sm2Key)) {
			return null;
		}
		// Malformed stored text makes Base64.decode throw IllegalArgumentException out of this
		// method.
		byte[] bytes = Base64.decode(sm2Key, Base64.NO_WRAP);
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		return sm2.encodeBase64(bytes, s.getBytes(), false);
	}

	/**
	 * Decodes with NO_WRAP and builds the string in the default charset. Malformed Base64 throws
	 * IllegalArgumentException, which saveConfig catches.
	 */
	private String decodeBase64(String str) {
		return new String(Base64.decode(str, Base64.NO_WRAP));
	}

	/**
	 * Gets the logger named IMSSDK_LOG, creating it if needed, and attaches a JSON-formatted file
	 * handler that appends to IMSSDK_LOG.txt.
	 */
	public void initLogger() {
		try {
			IMSSdk.mLogger = Logger.getLogger("IMSSDK_LOG");
			File dir = null;
			// From API 29 on, the app-specific external Downloads directory is used. On API 23 to
			// 28, the public Downloads directory is used only if WRITE_EXTERNAL_STORAGE is
			// granted, and internal files otherwise.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int writePermission =context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (writePermission != PackageManager.PERMISSION_GRANTED) {
					dir = context.getFilesDir();
				} else {
					dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				}
			} else {
				dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			}
			File log = new File(dir, "IMSSDK_LOG.txt");
			// The true argument opens the file in append mode, so records from earlier runs are
			// kept.
			FileHandler handler = new FileHandler(log.getPath(), true);
			handler.setFormatter(new JsonLogFormatter());
			IMSSdk.mLogger.addHandler(handler);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads IMSSdk.mContext, not this instance's context, so initSdk must have run first.
	 */
	public Map<String, String> getDeviceInfo() {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
		params.put("deviceName", android.os.Build.DEVICE);
		params.put("deviceVersion", "Android " + android.os.Build.VERSION.RELEASE);
		params.put("deviceType", android.os.Build.MODEL);

		return params;
	}

	public SharedPreferences getDefaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferences getNamedPreferences(String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller uses
	 * the value.
	 */
	public <T> T getValue(String key) {
		return (T) values.get(key);
	}

	public <T> void putValue(String key, T value) {
		values.put(key, value);
	}

	/**
	 * Only setResult changes this field; the constructor leaves it null.
	 */
	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

}
