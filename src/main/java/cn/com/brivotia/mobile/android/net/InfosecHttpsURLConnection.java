/*
 * Presents InfosecHttpRequest through the HttpURLConnection API, limited to GET and POST.
 * Timeouts, request headers and certificates are all written into one InfosecHttpParam, and bytes
 * written to getOutputStream are buffered in memory. The request runs lazily on the first
 * getInputStream call: it sends the buffer as the POST body, stores the body, the raw header text
 * and the response code, and marks the connection as connected. After that, the request-property
 * methods and the certificate setters throw IllegalStateException. Every header getter parses the
 * stored header text line by line, splitting it on CRLF.
 */
package cn.com.brivotia.mobile.android.net;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketPermission;
import java.net.URL;
import java.security.Permission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * 基于InfosecHttpRequest实现的HttpURLConnection，支持GET和POST
 */
@Keep
public class InfosecHttpsURLConnection extends HttpURLConnection {
    /**
     * The LinkedHashSet keeps GET before POST in the exception message; contains is
     * case-sensitive, so "get" is rejected.
     */
    private static final Set<String> METHODS = new LinkedHashSet<String>(
            Arrays.asList("GET", "POST"));
    private static final Pattern CRLF = Pattern.compile("\r\n");
    private static final Pattern SEMICOLON = Pattern.compile(";");
    /**
     * Splits a "Name: value" line at the colon together with any whitespace after it.
     */
    private static final Pattern COLON_SPACE = Pattern.compile(":\\s*");
    private InfosecHttpRequest httpRequest;
    private InfosecHttpParam httpParam;
    private ByteArrayOutputStream outputStream;
    private ByteArrayInputStream inputStream;
    /**
     * Once this holds a non-empty body, getInputStream returns it again without sending a new
     * request.
     */
    private String responseBody;
    private String responseHeader;

    public InfosecHttpsURLConnection(URL url) {
        super(url);
        this.httpRequest = new InfosecHttpRequest();
        this.httpParam = new InfosecHttpParam();

        httpParam.setConnectTimeout(30 * 1000);
        httpParam.setRequestTimeout(30 * 1000);
        httpParam.setServerURL(url.toString());
    }

    /**
     * Any protocol other than exactly "http", null included, falls back to 443.
     */
    private int getDefaultPort(String protocol) {
        if (TextUtils.equals("http", protocol)) {
            return 80;
        } else {
            return 443;
        }
    }

    @Override
    public void addRequestProperty(String key, String value) {
        setRequestProperty(key, value);
    }

    @Override
    public void connect() {
        if (!connected) {
            // Only sets the flag and sends nothing; the network request is made in getInputStream.
            connected = true;
        }
    }

    @Override
    public void disconnect() {
        // Only clears the flag, which lets request properties be read and set again.
        connected = false;
    }

    @Override
    public int getConnectTimeout() {
        return httpParam.getConnectTimeout();
    }

    @Override
    public InputStream getErrorStream() {
        // Built from the last error values: for example, errNo 7 with errMsg "timeout" gives
        // "7:timeout", and before any error the text is "0:null".
        String errorInfo = httpRequest.getErrNo() + ":" + httpRequest.getErrMsg();
        return new ByteArrayInputStream(errorInfo.getBytes());
    }

    @Override
    public String getHeaderField(int pos) {
        if (TextUtils.isEmpty(responseHeader)) {
            return null;
        }
        String[] headers = TextUtils.split(responseHeader, CRLF);
        // Index counts raw CRLF-separated lines, so index 0 is the status line, given whole; the
        // blank line that ends the headers, or an index past the end, gives null.
        if (pos >= headers.length || TextUtils.isEmpty(headers[pos])) {
            return null;
        }
        // A limit of 2 keeps colons inside the value, so "Host: h:8080" yields "h:8080"; a line
        // with no colon is returned whole.
        String[] header = COLON_SPACE.split(headers[pos], 2);
        return pos == 0 || header.length < 2 ? headers[pos] : header[1];
    }

    @Override
    public String getHeaderField(String key) {
        // Header names are compared ignoring case, as HTTP defines them.
        Map<String, List<String>> headerFields = getHeaderFields();
        if (headerFields != null && headerFields.size() > 0) {
            List<String> values = null;
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)) {
                    values = entry.getValue();
                    break;
                }
            }
            if (values != null && values.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (String value : values) {
                    // Each value gets a trailing ";". Repeated lines such as Set-Cookie "a=1" and
                    // "b=2" therefore join as "a=1;b=2", and the final ";" is stripped below.
                    builder.append(value + ";");
                }
                String joined = builder.toString();
                if (joined.endsWith(";")) {
                    joined = joined.substring(0, joined.length() - 1);
                }
                return joined;
            }
        }
        return null;
    }

    @Override
    public String getHeaderFieldKey(int pos) {
        if (TextUtils.isEmpty(responseHeader)) {
            return null;
        }
        String[] headers = TextUtils.split(responseHeader, CRLF);
        if (pos >= headers.length || TextUtils.isEmpty(headers[pos])) {
            return null;
        }
        // Only the name before the first colon is used; a line with no colon, such as "HTTP/1.1
        // 200 OK", comes back whole.
        String[] header = TextUtils.split(headers[pos], COLON_SPACE);
        return header[0];
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        if (TextUtils.isEmpty(responseHeader)) {
            return null;
        }
        String[] headers = null;
        headers = TextUtils.split(responseHeader, CRLF);
        if (headers != null && headers.length > 0) {
            // Names are looked up ignoring case; a name that repeats, such as several Set-Cookie
            // lines, keeps the values of each line in one list.
            Map<String, List<String>> headerMaps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String header : headers) {
                // Blank lines and the status line are skipped; the name ends at the first colon.
                if (TextUtils.isEmpty(header) || header.startsWith("HTTP/")) {
                    continue;
                }
                String[] nameAndValue = COLON_SPACE.split(header, 2);
                String key = nameAndValue[0];
                // Values are split on ";" alone, so "text/html; charset=utf-8" gives "text/html"
                // and " charset=utf-8" with its leading space kept. A line with no colon maps its
                // whole text to an empty list.
                String[] values = TextUtils.split(nameAndValue.length > 1 ? nameAndValue[1] : "", SEMICOLON);
                // Appending to an existing list is what gathers the values of repeated names under
                // one key.
                List<String> headerValue = headerMaps.containsKey(key) ? headerMaps.get(key) : new ArrayList<String>(values.length);
                headerValue.addAll(Arrays.asList(values));
                headerMaps.put(key, headerValue);
            }
            return headerMaps;
        }
        return null;
    }

    @Override
    public InputStream getInputStream() throws ProtocolException {
        // A non-empty cached body is returned without a new request, even if the method or the
        // written body has changed since.
        if (!TextUtils.isEmpty(responseBody)) {
            inputStream = new ByteArrayInputStream(responseBody.getBytes());
            return inputStream;
        }
        // 判断是否支持接收数据
        if (!doInput) {
            throw new ProtocolException("This protocol does not support input");
        }

        // When nothing was written, postField keeps its earlier value, which is null at first.
        boolean post = outputStream != null && outputStream.size() > 0;
        if (post) {
            byte[] data = outputStream.toByteArray();
            httpParam.setPostField(data);
        }

        responseBody = null;
        // HttpURLConnection starts with GET and setRequestMethod accepts only GET and POST, so one
        // of these branches runs.
        if ("GET".equalsIgnoreCase(method)) {
            responseBody = httpRequest.get(httpParam);
        } else if ("POST".equalsIgnoreCase(method)) {
            responseBody = httpRequest.post(httpParam);
        }
        responseHeader = httpRequest.getHeader();
        this.responseCode = httpRequest.responseCode;
        // When neither a header nor a body came back, the flag is cleared here, but connect on the
        // next line sets it again, so request properties lock after any attempt.
        if (TextUtils.isEmpty(responseHeader) && TextUtils.isEmpty(responseBody)) {
            disconnect();
        }
        connect();
        if (!TextUtils.isEmpty(responseBody)) {
            inputStream = new ByteArrayInputStream(responseBody.getBytes());
        } else {
            // An empty body gives an empty stream instead of null, so callers can always read from
            // the result.
            inputStream = new ByteArrayInputStream(new byte[0]);
        }
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        // Each call replaces the buffer, so bytes written to an earlier stream are lost; the whole
        // body must be written to one stream before getInputStream runs.
        outputStream = new ByteArrayOutputStream();
        return outputStream;
    }

    @Override
    public Permission getPermission() throws IOException {
        super.getPermission();
        URL url = getURL();
        String host = url.getHost();
        int port;
        // A port of -1 means the URL names no port, so the default applies: for example, an https
        // URL without a port gives host:443.
        if (url.getPort() != -1) {
            port = url.getPort();
        } else {
            port = getDefaultPort(url.getProtocol());
        }
        return new SocketPermission(host + ":" + port, "connect, resolve");
    }

    @Override
    public int getReadTimeout() {
        return httpParam.getRequestTimeout();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        // Request properties can be read only before getInputStream has run, or after disconnect.
        if (connected) {
            throw new IllegalStateException(
                    "Cannot access request header fields after connection is set");
        }
        HashMap<String, String> headers = httpParam.getHeaders();
        if (headers != null && headers.size() > 0) {
            // Each name maps to a one-element list, because the param keeps one value per name;
            // with no headers the result is null, not an empty map.
            HashMap<String, List<String>> map = new HashMap<>(headers.size());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                ArrayList<String> values = new ArrayList<>();
                values.add(entry.getValue());
                map.put(entry.getKey(), values);
            }
            return map;
        }
        return null;
    }

    @Override
    public String getRequestProperty(String key) {
        if (connected) {
            throw new IllegalStateException(
                    "Cannot access request header fields after connection is set");
        }
        HashMap<String, String> headers = httpParam.getHeaders();
        if (headers == null) {
            return null;
        }
        // This lookup is exact-case, unlike the case-insensitive lookup used for response headers.
        return headers.get(key);
    }

    /**
     * 获取设置的trustCert对应的caFile
     *
     * @return B64编码的caFile
     */
    public String getTrustCert() {
        return httpParam.getCaFile();
    }

    /**
     * 配置客户端的证书
     *
     * @param certAlias 别名，用于读取byod中的证书
     * @param certPIN   口令
     */
    public void setClientCert(String certAlias, String certPIN) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is made");
        }
        if (TextUtils.isEmpty(certAlias) || TextUtils.isEmpty(certPIN)) {
            throw new IllegalArgumentException("certAlias or certPIN is empty");
        }
        httpParam.setCertAlias(certAlias);
        httpParam.setCertPIN(certPIN);
    }

    /**
     * 配置双证书登陆
     *
     * @param signCert 签名证书
     * @param signKey  签名证书对应的密钥，需要加密
     * @param encCert  加密证书，对应的密钥不加密，可传""
     * @param encKey   加密证书对应的密钥，需要加密
     * @param sslPasswd 用于加密签名证书对应的密钥
     */
    public void setClientCert(String signCert, String signKey, String encCert, String encKey, String sslPasswd) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is made");
        }
        // Only the signing certificate and its key are required; encCert, encKey and sslPasswd are
        // stored as given, even when null or empty.
        if (TextUtils.isEmpty(signCert) || TextUtils.isEmpty(signKey)) {
            throw new IllegalArgumentException("signCert is empty");
        }
        httpParam.setSignCert(signCert);
        httpParam.setSignKey(signKey);
        httpParam.setEncCert(encCert);
        httpParam.setEncKey(encKey);
        httpParam.setSslPasswd(sslPasswd);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        httpParam.setConnectTimeout(timeout);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        super.setIfModifiedSince(newValue);
        // super stores newValue in ifModifiedSince and throws IllegalStateException once
        // connected; a value of 0 removes the header instead of setting it.
        if (ifModifiedSince != 0) {
            // Format an HTTP-compatible date: Sat, 12 Aug 1995 13:30:00 GMT
            DateFormat dateFormat = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            dateFormat.setLenient(false);
            // The US locale and the GMT zone keep day and month names in English and the time in
            // GMT, as HTTP dates require.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String lastModifiedString = dateFormat.format(new Date(ifModifiedSince));

            httpParam.addHeader("If-Modified-Since", lastModifiedString);
        } else if (httpParam.getHeaders() != null) {
            httpParam.getHeaders().remove("If-Modified-Since");
        }
    }

    @Override
    public void setReadTimeout(int timeout) {
        httpParam.setRequestTimeout(timeout);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The check is case-sensitive, so only the exact strings "GET" and "POST" pass.
        if (METHODS.contains(method)) {
            this.method = method;
        } else {
            throw new ProtocolException("Expected one of " + METHODS + " but was "
                    + method);
        }
    }

    @Override
    public void setRequestProperty(String key, String value) {
        if (connected) {
            throw new IllegalStateException(
                    "Cannot add request property after connection is made");
        }
        // addRequestProperty also lands here, so a repeated name replaces the earlier value
        // instead of adding a second one.
        httpParam.addHeader(key, value);
    }

    /**
     * 配置信任的ca文件，B64编码
     *
     * @param trustCert 信任的caFile
     */
    public void setTrustCert(String trustCert) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is made");
        }
        // Stored as given; unlike setClientCert, null and empty values are accepted.
        httpParam.setCaFile(trustCert);
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
