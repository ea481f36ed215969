/*
 * Builds the request parameter maps for a server-assisted PDF stamping and signing flow, and turns
 * the server's JSON replies into Result objects. The builders validate their inputs, usually
 * confirm through IMSCertAction that a certificate exists for the CN, and on a validation failure
 * store an error Result with setResult and return null. Callers must therefore check for null and
 * then read the stored result. getSignInitParams and getFinalSignParams share state through
 * putValue/getValue under the keys HOMO_KEY_LABEL and COLLABORATE_SESSION, so for a collaborative
 * signature the init step must run before the final step. The reply parsers accept only the result
 * code "000000" before they read fields, and map JSON errors to IE1008.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on IMSAction for setResult, parseResult, parseResultSafely, getValue/putValue and the
 * default preferences. Errors are reported by storing a Result, not by throwing.
 */
public class IMSPDFAction extends IMSAction {
    /**
     * Handles the certificate existence checks, the getCertInfo lookups and the Base64 export of a
     * certificate.
     */
    private IMSCertAction certAction;
    /**
     * Used only by getLocalSignParams, to sign the server's data on the device.
     */
    private IMSSignAction signAction;
    /**
     * Native bridge for collaborative and server-side signing. A key that getSignInitParams
     * creates through it is deleted through it in getFinalSignParams.
     */
    private Jointer jointer;

    /**
     * All three helpers are created here with the same context, so every method can use them
     * directly.
     */
    public IMSPDFAction(Context c) {
        super(c);
        certAction = new IMSCertAction(c);
        signAction = new IMSSignAction(c);
        jointer = new Jointer();
    }

    /**
     * Loads the whole stamp image into memory and returns it as one-line Base64. It returns null
     * after storing IE1032 when the file is missing or unreadable, or IE1051 when the image is too
     * large.
     */
    public String readFileAsBase64(File file) {
        if (file == null || !file.exists()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片不存在", "");
            Result res = new Result("IE1032");
            setResult(res);
            return null;
        }
        try {
            FileInputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[2048];
            int len = 0;
            // Copies the file in 2048-byte chunks until read returns -1 at end of stream.
            while ((len = inputStream.read(bytes)) > 0) {
                byteStream.write(bytes, 0, len);
            }
            inputStream.close();
            byte[] b = byteStream.toByteArray();
            String imgB64 = Base64.encodeToString(b, Base64.NO_WRAP);
            // KB To Byte
            int imgLimit = getDefaultPreferences().getInt("NETSEAL_IMAGE_SIZE", 0) * 1024;
            // The limit is compared with the Base64 length, which is about 4/3 of the file size.
            // For example, NETSEAL_IMAGE_SIZE 3 gives a limit of 3072 characters. A 2304-byte
            // image encodes to exactly 3072 characters and passes, because the test is strictly
            // less-than.
            if (imgLimit < imgB64.length()) {
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片过大", imgB64);
                Result res = new Result("IE1051");
                setResult(res);
                return null;
            }
            return imgB64;
        } catch (IOException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:签章图片解析失败", e);
            Result res = new Result("IE1032");
            setResult(res);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取下载签章参数
     *
     * @param certCN      证书CN
     * @param stamperType 印章类型
     * @return
     */
    public Map<String, String> getDownloadStamperParams(String certCN, int stamperType) {

        // An empty CN, or a stamperType outside the inclusive range 0 to 4, stores IE1013.
        if (TextUtils.isEmpty(certCN) || stamperType < 0 || stamperType > 4) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:参数不合法", new String[]{certCN});
            Result res = new Result("IE1013");
            setResult(res);
            return null;
        }

        // The certificate for certCN must already be present; otherwise IE1005 is stored.
        if (!certAction.certExists(certCN)) {
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:证书不存在", new String[]{certCN});
            Result res = new Result("IE1005");
            setResult(res);
            return null;
        }

        // Whatever getCertInfo returns for index 0 is sent unchanged as identification.
        String identification = certAction.getCertInfo(certCN, 0);
        Map<String, String> params = new HashMap<>();
        params.put("username", certCN);
        params.put("identification", identification);
        // Type 0 leaves stampertype out of the map. Other types are sent with a "00" prefix, so 2
        // becomes "002" and 4 becomes "004".
        if (stamperType != 0) {
            params.put("stampertype", "00".concat(String.valueOf(stamperType)));
        }
        return params;
    }

    /**
     * 获取上传PDF文件参数
     *
     * @param certCN
     * @param file
     * @return
     */
    public Map<String, String> getPdfUploadParams(String certCN, File file) {

        Result res;
        // file is dereferenced without a null check, so callers pass a non-null File. A missing
        // file or an empty CN stores IE1013 and logs both values.
        if (TextUtils.isEmpty(certCN) || !file.exists()) {
            String[] params = {certCN, file.getPath()};
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", params);
            res = new Result("IE1013");
            setResult(res);
            return null;
        }

        String filePath = file.getPath();
        String suffix = null;
        try {
            // getFileExtensionFromUrl treats its argument as a URL, so the path is encoded first.
            // Non-ASCII letters become %XX escapes and every slash becomes %2F. For example,
            // /sdcard/docs/a.pdf becomes %2Fsdcard%2Fdocs%2Fa.pdf, and pdf is still taken from
            // after the last dot.
            filePath = URLEncoder.encode(filePath, "UTF-8");
            suffix = MimeTypeMap.getFileExtensionFromUrl(filePath);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only the extension decides whether the file counts as a PDF; the bytes are not
        // inspected. An empty suffix yields no MIME type and is rejected with IE1013.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        if (!TextUtils.equals("application/pdf", mimeType)) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{certCN, file.getPath()});
            res = new Result("IE1013");
            setResult(res);
            return null;
        }

        String pdfB64 = null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len;
            // Reads in 1024-byte chunks until end of stream, then encodes the whole content as one
            // line.
            while ((len = inputStream.read(bytes)) > 0) {
                byteStream.write(bytes, 0, len);
            }
            inputStream.close();
            byte[] b = byteStream.toByteArray();
            pdfB64 = Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e);
            res = new Result("IE1015");
            setResult(res);
            return null;
        }

        // FILE_UPLOAD_PDF_SIZE is in kilobytes and is compared with the Base64 length. For
        // example, 100 allows 102400 characters, about 76800 bytes of PDF. A missing key gives 0
        // and rejects every file.
        long limit = getDefaultPreferences().getLong("FILE_UPLOAD_PDF_SIZE", 0L);
        // An empty file also fails here, because its Base64 is empty, and is reported as IE1052.
        if (TextUtils.isEmpty(pdfB64) || limit * 1024 < pdfB64.length()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", pdfB64);
            res = new Result("IE1052");
            setResult(res);
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", certCN);
        params.put("businesscode", "examplecorp");
        params.put("filename", file.getName());
        params.put("file", pdfB64);
        return params;
    }

    /**
     * 获取URL参数
     *
     * @param certCN
     * @param random
     * @return
     */
    public Map<String, String> getUrlParams(String certCN, String random) {

        // Only checks that both strings are non-empty; unlike the stamp and digest builders, it
        // makes no certificate check.
        if (TextUtils.isEmpty(certCN) || TextUtils.isEmpty(random)) {
            String[] params = {certCN, random};
            IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:参数不合法", params);
            Result res = new Result("IE1013");
            setResult(res);
            return null;
        }

        // The CN is sent twice, as username and as companyid.
        Map<String, String> params = new HashMap<>();
        params.put("username", certCN);
        params.put("companyid", certCN);
        params.put("random", random);
        params.put("business", "examplecorp");

        return params;
    }

    /**
     * 获取PDF摘要参数
     *
     * @param certCN       证书CN
     * @param random       随机数
     * @param stamperType  印章类型 0：默认使用轻签章 1：轻签章 2：指印签章 4：图片签章
     * @param pdfUrl       文件路径
     * @param pageNum      签章页数
     * @param pos          签章位置
     * @param signerRemark 签名备注
     * @return
     */
    public Map<String, String> getPdfDigestParams(String certCN, String random, int stamperType, String pdfUrl,
                                           int pageNum, Rect pos, String signerRemark) {

        // Beyond non-empty strings and a stamper type of 0 to 4, the page must be at least 1,
        // right must exceed left, and top must exceed bottom, so y grows upward. Rect(100, 700,
        // 300, 600) passes; Rect(100, 600, 300, 700) fails with IE1013.
        if (TextUtils.isEmpty(certCN)
                || TextUtils.isEmpty(random)
                || TextUtils.isEmpty(pdfUrl)
                || TextUtils.isEmpty(signerRemark)
                || stamperType < 0 || stamperType > 4
                || pageNum <= 0
                || pos == null
                || pos.top - pos.bottom <= 0
                || pos.right - pos.left <= 0) {

            // Only the string arguments and the page number are logged; the Rect is not.
            String[] params = {certCN, random, String.valueOf(pageNum), signerRemark};
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:参数不合法", params);
            Result res = new Result("IE1013");
            setResult(res);
            return null;
        }


        if (!certAction.certExists(certCN)) {
            String[] params = {certCN, random, String.valueOf(pageNum), signerRemark};
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:证书不存在", params);
            Result res = new Result("IE1005");
            setResult(res);
            return null;
        }

        //获取摘要算法;
        String digestAlg = "SM3";
        X509Certificate cert = new InfosecCert().getCert(certCN);
        String signAlg = cert.getSigAlgName();
        if (!TextUtils.isEmpty(signAlg) && (signAlg.endsWith("RSA") || signAlg.endsWith("rsa"))) {
            String[] splits = signAlg.split("with");
            digestAlg = splits[0]; //获取签名前面的摘要算法
        }

        // certBase64 stays null if encoding fails. The catch stores IE1013, and the empty check
        // below then returns null.
        String certBase64 = null;
        try {
            byte[] bytes = cert.getEncoded();
            certBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (CertificateEncodingException e) {
            IMSSdk.mLogger.log(Level.SEVERE, "获取PDF摘要失败:无法解析证书", cert.getSubjectDN());
            Result res = new Result("IE1013");
            setResult(res);
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(certBase64)) {
            return null;
        }
        //取证书base64不加：\r\n
        Map<String, String> params = new HashMap<>();
        params.put("digestalg", digestAlg);
        params.put("random", random);
        params.put("cert", certBase64);
        //得到PDF文件Hash值
        params.put("fileHash", pdfUrl);
        params.put("reason", signerRemark);
        //印章位置（跟坐标系相关）
        params.put("pos", String.valueOf(pos.left) + "@"
                + String.valueOf(pos.bottom) + "@"
                + String.valueOf(pos.right) + "@"
                + String.valueOf(pos.top));
        params.put("username", certCN);
        params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
        //签章页数
        params.put("page", String.valueOf(pageNum));
        params.put("companyid", certCN);

        // Follows the same prefix rule as getDownloadStamperParams; type 0 omits the key.
        if (stamperType != 0) {
            params.put("stampertype", "00".concat(String.valueOf(stamperType)));
        }
        return params;

    }

    /**
     * 上传签章图片参数
     *
     * @param certCN      证书CN
     * @param dataB64     签章图片
     * @param signB64     签章图片数字签名
     * @param type        印章类型 0：默认使用轻签章 1：轻签章 2：指印签章 4：图片签章
     * @param companyName 签章时单位名称
     * @return
     */
    public Map<String, String> getUploadSignParams(String certCN, String dataB64, String signB64, int type, String companyName) {

        // companyName is the only argument that is not validated. type must be 0 to 4, and the
        // image and its signature must be non-empty.
        if (TextUtils.isEmpty(certCN)
                || TextUtils.isEmpty(dataB64)
                || TextUtils.isEmpty(signB64)
                || type < 0 || type > 4) {

            String[] params = {certCN, dataB64, signB64, String.valueOf(type)};
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:参数不合法", params);
            Result res = new Result("IE1013");
            setResult(res);
            return null;
        }

        if (!certAction.certExists(certCN)) {
            String[] params = {certCN, dataB64, signB64, String.valueOf(type)};
            IMSSdk.mLogger.log(Level.SEVERE, "上传签章失败:证书不存在", params);
            Result res = new Result("IE1005");
            setResult(res);
            return null;
        }

        // The certificate Base64 comes from IMSCertAction here, whereas getPdfDigestParams encodes
        // the X509Certificate itself.
        String certBase64 = certAction.getCertBase64(certCN);

        Map<String, String> params = new HashMap<>();
        params.put("username", certCN);
        // A null or empty companyName leaves the key out rather than sending an empty value.
        if (!TextUtils.isEmpty(companyName)) {
            params.put("companyname", companyName);
        }
        // 证书
        params.put("cert", certBase64);
        //base64编码签章数据
        params.put("picdata", dataB64);
        if (type != 0) {
            //印章类型
            params.put("stampertype", "00".concat(String.valueOf(type)));
        }
        //原始签章数据
        params.put("picsignature", signB64);
        params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));

        return params;
    }


    /**
     * 获取最终接口上传参数
     *
     * @param certCN
     * @param random
     * @param response
     * @return
     */
    public Map<String, String> getFinalSignParams(String certCN, String pdfUrl, String random, JSONObject response) {

        try {
            // This is the final step of the collaborative flow and reads what getSignInitParams
            // stored. The check covers only the three strings; a null response would fail inside
            // parseResult.
            if (TextUtils.isEmpty(certCN) || TextUtils.isEmpty(pdfUrl)
                    || TextUtils.isEmpty(random)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", response);
                Result res = new Result("IE1013");
                setResult(res);
                return null;
            }

            Result result = parseResult(response);
            String resCode = result.getResultID();
            // When the server's result code is not "000000", its parsed Result is stored
            // unchanged.
            if (!TextUtils.equals("000000", resCode)) {
                setResult(result);
                return null;
            }
            //获取上次的对称密钥标识
            long homoKeyLabel = (Long) getValue("HOMO_KEY_LABEL");
            byte[] session = getValue("COLLABORATE_SESSION");
            //解析HASH签名请求返回的服务器签名数据
            String serverSignData = response.getString("data");
            // Combines the CN, the stored label and session, the PDF reference and the server data
            // into the final signature. An empty return is treated as failure below.
            String signature = jointer.signFinalNative(certCN, null, homoKeyLabel, pdfUrl, session, serverSignData, true);
            // The temporary key is deleted right after use and before the signature is checked, so
            // it is removed even when combining failed. A label of 0 means no key was created.
            if (isCollaborativeMode() && 0L != homoKeyLabel) {
                jointer.deleteHomoKeyNative(homoKeyLabel);
            }
            if (TextUtils.isEmpty(signature)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:合成签名失败",
                        new String[]{certCN, pdfUrl, String.valueOf(homoKeyLabel), String.valueOf(session), random});
                Result res = new Result("IE1048");
                setResult(res);
                return null;
            }
            X509Certificate cert = new InfosecCert().getCert(certCN);
            // The certificate's public key algorithm name, such as "RSA", is sent as signalg.
            String algorithm = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(algorithm)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", certCN);
                Result res = new Result("IE1047");
                setResult(res);
                return null;
            }

            Map<String, String> params = new HashMap<>();
            params.put("signalg", algorithm);
            params.put("random", random);
            params.put("username", certCN);
            params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
            //返回签名值base64编码
            params.put("data", signature);

            return params;

        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", response);
            Result res = new Result("IE1008");
            setResult(res);
            return null;
        }
    }

    /**
     * 拼装获取服务器HASH签名数据的入参
     *
     * @param certCN
     * @param response
     * @return
     */
    public Map<String, String> getSignInitParams(String certCN, JSONObject response) {

        // certCN is not checked here. It is used for the certificate lookup and to build the OTP
        // seed alias.
        try {
            Result result = parseResult(response);
            String resCode = result.getResultID();
            if (!TextUtils.equals("000000", resCode)) {
                setResult(result);
                return null;
            }

            X509Certificate cert = new InfosecCert().getCert(certCN);
            String algorithm = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(algorithm)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", certCN);
                Result res = new Result("IE1047");
                setResult(res);
                return null;
            }

            Map<String, String> params = new HashMap<>();
            //对数字摘要进行签名请求返回的服务器摘要和摘要签名
            byte[] serverHashData_signature = Base64.decode(response.getString("data"), Base64.NO_WRAP);
            //协同签名步骤
            long homoKeyLabel = 0l;
            // Only in collaborative mode is a fresh key created through jointer; otherwise the
            // label stays 0.
            if (isCollaborativeMode()) {
                homoKeyLabel = jointer.createHomoKeyNative(1024);
            }
            // Stored under a fixed key name so that getFinalSignParams can read it back later in
            // the same flow.
            putValue("HOMO_KEY_LABEL", homoKeyLabel);
            byte[][] keys;
            keys = jointer.signHashInitNative(homoKeyLabel, serverHashData_signature);
            byte[] session = keys[0]; //协同签名id标识,jointer各个函数调用所需
            byte[] initData = keys[1]; //原摘要的服务器MAC信息
            // The session stays on the device for getFinalSignParams. Only the init data is sent,
            // as one-line Base64.
            putValue("COLLABORATE_SESSION", session);
            params.put("username", certCN);
            params.put("initdata", Base64.encodeToString(initData, Base64.NO_WRAP));
            // 添加OTP
            InfosecOTP otp = new InfosecOTP();
            // The seed alias is derived from the CN: "user01" gives
            // "user01_COLLABORATIVE_OTP_SEED". The time is passed in whole seconds.
            String alias = certCN.concat("_").concat("COLLABORATIVE_OTP_SEED");
            String otpValue = otp.getOTP(alias, certCN, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60);
            params.put("num", otpValue);
            params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));
            return params;

        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON解析失败", response);
            Result res = new Result("IE1008");
            setResult(res);
            return null;
        }
    }


    /**
     * 获取上传签章后的PDF文件参数
     *
     * @param certCN   证书CN
     * @param signFile 签章后的PDF文件
     * @return Map
     */
    public Map<String, String> getSignedPdfParams(String certCN, File signFile) {

        Result res;
        // Validation and reading match getPdfUploadParams, except that the path goes to
        // getFileExtensionFromUrl without URL-encoding.
        if (TextUtils.isEmpty(certCN) || !signFile.exists()) {
            String[] params = {certCN, signFile.getPath()};
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:参数不合法", params);
            res = new Result("IE1013");
            setResult(res);
            return null;
        }

        String filePath = signFile.getPath();
        String suffix = MimeTypeMap.getFileExtensionFromUrl(filePath);

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        if (!TextUtils.equals("application/pdf", mimeType)) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:非PDF文件", new String[]{certCN, signFile.getPath()});
            res = new Result("IE1013");
            setResult(res);
            return null;
        }

        String pdfB64 = null;
        try {
            FileInputStream inputStream = new FileInputStream(signFile);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len;
            while ((len = inputStream.read(bytes)) > 0) {
                byteStream.write(bytes, 0, len);
            }
            inputStream.close();
            byte[] b = byteStream.toByteArray();
            pdfB64 = Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:IO读写异常", e);
            res = new Result("IE1015");
            setResult(res);
            return null;
        }

        long limit = getDefaultPreferences().getLong("FILE_UPLOAD_PDF_SIZE", 0L);
        // The same kilobyte limit against the Base64 length applies, and an empty file is rejected
        // with IE1052.
        if (TextUtils.isEmpty(pdfB64) || limit * 1024 < pdfB64.length()) {
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:PDF文件过大", pdfB64);
            res = new Result("IE1052");
            setResult(res);
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("signedpdfinhex", pdfB64);
        // filelength is the Base64 length, not the PDF's byte size; a 3000-byte file gives 4000.
        params.put("filelength", String.valueOf(pdfB64.length()));
        return params;
    }


    /**
     * 获取本地签章参数
     *
     * @param certCN
     * @param random
     * @param response
     * @return
     */
    public Map<String, String> getLocalSignParams(String certCN, String pdfUrl, String random, JSONObject response) {

        try {
            // Signs the server's data on the device with IMSSignAction instead of jointer. Empty
            // strings store IE1013, and a non-success reply stores the server's Result.
            if (TextUtils.isEmpty(certCN) || TextUtils.isEmpty(pdfUrl)
                    || TextUtils.isEmpty(random)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", response);
                Result res = new Result("IE1013");
                setResult(res);
                return null;
            }

            Result result = parseResult(response);
            String resCode = result.getResultID();
            if (!TextUtils.equals("000000", resCode)) {
                setResult(result);
                return null;
            }

            X509Certificate cert = new InfosecCert().getCert(certCN);
            String algorithm = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(algorithm)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", certCN);
                Result res = new Result("IE1047");
                setResult(res);
                return null;
            }

            // The map is filled before signing, but it is returned only when a signature is
            // produced.
            Map<String, String> params = new HashMap<>();
            params.put("signalg", algorithm);
            params.put("random", random);
            params.put("username", certCN);
            params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));

            //解析HASH签名请求返回的服务器签名数据
            byte[] serverSignData = Base64.decode(response.getString("data"), Base64.NO_WRAP);

            //对服务器返回的签名数据再签名一次
            String signature;
            String certBase64 = null;
            try {
                byte[] bytes = cert.getEncoded();
                certBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            // 8: 证书签名算法
            String algName = certAction.getCertInfo(certBase64, 8);
            if (algName.contains("SM3") || algName.contains("sm3")) {
                signature = signAction.signHash(certCN, pdfUrl, serverSignData, 0, "SM3");
            } else {
                signature = signAction.signData(certCN, pdfUrl, serverSignData, 0);
            }
            // An empty signature from either path stores IE1007.
            if (TextUtils.isEmpty(signature)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", result.getResultID());
                Result res = new Result("IE1007");
                setResult(res);
                return null;
            }
            //返回签名值base64编码
            params.put("data", signature);

            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取服务端签章参数
     *
     * @param certCN
     * @param pdfUrl
     * @param random
     * @param response
     * @return
     */
    public Map<String, String> getServerSignParams(String certCN, String pdfUrl, String random, JSONObject response) {

        try {
            // Same checks as getLocalSignParams, but the signature comes from jointer rather than
            // IMSSignAction.
            if (TextUtils.isEmpty(certCN)
                    || TextUtils.isEmpty(pdfUrl)
                    || TextUtils.isEmpty(random)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:参数为空", response);
                Result res = new Result("IE1013");
                setResult(res);
                return null;
            }

            Result result = parseResult(response);
            String resCode = result.getResultID();
            if (!TextUtils.equals("000000", resCode)) {
                setResult(result);
                return null;
            }

            X509Certificate cert = new InfosecCert().getCert(certCN);
            String algorithm = cert.getPublicKey().getAlgorithm();
            if (TextUtils.isEmpty(algorithm)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:无法获取证书算法", certCN);
                Result res = new Result("IE1047");
                setResult(res);
                return null;
            }

            Map<String, String> params = new HashMap<>();
            params.put("signalg", algorithm);
            params.put("random", random);
            params.put("username", certCN);
            params.put("imei", DeviceIdentifier.getDeviceIdentifier(IMSSdk.mContext));

            // 作为二级密码,默认为null
            String inData = response.getString("data");
            // Unlike the local variant, the data string is passed without decoding, together with
            // the CN and pdfUrl.
            String signature = jointer.doSignForServerNative(certCN, null, pdfUrl, inData);

            // As in the local variant, the prefilled map is returned only when the signature is
            // non-empty.
            if (TextUtils.isEmpty(signature)) {
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:签名失败", result.getResultID());
                Result res = new Result("IE1007");
                setResult(res);
                return null;
            }
            //返回签名值base64编码
            params.put("data", signature);
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 返回URL结果
     *
     * @param rbody
     * @return Result
     */
    public Result getPdfUrl(JSONObject rbody) {

        // Non-success replies come back exactly as parsed, with nothing stored through setResult.
        try {
            Result result = parseResult(rbody);
            String resCode = result.getResultID();
            if (!TextUtils.equals("000000", resCode)) {
                return result;
            }
            String pdfUrl = rbody.getString("pdfurl");
            // 用于生成二维码的pdf ，只获取url
            JSONObject jsonBody = new JSONObject();
            // Builds host + "/MAuthServer/" + pdfurl with no slash handling, so host H and pdfurl
            // a/b.pdf give H/MAuthServer/a/b.pdf.
            String host = IMSSdk.networkInterface.getExactHost().concat("/MAuthServer/");
            String url = host.concat(pdfUrl);
            jsonBody.put("url", url);
            jsonBody.put("fileHash", rbody.getString("fileHash"));
            // random is optional here, but fileHash is required; a missing fileHash ends in
            // IE1008.
            if (rbody.has("random")) {
                jsonBody.put("random", rbody.optString("random"));
            }
            // The Result carries the server's own resultcode, with the JSON text as its payload.
            return new Result(rbody.getString("resultcode"), jsonBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "获取URL失败:JSON异常", e);
            // On a JSON error, IE1008 is returned along with the raw reply text.
            return new Result("IE1008", rbody.toString());
        }
    }

    /**
     * 上传本地文件（复杂）
     *
     * @param rbody
     * @return Result
     */
    public Result getRandomResult(JSONObject rbody) {

        try {
            Result result = parseResult(rbody);
            String resCode = result.getResultID();
            if (!TextUtils.equals("000000", resCode)) {
                return result;
            }
            // A missing random field throws JSONException and yields IE1008.
            String random = rbody.getString("random");
            return new Result(rbody.getString("resultcode"), random);

        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:JSON异常", e);
            return new Result("IE1008", rbody.toString());
        }
    }


    /**
     * 解析二维码数据
     *
     * @param qrCodeData
     * @return String
     */
    public String parseQrCodeData(String qrCodeData) {

        Result res;
        if (TextUtils.isEmpty(qrCodeData)) {
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:参数不合法", new String[]{qrCodeData});
            res = new Result("IE1013");
            setResult(res);
            return null;
        } else {
            // split takes a regex, so the bar is escaped. Trailing empty parts are dropped:
            // "a|b|c" returns "b", but "a|b|" has only two parts and is rejected.
            String[] splits = qrCodeData.split("\\|");
            if (splits.length >= 3) {
                return splits[1];
            }
            IMSSdk.mLogger.log(Level.SEVERE, "解析二维码数据失败:二维码不合法", new String[]{qrCodeData});
            res = new Result("IE1013");
            setResult(res);
            return null;
        }
    }

    /**
     * 下载签章图像
     *
     * @param rbody
     * @return Result
     */
    public Result getStamperImage(JSONObject rbody) {

        try {
            Result result = parseResult(rbody);
            String resCode = result.getResultID();
            if (!TextUtils.equals("000000", resCode)) {
                return result;
            }
            // The image string is returned unchanged as the payload; it is not decoded here.
            String stamperImg = rbody.getString("stamperImg"); //base64编码
            return new Result(rbody.getString("resultcode"), stamperImg);

        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "下载签章失败:JSON异常", e);
            return new Result("IE1008", rbody.toString());
        }
    }

    /**
     * 获取签章URL
     *
     * @param rbody
     * @return Result
     */
    public Result getSignUrl(JSONObject rbody) {

        try {
            Result result = parseResult(rbody);
            String resCode = result.getResultID();
            if (!TextUtils.equals("000000", resCode)) {
                return result;
            }

            String signUrl = rbody.getString("url");
            JSONObject jsonBody = new JSONObject();
            // Unlike getPdfUrl, the url field is appended directly to the host without
            // "/MAuthServer/", and random is required.
            String host = IMSSdk.networkInterface.getExactHost();
            String url = host.concat(signUrl);
            jsonBody.put("url", url);
            jsonBody.put("fileHash", rbody.getString("fileHash"));
            jsonBody.put("random", rbody.getString("random"));
            return new Result(rbody.getString("resultcode"), jsonBody.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:JSON异常", e);
            return new Result("IE1008", rbody.toString());
        }
    }

    /**
     * 获取签名结果
     *
     * @param rbody
     * @return Result
     */
    public Result getSignResult(JSONObject rbody) {
        // Delegates to parseResultSafely, as getVerifyResult does; no fields are extracted.
        return parseResultSafely(rbody);
    }

    /**
     * 获取验证结果
     *
     * @param rbody
     * @return Result
     */
    public Result getVerifyResult(JSONObject rbody) {
        return parseResultSafely(rbody);
    }

}
