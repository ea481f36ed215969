/*
 * Prepares QR-code login. splitQRCode turns the scanned text into fields, buildLoginParams packs
 * three of them with user name, signature, device id and mode into a request map, and
 * parseLoginResult turns the server reply into a Result. Both helpers report bad input by storing
 * IE1013 with setResult and returning null.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMSQRAction extends IMSAction {
    public IMSQRAction(Context mContext) {
        super(mContext);
    }

    /**
     * 组织二维码登录参数
     *
     * @param mUserName      - String,用户名
     * @param mQRCodeData    - String[],二维码数据
     * @param mSignedData    - String,签名字符串
     * @param mQRAuthenModel - int,二维码模式，取值0至3
     * @return Map<String, String> - 请求参数键值对
     */
    public Map<String, String> buildLoginParams(String mUserName, String[] mQRCodeData, String mSignedData, int mQRAuthenModel) {
        // Exactly three QR fields are required and the mode must lie in 0..3; a null array is not
        // guarded and fails on its length.
        if (TextUtils.isEmpty(mUserName) || (3 != mQRCodeData.length) || TextUtils.isEmpty(mSignedData) || mQRAuthenModel < 0 || mQRAuthenModel > 3) {
            IMSSdk.mLogger.log(Level.SEVERE, "二维码登录失败:参数不合法", new String[]{mUserName, mSignedData, String.valueOf(mQRAuthenModel)});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> param = new HashMap<>();
        // Field order is fixed: index 0 is business, 1 random, 2 time.
        param.put("business", mQRCodeData[0]);
        param.put("random", mQRCodeData[1]);
        param.put("time", mQRCodeData[2]);
        param.put("signeddata", mSignedData);
        param.put("username", mUserName);
        param.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
        param.put("flag", String.valueOf(mQRAuthenModel));
        return param;
    }

    /**
     * 解析登录结果
     *
     * @param mJSONObject - JSONObject,网络返回的JSON数据
     * @return Result
     */
    public Result parseLoginResult(JSONObject mJSONObject) {
        return parseResultSafely(mJSONObject);
    }

    /**
     * 二维码解析
     *
     * @param mQRCode - String,二维码数据
     * @return String[] - 分割后的数据
     */
    public String[] splitQRCode(String mQRCode) {
        Result result;
        if (TextUtils.isEmpty(mQRCode)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:参数不合法", new String[]{mQRCode});
            result = new Result("IE1013");
        } else {
            // The bar is escaped because split takes a regex in which a bare | means alternation;
            // trailing empty fields are dropped, so "a|b|" gives only two parts.
            String[] qrData = mQRCode.split("\\|");
            // Example: "a|b|c" returns three fields, while "a|b" falls through to IE1013; four or
            // more fields pass here, but buildLoginParams accepts only exactly three.
            if (qrData.length >= 3) {
                return qrData;
            }
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:二维码不合法", new String[]{mQRCode});
            result = new Result("IE1013");
        }
        setResult(result);
        return null;
    }
}
