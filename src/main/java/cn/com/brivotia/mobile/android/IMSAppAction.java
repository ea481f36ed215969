/*
 * Adds app-version handling to IMSAction. checkAppUpdate compares the server's "version" with the
 * installed versionCode and returns a download URL when the server is newer. getAppInfoParams
 * builds the package-name and app-type parameters. Both read IMSSdk.mContext, so initSdk must have
 * run first.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSAppAction extends IMSAction {

	public IMSAppAction(Context context) {
		super(context);
	}
	
	/**
	 * 检查APP版本更新
	 */
	public Result checkAppUpdate(JSONObject json) {
		try {
			Result result = parseResult(json);
			// Any code other than "000000" from parseResult is passed back before "version" is
			// read.
			if (!TextUtils.equals("000000", result.getResultID())) {return result;}
			int serverVersion = json.getInt("version");
			PackageInfo pi = null;
			try {
				pi = IMSSdk.mContext.getPackageManager().getPackageInfo(IMSSdk.mContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// For example, server version 12 against installed 10 returns "000000" with the host
			// from IMSSdk.networkInterface joined to "appurl". A server version of 10 or lower
			// returns IE1017.
			if (serverVersion > pi.versionCode) {
				return new Result("000000", IMSSdk.networkInterface.getExactHost().concat(json.getString("appurl")));
			}
			return new Result("IE1017");
		} catch (JSONException e) {
			e.printStackTrace();
			IMSSdk.mLogger.log(Level.SEVERE, "检查APP版本失败:JSON异常", e);
			return new Result("IE1008", json.toString());
		}
	}
	
	public Map<String,String> getAppInfoParams() {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("apppack", IMSSdk.mContext.getPackageName());
		// A fixed value that does not depend on the device.
		params.put("apptype", "2");
		return params;
	}
}
