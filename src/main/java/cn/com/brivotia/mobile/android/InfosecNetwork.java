/*
 * Sends JSON requests through a Volley queue after preparing their parameters according to the API
 * check type read from IMSAction: left unchanged, given OTP fields, HMAC-SHA256 signed, or signed
 * and SM4-encrypted. Successful responses pass through VolleyResponseListener, which decrypts the
 * "data" field under type 3 before handing the JSON to the caller's callback. VolleyErrorListener
 * turns Volley failures into a message for onFailed. Whether trustCert is set decides the URL
 * scheme, whether the queue uses TrustCertHurlStack, and whether an explicit retry policy is
 * applied. The timeout given to setTimeout is shared by that retry policy and by the custom
 * stack's connections.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.algorithm.SM3;
import cn.com.brivotia.mobile.android.algorithm.SM4;
import cn.com.brivotia.mobile.android.net.DownloadTask;
import cn.com.brivotia.mobile.android.net.InfosecHttpsURLConnection;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;
import cn.com.brivotia.mobile.android.net.JsonObjectRequest;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.net.UploadTask;
import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RedirectError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class InfosecNetwork extends NetworkInterface {

    /**
     * Used to build an IMSAction each time the API check type is needed.
     */
    private Context context;
    /**
     * Milliseconds for the retry policy and for the connect and read timeouts in
     * TrustCertHurlStack; stays 0 until setTimeout is called.
     */
    private int timeout;
    private String host;
    private RequestQueue requestQueue;
    /**
     * A null or empty value means plain HTTP through Volley's default stack; any other value
     * switches to https and the custom stack.
     */
    private String trustCert;

    public InfosecNetwork(Context context, String host, String trustCert) {
        this.context = context;
        this.host = host;
        this.trustCert = trustCert;

        requestQueue = createRequestQueue(context);
    }

    /**
     * Reads the trustCert field, so the constructor must assign it before calling this, as it
     * does.
     */
    private RequestQueue createRequestQueue(Context context) {
        if(TextUtils.isEmpty(trustCert)) {
            return Volley.newRequestQueue(context);
        } else {
            return Volley.newRequestQueue(context, new TrustCertHurlStack());
        }
    }

    /**
     * Returns the input unchanged when it has no non-empty "data" field or when the decrypted text
     * is not valid JSON; otherwise the decrypted object replaces the whole response, so sibling
     * fields are dropped.
     */
    private JSONObject decryptData(JSONObject jsonObject) {

        String encrypted = jsonObject.optString("data");
        if(TextUtils.isEmpty(encrypted)) return jsonObject;
        SM3 sm3 = new SM3();
        // Key and IV come from the SM3 digest of the secret key alone: the first 16 bytes are the
        // key and the remaining bytes the IV, unlike encryptParams, which also mixes in the
        // request nonce.
        byte[] keyAndIv = sm3.digest(IMSSdk.appSecretKey.getBytes());

        SM4 sm4 = new SM4();
        byte[] plain = sm4.decodeNative(Arrays.copyOf(keyAndIv, 16), Arrays.copyOfRange(keyAndIv, 16, keyAndIv.length), Base64.decode(encrypted, android.util.Base64.NO_WRAP));
        String value = new String(plain);
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
            return jsonObject;
        }
    }

    /**
     * Runs on each successful response; the check type is read again here, and only type 3
     * responses are decrypted before onSucceed.
     */
    public final class VolleyResponseListener implements Response.Listener<JSONObject> {

        private final NetworkCallback<JSONObject> callback;

        public VolleyResponseListener(NetworkCallback<JSONObject> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            IMSAction imsAction = new IMSAction(context);
            int type = imsAction.getApiCheckType();

            if(3 == type) {
                jsonObject = decryptData(jsonObject);
            }
            callback.onSucceed(jsonObject);
        }

    }

    /**
     * Adds s_random (a UUID without dashes), s_appid and s_clienttime to the given map, modifying
     * it in place when it is non-null, then adds s_hash. Returns null before adding anything when
     * the app identifier or secret key is empty.
     */
    private Map<String, String> signParams(Map<String, String> params) {
        try {
            if (params == null) {
                params = new HashMap<>(4);
            }
            if (TextUtils.isEmpty(IMSSdk.appIDentifier) || TextUtils.isEmpty(IMSSdk.appSecretKey))
                return null;
            String timestamp = String.valueOf(System.currentTimeMillis());

            String nonce = UUID.randomUUID().toString();
            nonce = nonce.replace("-", "");

            params.put("s_random", nonce);
            params.put("s_appid", IMSSdk.appIDentifier);
            params.put("s_clienttime", timestamp);

            // Only values are signed, in ascending key order and with no separators: for {b=2,
            // a=1} the input is "1" + "2" + appid + clienttime + random, since "a" < "b" <
            // "s_appid" < "s_clienttime" < "s_random". s_hash is put in afterwards, so it is not
            // part of its own input.
            ArrayList<String> keys = new ArrayList<>(params.size() + 3);
            keys.addAll(params.keySet());
            Collections.sort(keys);
            StringBuilder stringBuilder = new StringBuilder();
            for (String key : keys) {
                stringBuilder.append(params.get(key));
            }

            Mac sha256Hmac = Mac.getInstance("HmacSHA256");
            // The HMAC key is the Base64-decoded secret key, whereas the SM3 derivations hash the
            // secret key string itself.
            byte[] bytes = Base64.decode(IMSSdk.appSecretKey, Base64.NO_WRAP);
            SecretKeySpec key = new SecretKeySpec(bytes, "HmacSHA256");
            sha256Hmac.init(key);

            byte[] doFinal = sha256Hmac.doFinal(stringBuilder.toString().getBytes());
            String s_hash = Base64.encodeToString(doFinal, Base64.NO_WRAP);
            params.put("s_hash", s_hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "在线初始化失败:错误的响应数据", params);
        }

        return params;
    }


    /**
     * Signs first, then moves every non-signature entry into one SM4-encrypted encdata field; the
     * result is a new map of exactly five entries.
     */
    private Map<String, String> encryptParams(Map<String, String> params) {
        Map<String, String> signedParams = signParams(params);
        if (signedParams == null || TextUtils.isEmpty(IMSSdk.appIDentifier) || TextUtils.isEmpty(IMSSdk.appSecretKey))
            return null;

        String data = "";
        // Builds key=value& pairs with URL-encoded values and a trailing &; {name="a b"} becomes
        // "name=a+b&". Pair order follows the map's iteration order, not sorted keys.
        for (Map.Entry<String, String> entry : signedParams.entrySet()) {
            if (TextUtils.equals("s_random", entry.getKey()) || TextUtils.equals("s_appid", entry.getKey())
                    || TextUtils.equals("s_clienttime", entry.getKey()) || TextUtils.equals("s_hash", entry.getKey()))
                continue;
            data = data.concat(entry.getKey()).concat("=").concat(URLEncoder.encode(entry.getValue())).concat("&");
        }
        // With no business parameters there is nothing to encrypt, so the signed map is sent as
        // is.
        if (TextUtils.isEmpty(data)) return signedParams;
        SM3 sm3 = new SM3();
        // Key and IV come from the SM3 digest of the secret key followed by this request's nonce,
        // so they differ per request; the first 16 bytes are the key and the rest the IV.
        byte[] keyAndIv = sm3.digest(IMSSdk.appSecretKey.concat(signedParams.get("s_random")).getBytes());
        SM4 sm4 = new SM4();
        byte[] cipher = sm4.encodeNative(Arrays.copyOf(keyAndIv, 16), Arrays.copyOfRange(keyAndIv, 16, keyAndIv.length), data.getBytes());

        HashMap<String, String> map = new HashMap<>();
        map.put("s_random", signedParams.get("s_random"));
        map.put("s_appid", signedParams.get("s_appid"));
        map.put("s_clienttime", signedParams.get("s_clienttime"));
        map.put("s_hash", signedParams.get("s_hash"));
        map.put("encdata", Base64.encodeToString(cipher, Base64.NO_WRAP));
        return map;
    }

    /**
     * Fills otptype with "2" and otpnum with the device's current token only when the caller has
     * not supplied them; a null map is replaced by a new one.
     */
    private Map<String, String> addOtpParams(Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>(2);
        }

        if (!params.containsKey("otptype")) {
            params.put("otptype", "2");
        }

        if (!params.containsKey("otpnum")) {
            String token = DeviceIdentifier.currentToken();
            params.put("otpnum", token);
        }
        return params;
    }

    /**
     * 3 encrypts, 2 signs, 1 adds OTP fields, and 0 or any other value passes the map through. A
     * null result means signing or encryption found no credentials.
     */
    public Map<String, String> processParams(Map<String, String> params) {
        IMSAction imsAction = new IMSAction(context);
        int type = imsAction.getApiCheckType();
        if (3 == type) {
            return encryptParams(params);
        } else if (2 == type) {
            return signParams(params);
        } else if (1 == type) {
            return addOtpParams(params);
        } else if (0 == type) {
            return params;
        }
        return params;
    }

    @Override
    public void doHTTPGet(String path, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        String url = getExactHost().concat(path);
        Map<String, String> processParams = processParams(params);

        // Fails fast through onFailed before anything is queued when parameter processing returned
        // null.
        if (processParams == null) {
            callback.onFailed("请求数据编码失败");
            return;
        }

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, processParams, new VolleyResponseListener(callback), new VolleyErrorListener(callback));
        // The explicit policy (configured timeout, one retry, backoff multiplier 1.0) is set only
        // without trustCert; with it, timeouts come from TrustCertHurlStack's connections.
        if(TextUtils.isEmpty(trustCert)) {
            RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 1, 1.0f);
            request.setRetryPolicy(retryPolicy);
        }

        requestQueue.add(request);

    }

    @Override
    public void doHTTPPost(String path, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        String url = getExactHost().concat(path);

        Map<String, String> processParams;
        // Registration requests skip processParams and are sent with the caller's parameters as
        // given.
        if(path.endsWith("/mobile/register.action")){
            processParams = params;
        } else {
            processParams = processParams(params);
        }
        if (processParams == null) {
            callback.onFailed("请求数据编码失败");
            return;
        }

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, processParams, new VolleyResponseListener(callback), new VolleyErrorListener(callback));
        if(TextUtils.isEmpty(trustCert)) {
            RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 1, 1.0f);
            request.setRetryPolicy(retryPolicy);
        }
        requestQueue.add(request);
    }

    @Override
    public void setTimeout(int timeout) {
        // Affects requests queued and connections opened after this call, since both read the
        // field at that time.
        this.timeout = timeout;
    }

    @Override
    public void doUpload(String path, String name, File file, Map<String, String> paras, NetworkUploadCallback callback) {
        // Upload and download bypass the Volley queue and parameter processing; path, name and
        // trustCert go to the task's execute call.
        new UploadTask(file, paras, callback).execute(path, name, trustCert);
    }

    @Override
    public void doDownload(String path, String name, File file, NetworkDownloadCallback callback) {
        new DownloadTask(file, callback).execute(path, name, trustCert);
    }

    @Override
    public String getExactHost() {
        String prefix = TextUtils.isEmpty(trustCert) ? "http" : "https";
        prefix = prefix.concat("://");
        return prefix.concat(host);
    }

    @Override
    public String getSSLTrustCert() {
        return trustCert;
    }

    /**
     * Maps the first matching Volley error type to a fixed message; any other error reports its
     * own message, with a null message rendered as the text "null".
     */
    public final class VolleyErrorListener implements Response.ErrorListener {

        private final NetworkCallback callback;

        public VolleyErrorListener(NetworkCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            volleyError.printStackTrace();
            volleyError.toString();

            String errorString;

            if (volleyError instanceof ParseError) {
                errorString = "响应数据解析失败";
            } else if (volleyError instanceof AuthFailureError) {
                errorString = "网络请求认证失败";
            } else if (volleyError instanceof ServerError) {
                errorString = "服务器返回错误的响应";
            } else if (volleyError instanceof RedirectError) {
                errorString = "请求被重定向";
            } else if (volleyError instanceof TimeoutError) {
                errorString = "请求超时";
            } else if (volleyError instanceof NoConnectionError) {
                errorString = "无法连接到服务器";
            } else {
                errorString = "网络请求失败，原因:".concat(String.valueOf(volleyError.getMessage()));
            }

            callback.onFailed(errorString);
        }
    }

    /**
     * Volley stack used when trustCert is set: each connection is opened through
     * InfosecURLStreamHandler, given the shared timeout, and handed trustCert when it is an
     * InfosecHttpsURLConnection.
     */
    public final class TrustCertHurlStack extends HurlStack {

        private TrustCertHurlStack() {}

        @Override
        public HttpURLConnection createConnection(URL url) {
            InfosecURLStreamHandler infosecURLStreamHandler = new InfosecURLStreamHandler();
            URLConnection openConnection = infosecURLStreamHandler.openConnection(url);
            openConnection.setReadTimeout(timeout);
            openConnection.setConnectTimeout(timeout);
            if (openConnection instanceof InfosecHttpsURLConnection || openConnection.getClass() == InfosecHttpsURLConnection.class) {
                ((InfosecHttpsURLConnection) openConnection).setTrustCert(trustCert);
            }

            return (HttpURLConnection) openConnection;
        }

    }
}
