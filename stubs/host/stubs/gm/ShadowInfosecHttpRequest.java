package stubs.gm;

import android.util.Base64;

import cn.com.brivotia.mobile.android.net.InfosecHttpParam;
import cn.com.brivotia.mobile.android.net.InfosecHttpRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the native HTTP(S) client of InfosecHttpRequest (libInfosecMSSL, GM-TLS): GET and
 * POST with the JVM's TLS, trusting only the CA of the request's caFile (a file path, or the
 * certificate in Base64). Response status, headers and body are handed back as the native code
 * does, through the request's fields.
 */
@Implements(InfosecHttpRequest.class)
public class ShadowInfosecHttpRequest {

    @RealObject
    private InfosecHttpRequest realObject;

    private InfosecHttpParam param;

    @Implementation
    protected long createContextNative() {
        return 1;
    }

    @Implementation
    protected int setConfigNative(long context, InfosecHttpParam httpParam) {
        param = httpParam;
        return 0;
    }

    @Implementation
    protected int initConnectNative(long context) {
        return 0;
    }

    @Implementation
    protected byte[] performGetNative(long context) {
        return perform(false);
    }

    @Implementation
    protected byte[] performPostNative(long context, long formHandle) {
        return perform(true);
    }

    private byte[] perform(boolean post) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(param.getServerURL()).openConnection();
            if (conn instanceof HttpsURLConnection && param.getCaFile() != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(trusting(param.getCaFile()));
            }
            conn.setConnectTimeout(param.getConnectTimeout());
            conn.setReadTimeout(param.getRequestTimeout());
            if (param.getHeaders() != null) {
                for (Map.Entry<String, String> header : param.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    if (param.getPostField() != null) {
                        out.write(param.getPostField());
                    }
                }
            }
            int code = conn.getResponseCode();
            StringBuilder header = new StringBuilder("HTTP/1.1 " + code + "\r\n");
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    header.append(field.getKey()).append(": ").append(String.join(";", field.getValue())).append("\r\n");
                }
            }
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            ReflectionHelpers.setField(realObject, "responseCode", code);
            ReflectionHelpers.setField(realObject, "header", header.toString().getBytes());
            return body;
        } catch (Exception e) {
            ReflectionHelpers.setField(realObject, "errNo", 7);
            ReflectionHelpers.setField(realObject, "errMsg", String.valueOf(e));
            return null;
        }
    }

    private static javax.net.ssl.SSLSocketFactory trusting(String caFile) throws Exception {
        File file = new File(caFile);
        byte[] der = file.isFile() ? Files.readAllBytes(file.toPath()) : Base64.decode(caFile, Base64.DEFAULT);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
