/*
 * Sends PC-binding, login-log, PC-list, push-ID and device-registration requests, using
 * IMSOSLoginAction both to build each request package and to turn each JSON response into a
 * Result. Every public method follows one pattern. It builds the package and, if the package is
 * null, answers the listener with f() and sends nothing. Otherwise it posts to a path under
 * IMSSdk.APP_NAME and answers with a matching parser, or with a fixed IE error code carrying the
 * failure detail. The methods share no state besides the action object and need no particular call
 * order.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSOSLoginAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface.NetworkCallback;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.result.Result.ResultListener;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class OSLoginManager {
	/**
	 * Builds every request map and parses every response; its no-argument f() is what the listener
	 * receives whenever a build returns null.
	 */
	private IMSOSLoginAction imsOSLoginAction;

	public OSLoginManager(Context context) {
		imsOSLoginAction = new IMSOSLoginAction(context);
	}

	/** 绑定PC机 */
	public void bind(final String userId, final String pcUuid, final String pcName, String pin, final ResultListener listener) {
		// pin is used only to build the package and is not stored by this class.
		Map<String, String> packageData = imsOSLoginAction.a(userId, pcUuid, pcName, pin);
		if (packageData == null) {
			listener.handleResult(imsOSLoginAction.f());
			return;
		}
		IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/bindPC.do"), packageData, new NetworkCallback<JSONObject>() {
			@Override
			public void onSucceed(JSONObject respData) {
				// Each endpoint has its own parser: bind uses d, getLoginLog e, getPCList the
				// one-argument f, getPushID g, and deviceRegiste a with the userId.
				listener.handleResult(imsOSLoginAction.d(respData));
			}

			@Override
			public void onFailed(String errDetail) {
				// Each endpoint has its own failure code, except that getLoginLog and
				// deviceRegiste both report IE1043.
				Result result = new Result("IE1037", errDetail);
				listener.handleResult(result);
				IMSSdk.mLogger.log(Level.SEVERE, "绑定PC失败:".concat(errDetail));
			}
		});
	}

	/** 获取Log */
	public void getLoginLog(final String userId, final String bindId, final ResultListener listener) {
		Map<String, String> packageData = imsOSLoginAction.a(userId, bindId);
		if (packageData == null) {
			listener.handleResult(imsOSLoginAction.f());
			return;
		}
		IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/mobileUserLog.do"), packageData, new NetworkCallback<JSONObject>() {
			@Override
			public void onSucceed(JSONObject respData) {
				listener.handleResult(imsOSLoginAction.e(respData));
			}

			@Override
			public void onFailed(String errDetail) {
				Result result = new Result("IE1043", errDetail);
				listener.handleResult(result);
				IMSSdk.mLogger.log(Level.SEVERE, "获取Log失败:".concat(errDetail));
			}
		});
	}

	/** 获取PCList */
	public void getPCList(final String userId, final ResultListener listener) {
		// e(userId) builds the package; e(respData), used for the log response, is a different
		// overload.
		Map<String, String> packageData = imsOSLoginAction.e(userId);
		if (packageData == null) {
			listener.handleResult(imsOSLoginAction.f());
			return;
		}
		IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/getPcList.do"), packageData, new NetworkCallback<JSONObject>() {
			@Override
			public void onSucceed(JSONObject respData) {
				listener.handleResult(imsOSLoginAction.f(respData));
			}

			@Override
			public void onFailed(String errDetail) {
				Result result = new Result("IE1040", errDetail);
				listener.handleResult(result);
				IMSSdk.mLogger.log(Level.SEVERE, "获取密PCList失败:".concat(errDetail));
			}
		});
	}

	/** 获取PushID */
	public void getPushID(final String userId, final String bindId, final ResultListener listener) {
		Map<String, String> packageData = imsOSLoginAction.b(userId, bindId);
		if (packageData == null) {
			listener.handleResult(imsOSLoginAction.f());
			return;
		}
		IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobilePC/getPushId.do"), packageData, new NetworkCallback<JSONObject>() {
			@Override
			public void onSucceed(JSONObject respData) {
				listener.handleResult(imsOSLoginAction.g(respData));
			}

			@Override
			public void onFailed(String errDetail) {
				Result result = new Result("IE1039", errDetail);
				listener.handleResult(result);
				IMSSdk.mLogger.log(Level.SEVERE, "获取密PushID失败:".concat(errDetail));
			}
		});
	}

	/** 设备注册 */
	public void deviceRegiste(final String userId, String deviceName, String brand, String token, final ResultListener listener) {
		Map<String, String> packageData = imsOSLoginAction.b(userId, deviceName, brand, token);
		if (packageData == null) {
			listener.handleResult(imsOSLoginAction.f());
			return;
		}
		// Unlike the other endpoints, this path is under /cert rather than /mobilePC.
		IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/cert/registNewDevice.do"), packageData, new NetworkCallback<JSONObject>() {
			@Override
			public void onSucceed(JSONObject respData) {
				// The parser here receives userId along with the response, while the other parsers
				// receive only the response.
				listener.handleResult(imsOSLoginAction.a(userId, respData));
			}

			@Override
			public void onFailed(String errDetail) {
				Result result = new Result("IE1043", errDetail);
				listener.handleResult(result);
				IMSSdk.mLogger.log(Level.SEVERE, "设备注册失败:".concat(errDetail));
			}
		});
	}

}
