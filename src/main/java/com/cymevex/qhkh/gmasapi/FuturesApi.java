/*
 * Sends the futures account-opening HTTP requests through the HttpUtil singleton and reports each
 * outcome to a caller callback, which may be null. queryKaiHuTime stores a start and end time in
 * the "qhkh" preferences and skips the network for 24 hours after a successful fetch. The captcha,
 * SMS-code, mac-code and invite requests are tied together by cookies: the cookie saved for the
 * captcha URL is copied onto each later URL, so getImgVerCode has to run before the others.
 * addInviteInfo first calls getMacCode and sends the invite only with the code that call returns.
 */
package com.cymevex.qhkh.gmasapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cymevex.qhkh.supportlib.listener.BitmapCallBack;
import com.cymevex.qhkh.supportlib.listener.CommonCallBack;
import com.cymevex.qhkh.supportlib.nets.HttpCallback;
import com.cymevex.qhkh.supportlib.nets.HttpUtil;
import com.cymevex.qhkh.supportlib.util.GJLogger;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * 期货开户接口API
 */
public class FuturesApi {

    private static final String TAG = "FuturesApi";
    /**
     * 请求时间
     */
    public static final String QH_KAIHU_TIME = "https://hsapp.broker.example:8700/thx_register_acc/do/4250.57";
    /**
     * 请求验证码地址
     */
    public static final String QH_KAIHU_GET_IMG_VER_CODE = "https://hsapp.broker.example:8082/sharefriends-front/captcha/image";
    /**
     * 获取短信验证码地址
     */
    public static final String QH_KAIHU_GET_MSG_VER_CODE = "https://hsapp.broker.example:8082/sharefriends-front/web/invite/getSmsCode";
    /**
     * 向服务器添加用户信息接口
     */
    public static final String QH_KAIHU_ADD_INVITE_INFO = "https://hsapp.broker.example:8082/sharefriends-front/web/invite/AddInviteInfo";
    /**
     * 获取macCode
     */
    public static final String QH_KAIHU_GET_MAC_CODE = "https://hsapp.broker.example:8082/sharefriends-front/web/invite/getMacCode";

    /**
     * 开户黄历
     */
    public final static String QH_KAIHU_QUERY_TRADE_CALENDAR = "https://apicdn.broker-cdn.example/operation/config/hotlicaiAc/trade_calendar.json";


    /**
     * 请求期货开户时间
     */
    public static void queryKaiHuTime(final Context context, final CommonCallBack callBack) {
        // A null context returns at once without calling the callback, so the caller gets neither
        // success nor failure.
        if (context == null) return;
        final SharedPreferences sp = context.getSharedPreferences("qhkh", Context.MODE_PRIVATE);
        long lastTime = sp.getLong("last_query_kaihu_time", 0);
        // Example: if the last successful fetch was 23 hours ago, the difference is below
        // DAY_IN_MILLIS (86,400,000 ms), so the cached times are kept and success is reported at
        // once. With the default 0 the difference is the whole current epoch time, so the first
        // call always fetches.
        if (System.currentTimeMillis() - lastTime <= DateUtils.DAY_IN_MILLIS) { // 24小时内只请求一次
            if (callBack != null) callBack.onResultSuccess();
            return;
        }
        HttpUtil.getInstance().getAsyn(QH_KAIHU_TIME, new HttpCallback() {
            @Override
            public void onUIResultSuccess(String result) {
                try {
                    // A body without a "data" object leaves jsonObject null, and the next line
                    // throws. The catch then reports code "0000". The timestamp is stored only on
                    // success, so a failed parse is retried on the next call.
                    JSONObject jsonObject = JSON.parseObject(result);
                    jsonObject = jsonObject.getJSONObject("data");
                    String startTime = jsonObject.getString("starttime");
                    String endTime = jsonObject.getString("endtime");
                    // The three keys go into one edit, and commit writes them synchronously before
                    // the callback fires.
                    sp.edit().putString("starttime", startTime).putString("endtime", endTime).putLong("last_query_kaihu_time", System.currentTimeMillis()).commit();

                    if (callBack != null) {
                        callBack.onResultSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onResultFailed("0000", "解析Json出错！");
                    }
                }
            }

            @Override
            public void onUIResultFailed(String errorCode, String errorMessage) {
                if (callBack != null) {
                    callBack.onResultFailed(errorCode, errorMessage);
                }
            }
        });

    }

    public static void getImgVerCode(final BitmapCallBack callBack) {
        StringBuilder sb = new StringBuilder();
        sb.append(QH_KAIHU_GET_IMG_VER_CODE);
        GJLogger.log(TAG, "获取图形验证码 [getImgVerCode] url=" + sb.toString());
        // Takes okhttp's raw Callback instead of HttpCallback, so the body is read here as bytes
        // and the caller gets a Bitmap rather than text.
        HttpUtil.getInstance().getAsyn(sb.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                // On a network failure only a log line is written; callBack receives nothing.
                GJLogger.log(TAG, "------------[getImgVerCode][onFailure] error=" + error.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                GJLogger.log(TAG, "------------[getImgVerCode][onResponse] response=" + response.toString());
                try {
                    InputStream inputStream = response.body().byteStream();
                    // decodeStream returns null when the bytes are not a decodable image, and that
                    // null is passed on to onResultSuccess.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // The response is closed only after the stream has been decoded, because
                    // closing it first would cut off the body.
                    response.close();
                    if (callBack != null) {
                        callBack.onResultSuccess(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void getMsgVerCode(String tel, String checkCode, final CommonCallBack callBack) {
        StringBuilder sb = new StringBuilder();
        // The query is built by plain concatenation. Example: tel "123" and checkCode "ab12" give
        // ...?mobile_tel=123&imgcheckcode=ab12&invitecode=jwn5w3.
        sb.append(QH_KAIHU_GET_MSG_VER_CODE).append("?").append("mobile_tel=");
        sb.append(tel).append("&");
        sb.append("imgcheckcode=").append(checkCode).append("&");
        sb.append("invitecode=").append("jwn5w3");

        // Copies the cookie stored for the captcha image URL onto this request's URL in the cookie
        // store. The SMS request then carries the cookie the captcha response set, which depends
        // on getImgVerCode having run first.
        HttpUtil.getInstance().getCookStore().put(HttpUrl.parse(sb.toString()), HttpUtil.getInstance().getCookie(QH_KAIHU_GET_IMG_VER_CODE));

        GJLogger.log(TAG, "获取短信验证码 [getMsgVerCode] url=" + sb.toString());
        HttpUtil.getInstance().getAsyn(sb.toString(), new HttpCallback() {
            @Override
            public void onUIResultSuccess(String result) {
                super.onUIResultSuccess(result);
                GJLogger.log(TAG, "------------[getMsgVerCode][onResultSuccess] result=" + result);

                if (callBack != null) {
                    callBack.onResultSuccess(result);
                }
            }

            // Overrides onResultFailed rather than onUIResultFailed as queryKaiHuTime does; which
            // of the two is invoked is decided inside HttpCallback.
            @Override
            public void onResultFailed(String errorCode, String errorMessage) {
                super.onResultFailed(errorCode, errorMessage);
                GJLogger.log(TAG, "------------[getImgVerCode][onResultFailed] errorCode=" + errorCode + ", error=" + errorMessage);

                if (callBack != null) {
                    callBack.onResultFailed(errorCode, errorMessage);
                }
            }
        });
    }


    /**
     * Fetches the trade calendar with no caching or throttling and passes the raw body text to
     * callBack without parsing it.
     */
    public static void queryTradeCalendar(final CommonCallBack callBack) {
        StringBuilder sb = new StringBuilder();
        sb.append(QH_KAIHU_QUERY_TRADE_CALENDAR);
        GJLogger.log(TAG, "获取交易日历 [queryTradeCalendar] url=" + sb.toString());
        HttpUtil.getInstance().getAsyn(sb.toString(), new HttpCallback() {
            @Override
            public void onUIResultSuccess(String result) {
                super.onUIResultSuccess(result);
                GJLogger.log(TAG, "------------[queryTradeCalendar][onResultSuccess] result=" + result);

                if (callBack != null) {
                    callBack.onResultSuccess(result);
                }
            }



            @Override
            public void onUIResultFailed(final String errorCode, final String errorMessage) {
                super.onUIResultFailed(errorCode, errorMessage);
                GJLogger.log(TAG, "------------[queryTradeCalendar][onResultFailed] errorCode=" + errorCode + ", error=" + errorMessage);

                if (callBack != null) {
                    callBack.onResultFailed(errorCode, errorMessage);
                }
            }
        });
    }



    /**
     * 获取macCode
     */
    public static void getMacCode(String phoneNum, String msgCode, final CommonCallBack callBack) {
        StringBuilder sb = new StringBuilder();
        // Same shape as getMsgVerCode but with the parameters named telephone and checkcode; the
        // same invitecode literal is appended.
        sb.append(QH_KAIHU_GET_MAC_CODE).append("?").append("telephone=");
        sb.append(phoneNum).append("&");
        sb.append("checkcode=").append(msgCode).append("&");
        sb.append("invitecode=").append("jwn5w3");

        // Logs only the base address, so the phone number and code in the query do not appear in
        // this log line.
        GJLogger.log(TAG, "获取macCode [getMacCode] url=" + QH_KAIHU_GET_MAC_CODE);
        HttpUtil.getInstance().getCookStore().put(HttpUrl.parse(sb.toString()), HttpUtil.getInstance().getCookie(QH_KAIHU_GET_IMG_VER_CODE));
        HttpUtil.getInstance().getAsyn(sb.toString(), new HttpCallback() {
            @Override
            public void onUIResultSuccess(String result) {
                super.onUIResultSuccess(result);
                GJLogger.log(TAG, "------------[getMacCode][onUIResultSuccess] result=" + result);

                if (callBack != null) {
                    callBack.onResultSuccess(result);
                }
            }

            @Override
            public void onResultFailed(String errorCode, String errorMessage) {
                super.onResultFailed(errorCode, errorMessage);
                GJLogger.log(TAG, "------------[getImgVerCode][onResultFailed] errorCode=" + errorCode + ", error=" + errorMessage);

                if (callBack != null) {
                    callBack.onResultFailed(errorCode, errorMessage);
                }
            }
        });
    }

    public static void addInviteInfo(final String phoneNum, final String msgCode, final CommonCallBack callBack) {
        // The invite request is sent only from inside getMacCode's success path, so the two
        // requests always run in this order and never in parallel.
        getMacCode(phoneNum, msgCode, new CommonCallBack() {
            @Override
            public void onResultSuccess(String... result) {
                // The body must be a JSON object with a boolean "success". If that key is missing,
                // getBoolean yields null and unboxing it throws, as does a body that is not JSON;
                // nothing in this method catches either case.
                JSONObject jsonObject = JSON.parseObject(result[0]);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    // The mac code is read from "data" as a string and appended as the last query
                    // parameter.
                    String macCode = jsonObject.getString("data");
                    StringBuilder sb = new StringBuilder();
                    sb.append(QH_KAIHU_ADD_INVITE_INFO).append("?").append("telephone=");
                    sb.append(phoneNum).append("&");
                    sb.append("checkcode=").append(msgCode).append("&");
                    sb.append("invitecode=").append("jwn5w3").append("&");
                    sb.append("macCode=").append(macCode);

                    // The captcha cookie is copied onto this URL too, as it is for the SMS-code
                    // and mac-code requests.
                    HttpUtil.getInstance().getCookStore().put(HttpUrl.parse(sb.toString()), HttpUtil.getInstance().getCookie(QH_KAIHU_GET_IMG_VER_CODE));

                    HttpUtil.getInstance().getAsyn(sb.toString(), new HttpCallback() {
                        @Override
                        public void onUIResultSuccess(String result) {
                            super.onUIResultSuccess(result);
                            GJLogger.log(TAG, "------------[addInviteInfo][onResultSuccess] result=" + result);
                            if (callBack != null) {
                                callBack.onResultSuccess(result);
                            }
                        }

                        @Override
                        public void onResultFailed(String errorCode, String errorMessage) {
                            super.onResultFailed(errorCode, errorMessage);
                            GJLogger.log(TAG, "------------[addInviteInfo][onResultFailed] errorCode=" + errorCode + ", error=" + errorMessage);
                            if (callBack != null) {
                                callBack.onResultFailed(errorCode, errorMessage);
                            }
                        }
                    });
                } else {
                    // When success is false, the server's answer is handed on as it is.
                    String msg = jsonObject.getString("msg");
                    GJLogger.log(TAG, "------------[getMacCode][onResultSuccess] msg=" + msg);
                    if (callBack != null) {
                        callBack.onResultSuccess(result[0]);
                    }
                }
            }

            @Override
            public void onResultFailed(final String errorCode, final String errorMessage) {
                // A transport failure of the mac-code request is passed straight to the caller,
                // and the invite request is never sent.
                if (callBack != null) {
                    callBack.onResultFailed(errorCode, errorMessage);
                }
            }
        });
    }
}
