/*
 * Builds signatures and verification request parameters for a user's certificate, and runs a
 * two-step collaborative signing exchange with a server. collaborateInit must be called first: it
 * creates the key label and session, stores them under "HOMO_KEY_LABEL" and "COLLABORATE_SESSION"
 * with putValue, and returns the request map. collaborateSign then reads both back with getValue
 * and combines them with the server's "data" field into the final signature. The local signing
 * methods and collaborateSign all wrap a raw signature by the same rule: 2 gives a detached form,
 * 1 gives an attached form with the original bytes, and any other value returns the raw signature.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobile.android.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSSignAction extends IMSAction {


    /**
     * These helpers are created once per action and shared by all its signing and verification
     * calls.
     */
    private InfosecSign signer = new InfosecSign();
    private InfosecCert cert = new InfosecCert();
    private Jointer jointer = new Jointer();

    public IMSSignAction(Context context) {
        super(context);
    }

    public Result collaborateSign(String username, String pin, byte[] crAttrs, int signType, JSONObject resp) {
        try {
            Result parseResult = parseResult(resp);
            if (TextUtils.equals("000000", parseResult.getResultID())) {
                // The label is 0 when collaborateInit ran outside collaborative mode, so the
                // deletion check below skips it.
                long keyLabel = (long) getValue("HOMO_KEY_LABEL");
                byte[] session = getValue("COLLABORATE_SESSION");
                String serverData = resp.getString("data");
                String signature = jointer.signFinalNative(username, null, keyLabel, pin, session, serverData, true);
                // The temporary key is deleted before the signature is checked, so it is released
                // on a failed merge as well.
                if (isCollaborativeMode() && 0 != keyLabel) {
                    jointer.deleteHomoKeyNative(keyLabel);
                }
                if (TextUtils.isEmpty(signature)) {
                    IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:合成签名失败", new String[]{username, pin, String.valueOf(keyLabel), String.valueOf(session), String.valueOf(crAttrs), String.valueOf(signType)});
                    return new Result("IE1007", "协同签名失败");
                }
                String certBase64 = new IMSCertAction(context).getCertBase64(username);
                // Only the attached case uses crAttrs as the original content, so it only matters
                // when signType is 1.
                switch (signType) {
                    case 2:
                        signature = signer.makeDetachedSignNative(certBase64, signature, null);
                        break;
                    case 1:
                        signature = signer.makeAttachedSignNative(crAttrs, certBase64, signature, null);
                        break;
                }
                parseResult = new Result("000000", signature);
            }
            // A non-success result from parseResult is returned unchanged, and no native signing
            // runs for it.
            return parseResult;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:JSON异常", e);
            return new Result("IE1008", resp.toString());
        }
    }

    /**
     * Signs the data with the user's key and PIN, then wraps the result with the certificate
     * looked up by username, using the same 2/1/other rule as collaborateSign.
     */
    public String signData(String username, String pin, byte[] data, int signMethod) {
        //签名
        String plainSign = signer.signNative(data, username, pin, null);
        //签名数据是否附带原文
        String certBase64 = new IMSCertAction(context).getCertBase64(username);
        switch (signMethod) {
            case 2:
                //分离
                plainSign = signer.makeDetachedSignNative(certBase64, plainSign, null);
                break;
            case 1:
                //附带原文
                plainSign = signer.makeAttachedSignNative(data, certBase64, plainSign, null);
                break;
        }
        return plainSign;
    }

    /**
     * The certBase64 argument only goes to signHashNative; the wrapping step uses the certificate
     * looked up by username.
     */
    public String signHash(String username, String pin, byte[] originalBytes, int signMethod, String certBase64) {
        //签名
        String plainSign = signer.signHashNative(originalBytes, username, pin, certBase64);
        //签名数据是否附带原文
        String cert = new IMSCertAction(context).getCertBase64(username);
        switch (signMethod) {
            case 2:
                //分离
                plainSign = signer.makeDetachedSignNative(cert, plainSign, null);
                break;
            case 1:
                //附带原文
                plainSign = signer.makeAttachedSignNative(originalBytes, cert, plainSign, null);
                break;
        }
        return plainSign;
    }


    /**
     * Returns null after storing an error result when either input is empty, so callers must check
     * for null and then read the stored result.
     */
    public Map<String, String> detachParams(String editBase64, String cr) {
        if (TextUtils.isEmpty(editBase64) || TextUtils.isEmpty(cr)) {
            IMSSdk.mLogger.log(Level.SEVERE, "detach验签失败:参数不合法", new String[]{editBase64, cr});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("plaintext", cr);
        params.put("signedtext", editBase64);
        params.put("tsatext", "EMP");
        return params;
    }

    /**
     * Follows the detachParams pattern, but also requires and sends the certificate, because raw
     * verification has no embedded certificate.
     */
    public Map<String, String> rawParams(String editBase64, String cr, String certBase64) {
        if (TextUtils.isEmpty(editBase64) || TextUtils.isEmpty(cr) || TextUtils.isEmpty(certBase64)) {
            IMSSdk.mLogger.log(Level.SEVERE, "raw验签失败:参数不合法", new String[]{editBase64, cr, certBase64});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("plaintext", cr);
        params.put("signedtext", editBase64);
        params.put("tsatext", "EMP");
        params.put("cert", certBase64);
        return params;
    }

    public Map<String, String> collaborateInit(String username, byte[] cr, boolean urlHash) {
        if (TextUtils.isEmpty(username) || null == cr) {
            IMSSdk.mLogger.log(Level.SEVERE, "协同签名失败:参数不合法", new String[]{username, null == cr ? null : new String(cr)});
            setResult(new Result("IE1013"));
            return null;
        }
        long keyLabel = 0;
        if (isCollaborativeMode()) {
            // The argument 1024 is passed as it stands; in other modes the label stays 0 and is
            // still stored, so collaborateSign can test it.
            keyLabel = jointer.createHomoKeyNative(1024);
        }
        putValue("HOMO_KEY_LABEL", keyLabel);
        InfosecCert infosec = new InfosecCert();
        String certBase64 = new IMSCertAction(context).getCertBase64(username);
        String pubKey = android.util.Base64.encodeToString(infosec.getPublicKeyWithCertNative(certBase64), android.util.Base64.NO_WRAP);
        byte[][] dataArray;
        // The hash path sends no public key; the plain path also passes the key taken from the
        // user's certificate.
        if (urlHash) {
            dataArray = jointer.signHashInitNative(keyLabel, cr);
        } else {
            dataArray = jointer.signPlainInitNative(keyLabel, cr, pubKey);
        }
        // Index 0 is kept locally as the session for collaborateSign, and index 1 is sent to the
        // server as Base64 "initdata".
        byte[] session = dataArray[0];
        byte[] initData = dataArray[1];
        putValue("COLLABORATE_SESSION", session);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("initdata", android.util.Base64.encodeToString(initData, android.util.Base64.NO_WRAP));
        InfosecOTP otp = new InfosecOTP();
        String key = username + "_" + "COLLABORATIVE_OTP_SEED";
        // The OTP uses whole seconds, so 90,500 ms becomes 90; with a 60-second period and 6
        // digits, it comes from the seed stored under username + "_COLLABORATIVE_OTP_SEED".
        long currentDate = System.currentTimeMillis() / 1000;
        String num = otp.getOTP(key, username, "GUOMI", currentDate, null, 6, 60);
        params.put("num", num);
        params.put("imei", DeviceUtil.getDeviceIdentifier(IMSSdk.mContext));
        return params;
    }

    /**
     * Treats any non-empty string returned by the native check as success, and null or empty as
     * failure.
     */
    public boolean verifyDetached(String editBase64, byte[] detachedData) {
        String plain = signer.detachedVerifyNative(detachedData, editBase64);
        return !TextUtils.isEmpty(plain);
    }

    /**
     * The verification is given certificate details read from the same certificate, with the
     * selector 8 passed as it stands.
     */
    public boolean verifyRaw(String editBase64, byte[] plainData, String certBase64) {
        String certInfo = cert.getCertInfo(certBase64, 8);
        return signer.rawVerifyNative(plainData, certBase64, editBase64, certInfo);
    }

    public Result handleSignResult(JSONObject resp) {
        return parseResultSafely(resp);
    }


    /**
     * Attached signatures carry their own content, so only the signed text and the "EMP" marker
     * are sent.
     */
    public Map<String, String> attachParams(String editBase64) {
        if (TextUtils.isEmpty(editBase64)) {
            IMSSdk.mLogger.log(Level.SEVERE, "attach验签失败:参数不合法", new String[]{editBase64});
            setResult(new Result("IE1013"));
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("signedtext", editBase64);
        params.put("tsatext", "EMP");
        return params;
    }

    public boolean verifyAttached(String editBase64) {
        String plain = signer.attachedVerifyNative(editBase64);
        return !TextUtils.isEmpty(plain);
    }

}
