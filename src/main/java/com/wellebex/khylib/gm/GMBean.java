/*
 * Carries the parameters that GmManager.certGm reads for one GM certificate request, with public
 * fields plus plain getters and setters. The status field selects the operation, and the other
 * fields feed the SDK calls for that operation.
 */
package com.wellebex.khylib.gm;

public class GMBean {

    /**
     * status：1-证书初始化 2-申请证书 3-判断证书是否存在 4-证书登录 5-证书签名
     */

    public String mAuthUrl;
    public String realName;
    /**
     * Used as the SDK user key. GmManager also passes userName.substring(5) to applyGMCert, so the
     * value must be at least five characters long.
     */
    public String userName;
    /**
     * Handed to FileUtils.getCertBase64 only when mAuthUrl uses https; otherwise it is ignored.
     */
    public String base64HttpsTrustCert;
    public String appId;
    public String appSecret;
    /**
     * Passed to applyGMCert and to signGM.
     */
    public String password;
    /**
     * Name of the JavaScript function that GmManager calls with the single-quoted arguments
     * (status, error code, payload).
     */
    public String callback;
    public String status;
    /**
     * Read only for status "2", and only when the user has no certificate yet.
     */
    public String signCode;
    /**
     * The text that signGM signs for status "4" or "5".
     */
    public String plainText;

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public String getSignCode() {
        return signCode;
    }

    public void setSignCode(String signCode) {
        this.signCode = signCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getmAuthUrl() {
        return mAuthUrl;
    }

    public void setmAuthUrl(String mAuthUrl) {
        this.mAuthUrl = mAuthUrl;
    }

    public String getBase64HttpsTrustCert() {
        return base64HttpsTrustCert;
    }

    public void setBase64HttpsTrustCert(String base64HttpsTrustCert) {
        this.base64HttpsTrustCert = base64HttpsTrustCert;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }
}
