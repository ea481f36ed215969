/*
 * Declares the native entry points for collaborative key creation, signing, certificate import,
 * P10 building and decryption. It also holds the Java callback that, per its own doc comment,
 * native code invokes to obtain the server's part of a collaborative signature. setUser must be
 * called first, because the callback builds its request and OTP alias from the stored user name.
 * The callback posts the form-encoded user name, Base64 init data, a one-time password from the
 * collaborative seed and the device identifier, all passed through processParams. It returns the
 * data field of the JSON reply, or null on any I/O or JSON failure.
 */
package cn.com.brivotia.mobile.android;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import cn.com.brivotia.mobile.android.net.InfosecHttpsURLConnection;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协同数据处理类,包含了JNI接口方法
 */
@Keep
public class Jointer {
    /**
     * Read by xtsignCallback when it concatenates the OTP alias. If it is null, that throws
     * NullPointerException, which the callback does not catch.
     */
    private String userName;

    public native byte[] decryptCipherNative(String daKey, String userName, String larKey, String nonce, byte[] cipher);

    /*
    协同密钥的销毁 */
    public native void deleteHomoKeyNative(long keyHandle);

    public native boolean deleteHomoP10KeyNative(String userName, String ownerCode);

    /*
    生成协同密钥
     */
    public native long createHomoKeyNative(int isSign);

    /*
     协同签名
     */
    public native byte[][] signPlainInitNative(long keyHandle, byte[] random, String hashAlg);

    public native byte[][] signHashInitNative(long keyHandle, byte[] digest);

    public native String signFinalNative(String username, String agreementNum, long keyHandle, String hashAlg, byte[] proofs, String larKey, boolean isSign);

    public native String doSignForServerNative(String daKey, String userName, String keyVersion, String sM2P10Sign);

    /*
   协同证书
    */
    public native String[] genHomoP10PubKeyNative(String userName, String ownerCode);

    @Keep
    public native byte[] genSM2P10RequestInfoNative(String larSign, String hashAlg, boolean largeSig);

    public native String setServerKeyNative(String userName, String keyData, String ownerCode);

    public native boolean importHomoEncCertNative(String userName, String agreementNum, String larKey, String cipher, String ownerCode, byte[] seed);

    public native boolean importHomoSignCertNative(String userName, String agreementNum, String larKey, String daKey, String ownerCode);

    @Keep
    public native String makeSM2P10Native(byte[] sm2PubKey, String p10);

    public void setUser(String userName) {
        this.userName = userName;
    }

    /**
     * 由native方法回调,向服务端请求协同签名数据
     *
     * @param initData 发送到服务端的初始数据
     * @return 服务端响应中的data字段,失败时返回null
     */
    @Keep
    private String xtsignCallback(byte[] initData) {
        try {
            // The trust certificate is applied only when the network interface supplies a
            // non-empty one.
            String trustCert = IMSSdk.networkInterface.getSSLTrustCert();
            String address = IMSSdk.networkInterface.getExactHost().concat("/").concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew.do");
            URL url = new URL(address);
            InfosecURLStreamHandler infosecURLStreamHandler = new InfosecURLStreamHandler();
            InfosecHttpsURLConnection connection = (InfosecHttpsURLConnection) infosecURLStreamHandler.openConnection(url);
            if (!TextUtils.isEmpty(trustCert)) connection.setTrustCert(trustCert);
            // Under the HttpURLConnection contract the request method cannot be changed after
            // connecting, so POST is set first.
            connection.setRequestMethod("POST");
            connection.connect();
            // 协同请求特殊处理
            Map<String, String> params = new HashMap<>();
            params.put("username", userName);
            params.put("initdata", Base64.encodeToString(initData, Base64.NO_WRAP));
            // The seed alias matches the one saveSignResult writes. The time argument is whole
            // seconds, for example 12345 ms becomes 12.
            String num = new InfosecOTP().getOTP(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"), userName, "GUOMI", System.currentTimeMillis() / 1000L, null, 6, 60);
            params.put("num", num);
            params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));

            // The cast requires networkInterface to be an InfosecNetwork; any other type throws
            // ClassCastException, which is not caught here. A null result from processParams is
            // turned into IOException, so the callback returns null.
            params = ((InfosecNetwork) IMSSdk.networkInterface).processParams(params);
            if (null == params) throw new IOException("请求数据编码失败");
            // 发送编码后的数据
            OutputStream outputStream = connection.getOutputStream();
            byte[] contents = encodeParameters(params, "UTF-8");
            outputStream.write(contents);
            // 读取服务端响应
            int httpCode = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, which makes the callback return
            // null.
            if (HttpURLConnection.HTTP_OK != httpCode)
                throw new IOException("invalid response ".concat(String.valueOf(httpCode)).concat(":").concat(connection.getResponseMessage()));
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = inputStream.read(buffer)) > 0) {
                stream.write(buffer, 0, len);
            }
            byte[] response = stream.toByteArray();
            // 解析响应中的data字段
            JSONObject json = new JSONObject(new String(response));
            return json.getString("data");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Produces key=value pairs joined by '&' with a trailing '&' left in place, using URLEncoder
     * form encoding. For example, {"a":"x y"} becomes "a=x+y&". Pair order follows map iteration.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is a charset every Java platform must support, so with the only caller here
            // this branch is not reached.
            throw new RuntimeException("不支持的编码格式: " + paramsEncoding, uee);
        }
    }
}
