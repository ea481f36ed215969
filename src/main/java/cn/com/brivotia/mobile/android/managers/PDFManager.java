/*
 * Runs the PDF seal and PDF signing workflows against the server. Most public methods follow one
 * pattern: build a request map with IMSPDFAction, post it to "/" + IMSSdk.APP_NAME + an endpoint,
 * and hand the parsed Result to the caller's listener. Seal registration and update first sign the
 * base64 image through SignManager and then upload it. PDF signing is a chain: PIN check, digest
 * request, then one of three signing routes chosen by the collaborative and pdfSignMode flags.
 * Each route ends with a signed-URL result. A null parameter map stops a flow before any request
 * is sent, and the error then comes from imsPDFAction.getResult().
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSPDFAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Keep
public class PDFManager {
    /**
     * Builds every request map and parses every response in this manager. It also supplies the
     * error Result whenever one of its builders returns null.
     */
    private IMSPDFAction imsPDFAction;
    /**
     * Used only by seal registration and update, to sign the base64 image before it is uploaded.
     */
    private SignManager signManager;

    /**
     * Both helpers get the given context. signPDF and SignManager's PIN check instead build a
     * CertManager from IMSSdk.mContext, so that global context must also be set.
     */
    public PDFManager(Context context) {
        imsPDFAction = new IMSPDFAction(context);
        signManager = new SignManager(context);
    }

    /**
     * 二维码随机数获取
     *
     * @param certID 证书id
     * @param file   图片
     * @param result 返回
     */
    public void randomFromFile(final String certID, File file, final Result.ResultListener result) {
        // A null map means the certificate id or file could not be turned into upload parameters.
        // The listener then gets imsPDFAction.getResult() and no request is sent.
        Map<String, String> param = imsPDFAction.getPdfUploadParams(certID, file);
        if (param == null) {
            result.handleResult(imsPDFAction.getResult());
            return;
        }
        // The path is "/" + APP_NAME + endpoint, the scheme every request in this class uses.
        // getRandomResult turns the reply into the Result.
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/stamper/qrcode/image/get/base64"), param, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                result.handleResult(imsPDFAction.getRandomResult(response));
            }

            @Override
            public void onFailed(String errMsg) {
                // A transport failure becomes IE1031 carrying the network error text. It is logged
                // at SEVERE after the listener has already been called.
                Result ret = new Result("IE1031", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "上传本地文件失败:".concat(errMsg));
            }
        });
    }

    /**
     * 二维码解析
     */
    public String randomFromQR(String content) {
        // Parses synchronously and returns a plain string, with no network call and no Result
        // wrapper.
        return imsPDFAction.parseQrCodeData(content);
    }

    /**
     * 注册电子签章
     *
     * @param certID     证书id
     * @param file       签章图像文件
     * @param pdfType    二维码类型
     * @param changeable 是否需要修改
     * @param result     返回
     */
    public void registeSealer(final String certID, final String pin, File file, final int pdfType, final String changeable, final Result.ResultListener result) {
        // A null or empty base64 string stops the flow before signing, and the listener gets the
        // action's error result.
        String base64 = imsPDFAction.readFileAsBase64(file);
        if (TextUtils.isEmpty(base64)) {
            result.handleResult(imsPDFAction.getResult());
            return;
        }
        // Signs the bytes of the base64 text, not the raw file bytes, with format 0. SignManager
        // checks the arguments, the certificate and the PIN before it signs.
        signManager.sign(certID, pin, base64.getBytes(), 0, new Result.ResultListener() {
            @Override
            public void handleResult(Result ret) {
                // "000000" is the success code across these managers. On success the signature is
                // carried in the result description.
                if (TextUtils.equals("000000", ret.getResultID())) {
                    String sign = ret.getResultDesc();
                    // Uploads the same base64 string that was signed, together with its signature.
                    // update=false makes doSealerUpload use the register endpoint.
                    doSealerUpload(certID, base64, sign, pdfType, changeable, false, result);
                } else {
                    result.handleResult(ret);
                    IMSSdk.mLogger.log(Level.SEVERE, "签章注册失败:".concat(ret.toString()));
                }
            }
        });

    }

    /**
     * 修改电子签章
     *
     * @param certID     证书id
     * @param file       电子签章
     * @param pdfType    二维码类型
     * @param changeable 是否可修改
     * @param result     返回
     */
    public void updateSealer(final String certID, final String pin, File file, final int pdfType, final String changeable, final Result.ResultListener result) {
        // Same checks and signing as registeSealer. The two methods differ only in the update flag
        // and the log message.
        String base64 = imsPDFAction.readFileAsBase64(file);
        if (TextUtils.isEmpty(base64)) {
            result.handleResult(imsPDFAction.getResult());
            return;
        }
        signManager.sign(certID, pin, base64.getBytes(), 0, new Result.ResultListener() {
            @Override
            public void handleResult(Result ret) {
                if (TextUtils.equals("000000", ret.getResultID())) {
                    String sign = ret.getResultDesc();
                    // update=true makes doSealerUpload post to the update endpoint instead of
                    // register.
                    doSealerUpload(certID, base64, sign, pdfType, changeable, true, result);
                } else {
                    result.handleResult(ret);
                    IMSSdk.mLogger.log(Level.SEVERE, "签章更新失败:".concat(ret.toString()));
                }
            }
        });

    }

    /**
     * 下载PDF文件
     *
     * @param certID     证书id
     * @param qrCodeData 二维码数据
     * @param result     返回
     */
    public void downloadPDF(final String certID, final String qrCodeData, final Result.ResultListener result) {
        // Parameters come from the certificate id and the scanned QR data. A null map ends the
        // call with the action's error result.
        Map<String, String> param = imsPDFAction.getUrlParams(certID, qrCodeData);
        if (param == null) {
            result.handleResult(imsPDFAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/stamper/sign/pdf/plain/download"), param, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                // The Result comes from getPdfUrl. Nothing in this method writes a file.
                result.handleResult(imsPDFAction.getPdfUrl(response));
            }

            @Override
            public void onFailed(String errMsg) {
                // A transport failure here becomes IE1034.
                Result ret = new Result("IE1034", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "PDF下载失败:".concat(errMsg));
            }
        });
    }

    /**
     * 签章下载
     *
     * @param certID 证书id
     * @param expId  二维码类型
     * @param result 返回
     */
    public void downloadSealer(final String certID, final int expId, final Result.ResultListener result) {
        // expId goes to the parameter builder unchanged. A null map stops the call before any
        // request is sent.
        Map<String, String> param = imsPDFAction.getStamperDownloadParams(certID, expId);
        if (param == null) {
            result.handleResult(imsPDFAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/stamper/stamper/get"), param, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                // getStamperImage builds the result from the reply. A transport failure becomes
                // IE1033.
                result.handleResult(imsPDFAction.getStamperImage(response));
            }

            @Override
            public void onFailed(String errMsg) {
                Result ret = new Result("IE1033", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "签章下载失败:".concat(errMsg));
            }
        });
    }

    /**
     * 签名服务初始化，带PIN校验
     *
     * @param certID        证书id
     * @param hashAlg       hash算法
     * @param pdf           签名文件
     * @param attachContent 附加内容
     * @param signLevel     签名等级
     * @param reason        签名原因
     * @param result        返回
     */
    public void signPDF(final String certID, final String pin, int hashAlg, final String pdf, final String attachContent,
                        int signLevel, final Rect rect, String reason, final Result.ResultListener result) {
        // A new CertManager on the global IMSSdk.mContext is built on every call. The PIN is
        // verified before any PDF data is sent.
        CertManager certManager = new CertManager(IMSSdk.mContext);
        certManager.verifyPIN(certID, pin, new Result.ResultListener() {
            @Override
            public void handleResult(Result ret) {
                if (TextUtils.equals("000000", ret.getResultID())) {
                    // Only a successful PIN check starts the chain doPDFDigest, then doSignPDF,
                    // then in one route doPDFcollaborateSign. Any other result goes straight back
                    // to the caller.
                    doPDFDigest(certID, pin, hashAlg, pdf, attachContent, signLevel, rect, reason, result);
                } else {
                    result.handleResult(ret);
                }
            }
        });
    }

    /**
     * PDF验签
     *
     * @param certID 证书id
     * @param file   验签文件
     * @param result 返回
     */
    public void verifyPDFFile(final String certID, File file, final Result.ResultListener result) {
        // Parameters come from the signed file. A null map ends the call with the action's error
        // result.
        Map<String, String> param = imsPDFAction.getSignedPdfParams(certID, file);
        if (param == null) {
            result.handleResult(imsPDFAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/pdfSignedVerifyContent.do"), param, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                result.handleResult(imsPDFAction.getVerifyResult(response));
            }

            @Override
            public void onFailed(String errMsg) {
                // This failure shares IE1035 with the whole signing chain, so the code alone does
                // not tell a failed verification request from a failed signing request.
                Result ret = new Result("IE1035", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "PDF验签失败:".concat(errMsg));
            }
        });
    }

    private void doPDFDigest(String certID, String pin, int hashAlg, String pdf, String addContent, int signLevel, Rect rect, String reason, Result.ResultListener result) {
        // Passes the PDF, hash algorithm, attached content, sign level, rectangle and reason to
        // the builder. rect and reason are used nowhere else in the chain.
        Map<String, String> params = imsPDFAction.getPdfDigestParams(certID, pdf, hashAlg, addContent, signLevel, rect, reason);
        if (params == null) {
            result.handleResult(imsPDFAction.getResult());
            return;
        }
        String url;
        // If both collaborative and pdfSignMode are true, the data goes to initPdfData.do; every
        // other combination goes to getPdfData.do. doSignPDF reads the same two flags again, so
        // they must not change between the two steps.
        if (imsPDFAction.isCollaborative() && imsPDFAction.isPdfSignMode()) {
            url = "/pdf/initPdfData.do";
        } else {
            url = "/pdf/getPdfData.do";
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat(url), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                // Passes the raw JSON reply on unparsed. doSignPDF gives it to the parameter
                // builder of the chosen route.
                doSignPDF(certID, pin, pdf, response, result);
            }

            @Override
            public void onFailed(String errMsg) {
                Result ret = new Result("IE1035", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:".concat(errMsg));
            }
        });
    }

    /**
     * Second step of PDF signing, with one branch per flag combination. Collaborative without
     * pdfSignMode makes an extra signed-value round trip. Collaborative with pdfSignMode gets the
     * final URL from the server. Non-collaborative signs locally.
     */
    private void doSignPDF(String certID, String pin, String pdf, JSONObject o, Result.ResultListener result) {
        Map<String, String> params;
        if (imsPDFAction.isCollaborative()) {
            //协同模式
            if (!imsPDFAction.isPdfSignMode()) {
                // sig数据由手机数据提供
                params = imsPDFAction.getSignInitParams(certID, o);
                // Builds the init request from the digest response. A null map ends the chain with
                // the action's error result.
                if (params == null) {
                    result.handleResult(imsPDFAction.getResult());
                    return;
                }
                // Adds one more round trip, to the same getSignedValNew.do path that SignManager
                // uses for collaborative signing, before the final request in
                // doPDFcollaborateSign.
                IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew.do"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        doPDFcollaborateSign(certID, pin, pdf, response, result);
                    }

                    @Override
                    public void onFailed(String errMsg) {
                        Result ret = new Result("IE1035", errMsg);
                        result.handleResult(ret);
                        IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:".concat(errMsg));
                    }
                });

            } else {
                // Server route: the PIN and the digest response go into one request whose reply
                // already yields the signed URL.
                params = imsPDFAction.getServerSignParams(certID, pin, pdf, o);
                if (params == null) {
                    result.handleResult(imsPDFAction.getResult());
                    return;
                }
                IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/pdf/getXTPdfUrl.do"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        // The result comes straight from getSignUrl, and no further step follows
                        // in this branch.
                        result.handleResult(imsPDFAction.getSignUrl(response));
                        return;
                    }

                    @Override
                    public void onFailed(String errMsg) {
                        Result ret = new Result("IE1035", errMsg);
                        result.handleResult(ret);
                        IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:".concat(errMsg));
                    }
                });
            }
        } else {
            // 本地签名
            params = imsPDFAction.getLocalSignParams(certID, pin, pdf, o);
            // Local route: getLocalSignParams gets the PIN and the digest response. The request
            // goes to getPdfUrl, the same final endpoint as the collaborative route.
            if (params == null) {
                result.handleResult(imsPDFAction.getResult());
                return;
            }
            IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/pdf/getPdfUrl"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
                @Override
                public void onSucceed(JSONObject response) {
                    result.handleResult(imsPDFAction.getSignUrl(response));
                }

                @Override
                public void onFailed(String errMsg) {
                    Result ret = new Result("IE1035", errMsg);
                    result.handleResult(ret);
                    IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:".concat(errMsg));
                }
            });
        }
    }

    private void doPDFcollaborateSign(String certID, String pin, String pdf, JSONObject data, Result.ResultListener result) {
        // Last step of the collaborative route. It combines the PIN, the PDF and the signed-value
        // response into the final request.
        Map<String, String> params = imsPDFAction.getFinalSignParams(certID, pin, pdf, data);
        if (params == null) {
            result.handleResult(imsPDFAction.getResult());
            return;
        }
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/pdf/getPdfUrl"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                // This step and the local route both end with getSignUrl parsing a getPdfUrl
                // reply, so callers get the same result shape from either route.
                result.handleResult(imsPDFAction.getSignUrl(response));
            }

            @Override
            public void onFailed(String errMsg) {
                Result ret = new Result("IE1035", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "PDF签章失败:".concat(errMsg));
            }
        });
    }

    /**
     * Shared by registration and update. expId here is the caller's pdfType, and data is the
     * base64 image that was signed.
     */
    private void doSealerUpload(String certID, String data, String sign, int expId, String changeable, final boolean update, final Result.ResultListener result) {
        Map<String, String> params = imsPDFAction.getUploadSignParams(certID, data, sign, expId, changeable);
        if (params == null) {
            result.handleResult(imsPDFAction.getResult());
            return;
        }
        // For example, update=true posts to "/stamper/cert/update.do" and false posts to
        // "/stamper/cert/register".
        String url = update ? "/stamper/cert/update.do" : "/stamper/cert/register";
        IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat(url), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject response) {
                result.handleResult(imsPDFAction.getSignResult(response));
            }

            @Override
            public void onFailed(String errMsg) {
                // A transport failure becomes IE1032 for both register and update; only the log
                // text is shared.
                Result ret = new Result("IE1032", errMsg);
                result.handleResult(ret);
                IMSSdk.mLogger.log(Level.SEVERE, "签章上传失败:".concat(errMsg));
            }
        });
    }

}
