/*
 * Holds the settings for one HTTP request as plain fields with getters and setters: the target
 * URL, timeouts, body, headers, trust and client-certificate material, and download options.
 * InfosecHttpRequest hands the whole object to setConfigNative before each request. The @Keep
 * marks stop the class and its fields from being removed when the code is minified.
 */
package cn.com.brivotia.mobile.android.net;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.Jointer;

import java.util.HashMap;

/**
 * 访问网络的参数
 */
@Keep
public class InfosecHttpParam {
    /**
     * A value of 1 turns this switch on and 0 turns it off; the other int switches below follow
     * the same pattern where their comments say so.
     */
    @Keep
    private int autoRedirectURL; //1:自动获取重定向的URL,0:不自动获取重定向的URL
    private int autoResume; //是否支持断点续传，0：不支持，1：支持，仅用于文件下载
    @Keep
    private String caFile; //信任的CA证书，base64编码
    @Keep
    private String certAlias; //客户端证书的别名
    @Keep
    private String certPIN; //客户端证书的口令
    @Keep
    private int connectTimeout; //连接超时，单位ms
    @Keep
    private String cookieFile;  //保存Cookie的文件路径
    @Keep
    private byte[] postField; //POST的数据
    @Keep
    private String filePath; //文件保存路径
    @Keep
    private HashMap<String, String> headers; //HTTP请求头
    @Keep
    private Jointer jointer; //处理客户端证书的对象
    @Keep
    private int requestTimeout; //读取超时，单位ms
    @Keep
    private String serverURL; //服务端URL
    @Keep
    private int authDecompress; //认证之后是否进行解压
    @Keep
    private int verifyHost; //是否校验域名
    @Keep
    private int verifyPeer; //是否校验对端证书
    @Keep
    private String signCert; //双证书登陆的签名证书
    @Keep
    private String signKey; //双证书登陆的签名证书对应的密钥
    @Keep
    private String encCert; //双证书登陆的加密证书
    @Keep
    private String encKey; //双证书登陆的加密证书对应的密钥
    @Keep
    private int debug; //是否开启底层调试日志，0为不开启
    @Keep
    private String userAgent; //HTTP请求的User-Agent
    @Keep
    private String sslPasswd; //ssl加解密密钥，用于加密双证书登陆的客户端证书的密钥

    /**
     * 设置http的请求头
     *
     * @param key   http请求头的key
     * @param value http请求头的value
     */
    @Keep
    public void addHeader(String key, String value) {
        // The map is created only on the first add, so a request with no headers leaves the field
        // null and getHeaders returns null.
        if (headers == null) {
            headers = new HashMap<>();
        }
        // HashMap keys compare by exact case, so "Accept" and "accept" become two entries, while a
        // repeated identical key replaces the earlier value.
        headers.put(key, value);
    }

    public int getAutoRedictURL() {
        return autoRedirectURL;
    }

    public int getAutoResume() {
        return autoResume;
    }

    public String getCaFile() {
        return caFile;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public String getCertPIN() {
        return certPIN;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getEncCert() {
        return encCert;
    }

    public String getEncKey() {
        return encKey;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it change this object's
     * headers; it is null when no header was added.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Returns the stored array reference, or null until setPostField is called.
     */
    public byte[] getPostField() {
        return postField;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public String getServerURL() {
        return serverURL;
    }

    public String getSignCert() {
        return signCert;
    }

    public String getSignKey() {
        return signKey;
    }

    public String getSslPasswd() {
        return sslPasswd;
    }

    public void setAutoRedictURL(int autoRedirectURL) {
        this.autoRedirectURL = autoRedirectURL;
    }

    /**
     * 配置是否支持断点续传，仅用于文件下载
     *
     * @param autoResume 0：不支持，1：支持
     */
    public void setAutoResume(int autoResume) {
        this.autoResume = autoResume;
    }

    public void setCaFile(String caFile) {
        this.caFile = caFile;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    public void setCertPIN(String certPIN) {
        this.certPIN = certPIN;
    }

    /**
     * The value is in milliseconds; InfosecHttpsURLConnection starts it at 30000.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setEncCert(String encCert) {
        this.encCert = encCert;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Stores the given map itself, so later addHeader calls write into the caller's map; passing
     * null clears all headers.
     */
    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * InfosecHttpsURLConnection fills this from its buffered output stream before a POST; the
     * array is stored as given.
     */
    public void setPostField(byte[] postField) {
        this.postField = postField;
    }

    /**
     * The value is in milliseconds and is used as the read timeout; InfosecHttpsURLConnection also
     * starts it at 30000.
     */
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public void setSslPasswd(String sslPasswd) {
        this.sslPasswd = sslPasswd;
    }
}
