/*
 * Starts an HTTPS echo server and sends GET and POST requests through GmHttps.sendHttp, then opens
 * an InfosecHttpsURLConnection directly to read the response headers by name and by index. Before
 * each test the GmHttps singleton is cleared and rebuilt, and the test waits until ecc_ca.pem in
 * the app's files directory is non-empty, because that file is the trust certificate the
 * connection uses.
 */
package com.wellebex.khy.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.cymevex.qhkh.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import cn.com.brivotia.mobile.android.net.InfosecHttpsURLConnection;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;

import stubs.gm.EchoHttpsServer;

/**
 * G4: GmHttps GET and POST over HTTPS to a loopback server, trusting the certificate the app
 * copies from its assets to ecc_ca.pem.
 */
@RunWith(RobolectricTestRunner.class)
public class GmHttpsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EchoHttpsServer server;
    private GmHttps https;

    @Before
    public void start() throws Exception {
        // The server's key store sits next to the file named by the javax.net.ssl.trustStore
        // property.
        File target = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        server = new EchoHttpsServer(new File(target, "stub-tls.p12"));
        // A fresh process: the singleton binds to this test's application.
        ReflectionHelpers.setStaticField(GmHttps.class, "gmHttps", null);
        https = GmHttps.getInstance(app);
        // The GM init's callback copies the app's gm-ssl.cer asset to ecc_ca.pem.
        Waits.until(() -> new File(app.getFilesDir(), "ecc_ca.pem").length() > 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void g4_getAndPostOverHttpsTrustingTheGivenCertificate() {
        // The echo server answers a GET with its path as JSON, and sendHttp returns a map with
        // responseCode and data.
        Map<String, Object> got = https.sendHttp(server.url("/api/query"), false, null);
        assertEquals(200, got.get("responseCode"));
        assertEquals("{\"path\":\"/api/query\"}", got.get("data"));

        Map<String, Object> posted = https.sendHttp(server.url("/api/submit"), true, "{\"name\":\"张三\"}");
        assertEquals(200, posted.get("responseCode"));
        assertEquals("{\"name\":\"张三\"}", posted.get("data"));
    }

    @Test
    public void aBodyWithABlankLineIsReadToItsEnd() {
        // The expected data lacks both line breaks, yet the text after the empty line is still
        // there, so reading does not stop at that line.
        Map<String, Object> posted = https.sendHttp(server.url("/api/submit"), true, "{\n\n\"name\":\"张三\"}");
        assertEquals("{\"name\":\"张三\"}", posted.get("data"));
    }

    /** The response's headers, as the connection gives them to Volley or to a caller. */
    @Test
    public void responseHeadersAreFoundByNameInAnyCaseAndByIndexUntilNull() throws Exception {
        InfosecHttpsURLConnection conn = (InfosecHttpsURLConnection) new InfosecURLStreamHandler().openConnection(new URL(server.url("/api/query")));
        conn.setTrustCert(new File(app.getFilesDir(), "ecc_ca.pem").getPath());
        // getInputStream sends the request, so the header fields are filled in before they are
        // read.
        conn.getInputStream();
        assertEquals(Arrays.asList("application/json", "charset=utf-8"), conn.getHeaderFields().get("Content-Type"));
        // The header's two values come back joined by a semicolon, whatever case the name is asked
        // in.
        assertEquals("application/json;charset=utf-8", conn.getHeaderField("CONTENT-TYPE"));
        int i = 1;
        // Scans keys by index until it finds Content-Type in any case, then reads its value by
        // that same index.
        while (!"content-type".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
            i++;
        }
        assertEquals("application/json;charset=utf-8", conn.getHeaderField(i));
        // Past the last header the key is null, and so is the value at that index.
        while (conn.getHeaderFieldKey(i) != null) {
            i++;
        }
        assertNull(conn.getHeaderField(i));
    }
}
