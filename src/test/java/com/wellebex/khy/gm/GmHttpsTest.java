package com.wellebex.khy.gm;

import static org.junit.Assert.assertEquals;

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
import java.util.Map;

import stubs.gm.EchoHttpsServer;

/**
 * G4: GmHttps GET and POST over HTTPS to a loopback server, trusting the certificate the app
 * copies from its assets to ecc_ca.pem.
 */
@RunWith(RobolectricTestRunner.class)
public class GmHttpsTest {

    private EchoHttpsServer server;
    private GmHttps https;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        Map<String, Object> got = https.sendHttp(server.url("/api/query"), false, null);
        assertEquals(200, got.get("responseCode"));
        assertEquals("{\"path\":\"/api/query\"}", got.get("data"));

        Map<String, Object> posted = https.sendHttp(server.url("/api/submit"), true, "{\"name\":\"张三\"}");
        assertEquals(200, posted.get("responseCode"));
        assertEquals("{\"name\":\"张三\"}", posted.get("data"));
    }

    @Test
    public void aBodyWithABlankLineIsReadToItsEnd() {
        Map<String, Object> posted = https.sendHttp(server.url("/api/submit"), true, "{\n\n\"name\":\"张三\"}");
        assertEquals("{\"name\":\"张三\"}", posted.get("data"));
    }
}
