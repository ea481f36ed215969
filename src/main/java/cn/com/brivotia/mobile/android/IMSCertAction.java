/*
 * Turns certificate enrolment into request-building and response-handling steps around the native
 * certificate, signing and collaborative-key libraries. Request builders return a parameter map,
 * or null after storing an error with setResult; response handlers go on only when parseResult
 * gives "000000" and otherwise return that Result unchanged. Collaborative enrolment spans several
 * calls: requestServerPubKey stores key labels, the server key, the P10 request info and a signing
 * session with putValue. buildCollaborativeP10 and importCollaborativeCert read these back with
 * getValue, so requestServerPubKey must have run first. isGenP10ByServer chooses between
 * server-side and client-side P10 assembly in these collaborative steps.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSCertAction extends IMSAction {

    /**
     * Shared by the collaborative steps (requestServerPubKey, buildCollaborativeP10,
     * importCollaborativeCert), whose native calls refer to labels created by earlier calls.
     */
    private Jointer jointer = new Jointer();

    private InfosecCert cert = new InfosecCert();

    public IMSCertAction(Context context) {
        super(context);
    }

    /**
     * Passes the result code from the native PIN check straight through, with no mapping to a
     * Result.
     */
    public int checkPIN(String type, String pin) {
        return cert.checkPINNative(type, pin);
    }

    /**
     * Imports the certificate returned by the server; pin protects the stored key. A missing
     * "p7b", or a missing extra field in the paired branch, throws JSONException and yields IE1008
     * carrying the raw JSON.
     */
    public Result applyCert(String userName, String pin, JSONObject resultJson) {
        try {
            Result result = parseResult(resultJson);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }
            String p7b = resultJson.getString("p7b");
            boolean success;

            // Both conditions are needed: a response with "p7dataenc" under a non-paired
            // configuration imports only the signing certificate from "p7b".
            if (resultJson.has("p7dataenc") && isPairedCert()) {
                String p7dataenc = resultJson.getString("p7dataenc");
                String encprivatekey = resultJson.getString("encprivatekey");
                String tempukey = resultJson.getString("tempukey");

                success = cert.importDoubleCert(p7b, p7dataenc, encprivatekey, tempukey, userName, pin);
            } else {
                success = cert.importCert(p7b, userName);
            }

            // On success the server's own "resultcode" value becomes the Result ID; a failed
            // import of either kind gives IE1003.
            return new Result(success ? resultJson.getString("resultcode") : "IE1003");
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:JSON异常", e);
            return new Result("IE1008", resultJson.toString());
        }
    }

    /**
     * getCertBase64 yields null when no certificate is stored, and that null is passed on to the
     * native call as is.
     */
    public String getCertInfo(String userName, int info) {
        return cert.getCertInfoNative(getCertBase64(userName), info);
    }

    public String signAndEnvelope(String userName, String certUserName, String password, byte[] content, String pubKeyLabel, String otherCert) {
        InfosecSign infosecSign = new InfosecSign();

        // The collaborative path builds its own Jointer bound to userName instead of using the
        // shared field.
        if (isCollaborative()) {
            Jointer jointer = new Jointer();
            jointer.setUser(userName);
            return infosecSign.makeXTSignAndEnvelopeNative(certUserName, userName, password, otherCert, content, pubKeyLabel, jointer);
        } else {
            return infosecSign.makeSignAndEnvelopeNative(certUserName, userName, password, otherCert, content, pubKeyLabel);
        }
    }

    /**
     * Builds the enrolment request for a locally generated key pair. The subject joins the user
     * name and device identifier with "@", e.g. "alice@<device id>". Each failure sets IE1013 (bad
     * input or configuration) or IE1002 (P10 generation) and returns null, so callers must read
     * the stored result.
     */
    public Map<String, String> buildP10Request(String userName, String name, String idType, String idNo, String password) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:参数不合法", new String[]{userName});
            setResult(new Result("IE1013"));
            return null;
        }

        String algorithm = getCertAlgorithm();
        int keyLength = getCertKeyLength();
        // A key length of 0 counts as unconfigured, just like an empty algorithm.
        if (TextUtils.isEmpty(algorithm) || keyLength == 0) {
            IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:没有正确配置证书算法或者密钥长度", new String[]{userName, algorithm, String.valueOf(keyLength)});
            setResult(new Result("IE1013"));
            return null;
        }

        String subject = userName.concat("@").concat(DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
        Map<String, String> parameters = new HashMap<>();

        parameters.put("username", userName);

        if (isPairedCert()) {
            // Element 0 is the P10 and element 1 the protection public key; only the P10 is
            // checked for emptiness.
            String[] result = cert.createP10DoubleCert(subject, password, algorithm, keyLength);
            String p10 = result[0];
            if (TextUtils.isEmpty(p10)) {
                IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:生成P10失败", new String[]{userName, algorithm, String.valueOf(keyLength)});
                setResult(new Result("IE1002"));
                return null;
            }
            parameters.put("p10", p10);
            parameters.put("protectionpubkey", result[1]);
        } else {
            String p10 = cert.createP10Native(subject, password, algorithm, keyLength, false);
            if (TextUtils.isEmpty(p10)) {
                IMSSdk.mLogger.log(Level.SEVERE, "证书申请失败:生成P10失败", new String[]{userName, algorithm, String.valueOf(keyLength)});
                setResult(new Result("IE1002"));
                return null;
            }
            parameters.put("p10", p10);
        }

        parameters.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));

        // Each identity field is sent SM2-encrypted; when the cipher text is empty the key is left
        // out of the map rather than sent blank.
        String cipherName = encryptWithSm2(name);
        if (!TextUtils.isEmpty(cipherName)) {
            parameters.put("name", cipherName);
        }

        String cipherIDType = encryptWithSm2(idType);
        if (!TextUtils.isEmpty(cipherIDType)) {
            parameters.put("idType", cipherIDType);
        }

        String cipherIDNo = encryptWithSm2(idNo);
        if (!TextUtils.isEmpty(cipherIDNo)) {
            parameters.put("idNo", cipherIDNo);
        }

        return parameters;
    }

    /**
     * Second collaborative step, fed by the server's reply to requestServerPubKey's parameters.
     * The server-side branch signs the server's "cdata" challenge and marks the request with flag
     * "1". The client-side branch finishes the two-party signature over the stored P10 request
     * info and assembles the P10 here.
     */
    public Map<String, String> buildCollaborativeP10(String userName, String name, String idType, String idNo, String password, JSONObject resultJson) {
        try {
            Result result = parseResult(resultJson);
            if (!TextUtils.equals("000000", result.getResultID())) {
                setResult(result);
                return null;
            }

            String pubKeyLabel = getValue("PUB_KEY_LABEL");

            if (isGenP10ByServer()) {
                // Replaces the server key stored by requestServerPubKey with the "spub" from this
                // response, which importCollaborativeCert later reads.
                putValue("SERVER_PUB_KEY", resultJson.getString("spub"));
                String finalRandom = resultJson.getString("cdata");
                String signature = jointer.doSignForServerNative(null, pubKeyLabel, password, finalRandom);

                Map<String, String> parameters = new HashMap<>();

                parameters.put("username", userName);
                parameters.put("cdata", signature);
                parameters.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
                parameters.put("flag", "1");


                String cipherName = encryptWithSm2(name);
                if (!TextUtils.isEmpty(cipherName)) {
                    parameters.put("name", cipherName);
                }

                String cipherIDType = encryptWithSm2(idType);
                if (!TextUtils.isEmpty(cipherIDType)) {
                    parameters.put("idType", cipherIDType);
                }

                String cipherIDNo = encryptWithSm2(idNo);
                if (!TextUtils.isEmpty(cipherIDNo)) {
                    parameters.put("idNo", cipherIDNo);
                }

                return parameters;
            } else {
                // Stored as a Long by requestServerPubKey; 0 there means no homomorphic key was
                // created.
                long homoKeyLabel = (Long) getValue("HOMO_KEY_LABEL");
                byte[] session = getValue("COLLABORATE_SESSION");
                byte[] p10ReqInfo = getValue("P10_REQ_INFO");
                String finalPubKey = getValue("FINAL_PUB_KEY");

                String data = resultJson.getString("data");
                // Consumes the session bytes saved by signPlainInitNative together with the
                // server's "data" to produce the final signature.
                String signature = jointer.signFinalNative(null, pubKeyLabel, homoKeyLabel, password, session, data, true);

                // The homomorphic key is only deleted after signFinalNative has used it; deleting
                // it first would leave the signature step without its key. A label of 0 is skipped
                // because no key was created.
                if (isCollaborativeMode() && 0 != homoKeyLabel) {
                    jointer.deleteHomoKeyNative(homoKeyLabel);
                }
                // Combines the request info stored earlier with the finished signature, so the
                // signed bytes and the P10 body come from the same stored value.
                String p10 = jointer.makeSM2P10Native(p10ReqInfo, signature);

                Map<String, String> parameters = new HashMap<>();
                parameters.put("username", userName);
                parameters.put("p10", p10);
                parameters.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
                String cipherName = encryptWithSm2(name);
                if (!TextUtils.isEmpty(cipherName)) {
                    parameters.put("name", cipherName);
                }

                String cipherIDType = encryptWithSm2(idType);
                if (!TextUtils.isEmpty(cipherIDType)) {
                    parameters.put("idType", cipherIDType);
                }

                String cipherIDNo = encryptWithSm2(idNo);
                if (!TextUtils.isEmpty(cipherIDNo)) {
                    parameters.put("idNo", cipherIDNo);
                }

                return parameters;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "协同P10失败:JSON异常", e);
            setResult(new Result("IE1008"));
            return null;
        }
    }

    public boolean changePIN(String userName, String oldPIN, String newPIN) {
        return cert.changePINNative(userName, oldPIN, newPIN);
    }

    public byte[] externalOpenEnvelope(String userName, String strInput, String password, String otherCert) {
        InfosecSign sign = new InfosecSign();
        return sign.externalOpenEnvelopeNative(userName, strInput, password, otherCert);
    }

    public byte[] certDecrypt(String userName, String pubKeyLabel, byte[] input) {
        return cert.certDecryptCipherNative(pubKeyLabel, userName, input);
    }

    public byte[] certEncrypt(String userName, byte[] input) {
        // Encrypts to the user's own stored encryption certificate, fetched by name just before
        // the call.
        String encryptCert= cert.getEncryptCertNative(userName);
        return cert.certEncryptDataNative(encryptCert, input);
    }

    /**
     * Last collaborative step: imports the issued certificate(s) using the key label and server
     * key stored by the earlier steps. JSON errors give IE1008 with the raw response.
     */
    public Result importCollaborativeCert(String userName, String password, JSONObject resultJson) {
        try {
            Result result = parseResult(resultJson);
            if (!TextUtils.equals("000000", result.getResultID())) {
                return result;
            }

            String pubKeyLabel = getValue("PUB_KEY_LABEL");
            String serverPubKey = getValue("SERVER_PUB_KEY");

            String p7b = resultJson.getString("p7b");
            boolean imported = false;
            // In the paired case the signing certificate is imported first; only after that
            // succeeds is "tempukey" decrypted with the collaborative key and "cdata", giving the
            // value that unlocks the encrypted private key of the encryption certificate. Each
            // failure returns IE1003 with a message naming the failing step.
            if (resultJson.has("p7dataenc") && isPairedCert()) {
                String encP7B = resultJson.getString("p7dataenc");
                String encPriKey = resultJson.getString("encprivatekey");
                String encRandomLabel = resultJson.getString("tempukey");

                String finalRandom = resultJson.getString("cdata");

                imported = jointer.importHomoSignCertNative(p7b, userName, password, pubKeyLabel, serverPubKey);
                if (!imported) {
                    IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:导入协同签名证书失败", new String[]{p7b, encP7B, encRandomLabel, finalRandom});
                    return new Result("IE1003", "导入协同签名证书失败");
                }

                // "tempukey" arrives as Base64 without line breaks and is decoded to raw bytes
                // before decryption.
                byte[] randomLabel = jointer.decryptCipherNative(userName, pubKeyLabel, password, finalRandom, Base64.decode(encRandomLabel, Base64.NO_WRAP));
                imported = jointer.importHomoEncCertNative(userName,pubKeyLabel, password, encP7B, encPriKey, randomLabel);
                if (!imported) {
                    IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:导入协同加密证书失败", new String[]{p7b, encP7B, encRandomLabel, finalRandom});
                    return new Result("IE1003", "导入协同加密证书失败");
                }
            }  else {
                imported = jointer.importHomoSignCertNative(p7b, userName, password, pubKeyLabel, serverPubKey);
            }

            // Only the non-paired branch can reach here with imported false; the paired branch has
            // already returned on either failure.
            return new Result(imported ? resultJson.getString("resultcode") : "IE1003");
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "协同证书失败:JSON异常", e);
            return new Result("IE1008", resultJson.toString());
        }
    }

    public String makeEnvelope(String userName, String otherCert, byte[] plainData) {
        InfosecSign sign = new InfosecSign();
        // The final argument is fixed at false for envelopes built with the stored certificate of
        // userName.
        return sign.makeEnvelopeNative(userName, otherCert, plainData, false);
    }

    public byte[] openEnvelope(String keyLabel, String strInput, String password) {

        InfosecSign sign = new InfosecSign();
        // Opens with the key behind keyLabel, unlocked by password; the flag is fixed at false, as
        // in makeEnvelope.
        return sign.openEnvelopeNative(strInput, keyLabel, password, false);
    }
    public String externalMakeEnvelope(String certBase64, String userName, byte[] data) {
        // Envelopes data to a caller-supplied Base64 certificate rather than one stored on the
        // device.
        InfosecSign sign = new InfosecSign();
        return sign.externalMakeEnvelopeNative(certBase64, userName, data);
    }


    /**
     * First collaborative step, run on the server's reply carrying its "publickey". Both branches
     * store PUB_KEY_LABEL and SERVER_PUB_KEY for later steps. Each request includes a "num" value
     * from InfosecOTP, computed from the seed named "<user>_COLLABORATIVE_OTP_SEED" (e.g.
     * "alice_COLLABORATIVE_OTP_SEED") and the current time in whole seconds (milliseconds / 1000).
     */
    public Map<String, String> requestServerPubKey(String userName, String password, JSONObject resultJson) {
        try {
            Result result = parseResult(resultJson);
            if (!TextUtils.equals("000000", result.getResultID())) {
                setResult(result);
                return null;
            }

            String serverPubKey = resultJson.getString("publickey");

            String algorithm = resultJson.optString("algorithm");
            String keyLength = resultJson.optString("keylength");

            // Same "user@device" form as in buildP10Request; only the client-side branch uses it,
            // for the P10 request info.
            String subject = userName.concat("@").concat(DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));

            if (isGenP10ByServer()) {
                // With a null server key the native call returns only the key label and the client
                // public value; the P10 is left to the server.
                String[] keyShare = jointer.genHomoP10PubKeyNative(password, null);
                String pubKeyLabel = keyShare[0];
                String clientPubKey = keyShare[1];

                putValue("PUB_KEY_LABEL", pubKeyLabel);
                putValue("SERVER_PUB_KEY", serverPubKey);

                Map<String, String> parameters = new HashMap<>();
                parameters.put("username", userName);
                // This is the second element returned by genHomoP10PubKeyNative, sent as the
                // client public value "cpub".
                parameters.put("cpub", clientPubKey);
                parameters.put("num", new InfosecOTP().getOTP(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"), userName, "GUOMI", System.currentTimeMillis() / 1000L, null, 6, 60));
                parameters.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));

                return parameters;
            } else {
                // Given the server key, element 2 holds the combined final public key, which the
                // P10 request info is built around.
                String[] keyShare = jointer.genHomoP10PubKeyNative(password, serverPubKey);
                String pubKeyLabel = keyShare[0];
                String clientPubKey = keyShare[1];
                String finalPubKey = keyShare[2];

                putValue("PUB_KEY_LABEL", pubKeyLabel);
                putValue("SERVER_PUB_KEY", serverPubKey);
                putValue("FINAL_PUB_KEY", finalPubKey);

                // Stays 0 unless collaborative mode creates a homomorphic key;
                // buildCollaborativeP10 checks for this 0 before deleting.
                long homoKeyLabel = 0;
                if (isCollaborativeMode()) {
                    homoKeyLabel = jointer.createHomoKeyNative(1024);
                }
                putValue("HOMO_KEY_LABEL", Long.valueOf(homoKeyLabel));

                byte[] p10ReqInfo= jointer.genSM2P10RequestInfoNative(subject, finalPubKey, false);
                putValue("P10_REQ_INFO", p10ReqInfo);

                // Element 0 is the session kept for signFinalNative in buildCollaborativeP10,
                // element 1 the init data sent to the server.
                byte[][] data = jointer.signPlainInitNative(homoKeyLabel, p10ReqInfo, finalPubKey);
                byte[] session = data[0];
                byte[] initData = data[1];

                putValue("COLLABORATE_SESSION", session);

                Map<String, String> parameters = new HashMap<>();
                parameters.put("username", userName);
                // Encoded without line breaks so the value fits in a single request parameter.
                parameters.put("initdata", Base64.encodeToString(initData, Base64.NO_WRAP));
                parameters.put("num", new InfosecOTP().getOTP(userName.concat("_").concat("COLLABORATIVE_OTP_SEED"), userName, "GUOMI", System.currentTimeMillis() / 1000L, null, 6, 60));
                parameters.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));

                return parameters;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:JSON异常", e);
            setResult(new Result("IE1008"));
            return null;
        }
    }

    /**
     * Maps a successful status reply to a Result: certstate 1, 3, 4 and 6 become IE1022, IE1023,
     * IE1024 and IE1025; e.g. certstate 3 gives IE1023. Any other state returns the "000000" parse
     * result itself. A missing or non-integer certstate gives IE1008.
     */
    public Result getCertStatus(JSONObject resultJson) {
        Result result;
        try {
            Result parseResult = parseResult(resultJson);
            if (!TextUtils.equals("000000", parseResult.getResultID())) {
                return parseResult;
            }

            int certState = resultJson.getInt("certstate");

            switch (certState) {
                case 1:
                    result = new Result("IE1022");
                    break;
                case 3:
                    result = new Result("IE1023");
                    break;
                case 4:
                    result = new Result("IE1024");
                    break;
                case 6:
                    result = new Result("IE1025");
                    break;
                default:
                    result = parseResult;
                    break;
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:JSON异常", e);
            return new Result("IE1008", resultJson.toString());
        }
    }

    public boolean certExists(String type) {
        return cert.checkCertExist(type);
    }

    public boolean clearCertData(String type) {
        return cert.clearData(type);
    }

    /**
     * An empty type or one with no stored certificate returns false without calling the native
     * delete.
     */
    public boolean deleteCert(String type) {
        if (TextUtils.isEmpty(type)) return false;
        if (!certExists(type)) return false;

        return cert.deleteCertNative(type);
    }

    public String getPublicKey(String userName){
        return cert.getPublicKey(userName);
    }

    /**
     * Returns the certificate's DER encoding as Base64 without line breaks, or null when no
     * certificate is stored or encoding fails.
     */
    public String getCertBase64(String userName) {
        String base64 = null;
        try {
            X509Certificate certificate = cert.getCert(userName);
            if (certificate != null) {
                base64 = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * Checks that collaborative enrolment can start and builds its opening request. "isnew" is "1"
     * when no certificate is stored under userName (first enrolment) and "0" otherwise; certExists
     * receives the user name as its type.
     */
    public Map<String, String> buildPubKeyParams(String userName) {
        if (TextUtils.isEmpty(userName) || !isCollaborative()) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:参数不合法", new String[] {userName});
            setResult(new Result("IE1013"));
            return null;
        }

        String algorithm = getCertAlgorithm();
        // A null algorithm fails with IE1013 here, before the RSA check could dereference it; this
        // branch writes no log entry.
        if (algorithm == null) {
            setResult(new Result("IE1013"));
            return null;
        }
        // Collaborative enrolment refuses RSA, whether written in lower or upper case.
        if (algorithm.endsWith("rsa") || algorithm.endsWith("RSA")) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取服务器公钥失败:错误的算法", new String[] {userName, algorithm});
            setResult(new Result("IE1047"));
            return null;
        }

        String deviceToken = DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext);
        boolean isP10First = !certExists(userName);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("username", userName);
        parameters.put("isnew", (isP10First ? "1" : "0"));
        parameters.put("imei", deviceToken);

        return parameters;
    }

    /**
     * Only the user name is validated; the device identifier is added without a check.
     */
    public Map<String, String> buildStatusParams(String userName) {
        if(TextUtils.isEmpty(userName)) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取状态失败:参数不合法", new String[] {userName});
            setResult(new Result("IE1013"));
            return null;
        }

        String deviceToken = DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext);
        Map<String, String> parameters = new HashMap<>();

        parameters.put("username", userName);
        parameters.put("imei", deviceToken);

        return parameters;
    }
}
