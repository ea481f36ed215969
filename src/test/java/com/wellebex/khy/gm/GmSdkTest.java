/*
 * Drives GmSdk against an MAuthServer through initialisation, user sign-up, certificate download,
 * renewal after revocation, PIN checks and detached signing, with ShadowInfosecCert reset before
 * each test. GmSdk calls that take a request code report through the listener, which files each
 * result in results under that code. await polls for the code and removes the result, so one code
 * can be reused for several calls in a test. The last test calls IMSAction and DeviceIdentifier
 * directly.
 */
package com.wellebex.khy.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import cn.com.brivotia.mobile.android.IMSAction;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.device.DeviceIdentifier;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubs.gm.Gm;
import stubs.gm.MAuthServer;
import stubs.gm.ShadowInfosecCert;

/**
 * GM jobs through GmSdk against the stand-in CA server, with the input the page gives: the
 * server's mAuthUrl, app id and secret, a user name, a sign code, a PIN and a text to sign.
 */
@RunWith(RobolectricTestRunner.class)
public class GmSdkTest {

    private static final String USER = "13800001234";
    private static final String SIGN_CODE = "482913";
    private static final String PIN = "147258";
    /**
     * The app secret is passed Base64-encoded, and the server and initGM both get it in that form.
     */
    private static final String SECRET = Base64.encodeToString("app-secret-1".getBytes(), Base64.NO_WRAP);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Results by request code, filled by the listener and emptied by await.
     */
    private final Map<Integer, Map<String, Object>> results = new HashMap<>();
    private MAuthServer server;
    private GmSdk gm;

    /** Each test is a fresh install: an empty native key store. */
    @Before
    public void emptyKeyStore() {
        ShadowInfosecCert.reset();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** GmManager.initGM: the host of mAuthUrl, no trust certificate for http. */
    private void init(int apiCheckType) throws Exception {
        init(apiCheckType, false);
    }

    /**
     * Registers the user and sign code on the server before the SDK starts, then initialises with
     * request code 100 and fails the test unless that reports completion.
     */
    private void init(int apiCheckType, boolean collaborative) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        server = new MAuthServer(apiCheckType, "app-1", SECRET);
        server.setCollaborative(collaborative);
        // The device's collaborative OTP runs on the device clock, which must agree with the server's.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server.addUser(USER, SIGN_CODE);
        gm = new GmSdk(app);
        gm.setGMListener((code, map) -> results.put(code, map));
        // Splitting the URL on "/" gives scheme, an empty part, host:port and path, so index 2 is
        // the host and port that initGM takes.
        String host = server.url().split("/")[2];
        gm.initGM(100, host, "app-1", SECRET, "");
        assertEquals("国密插件初始化完成", await(100).get("errorInfo"));
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each time, about ten
     * seconds in all; it returns null if no result came.
     */
    private Map<String, Object> await(int requestCode) throws InterruptedException {
        for (int i = 0; i < 1000 && !results.containsKey(requestCode); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.remove(requestCode);
    }

    private void signUpAndApply() throws Exception {
        gm.signUserGMCert(200, USER, SIGN_CODE);
        assertEquals("用户签约成功", await(200).get("errorInfo"));
        // USER.substring(5) drops the first five characters of the user name, leaving six.
        gm.applyGMCert(300, USER, "张三", USER.substring(5), PIN);
        assertEquals("证书下载完成", await(300).get("errorInfo"));
    }

    @Test
    public void g1_initialisationRegistersTheDeviceAndStoresItsConfig() throws Exception {
        assertTrue(GmSdk.getVersion().startsWith("3.0.0.0:"));
        init(0);
        assertTrue(server.devices().contains(IMSSdk.deviceIdentifier()));
        // Initialisation leaves the certificate algorithm and key length in the default shared
        // preferences, under the keys exactly as spelled here.
        assertEquals("SM2", PreferenceManager.getDefaultSharedPreferences(app).getString("CERT_ALGORITHM", null));
        assertEquals(256, PreferenceManager.getDefaultSharedPreferences(app).getInt("CERT_KEY_LENGTN", 0));
    }

    @Test
    public void g2_signUpApplyAndRenewCertificate() throws Exception {
        init(0);
        assertTrue(!gm.checkSignUserGM(USER));
        signUpAndApply();
        assertTrue(gm.checkSignUserGM(USER));
        assertEquals("张三", server.identity(USER).get("name"));
        gm.checkCertExist(600, USER);
        assertEquals(0, await(600).get("errorNo"));
        X509CertificateHolder issued = server.issuedCert(USER);
        Map<String, Object> cert = gm.getCert(USER);
        // getCert gives the certificate as unwrapped Base64 of its encoding, the DN as
        // CN=user@device identifier and the serial in upper-case hexadecimal, all matched against
        // what the server issued.
        assertEquals(Base64.encodeToString(issued.getEncoded(), Base64.NO_WRAP), cert.get("certBase64"));
        assertEquals("CN=" + USER + "@" + IMSSdk.deviceIdentifier(), cert.get("certDn"));
        assertEquals(issued.getSerialNumber().toString(16).toUpperCase(), cert.get("certSn"));
        // Date.getYear counts from 1900, so adding 1900 gives the calendar year the end time must
        // start with.
        assertTrue(((String) cert.get("certEndTime")).startsWith(String.valueOf(1900 + issued.getNotAfter().getYear())));

        // The CA revokes the certificate: applying again renews it after the PIN check.
        server.revoke(USER);
        gm.checkCertExist(600, USER);
        assertEquals("证书失效", await(600).get("errorInfo"));
        gm.applyGMCert(300, USER, "张三", USER.substring(5), PIN);
        assertEquals("证书更新完成", await(300).get("errorInfo"));
        // Renewal issues a new certificate with a different serial, and getCert then reports that
        // one.
        assertTrue(!issued.getSerialNumber().equals(server.issuedCert(USER).getSerialNumber()));
        assertEquals(server.issuedCert(USER).getSerialNumber().toString(16).toUpperCase(), gm.getCert(USER).get("certSn"));
        gm.checkCertExist(600, USER);
        assertEquals("证书可用", await(600).get("errorInfo"));
    }

    @Test
    public void g3_verifyPinAndSignDetached() throws Exception {
        init(0);
        signUpAndApply();
        String text = "同意开户协议 2024";
        gm.signGM(500, USER, "000000", text);
        // A wrong PIN is refused, and the reply gives the number of tries left.
        assertEquals("密码错误，剩余 2 次", await(500).get("errorInfo"));
        gm.signGM(500, USER, PIN, text);
        Map<String, Object> signed = await(500);
        assertEquals(0, signed.get("errorNo"));

        // The signature is detached, so the signed text is supplied separately as a
        // CMSProcessableByteArray when the Base64 signValue is parsed.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(text.getBytes()),
                Base64.decode((String) signed.get("signValue"), Base64.DEFAULT));
        // The first signer is checked against the certificate the server issued, converted through
        // JCA with the Gm.BC provider.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Gm.BC)
                .build(new JcaX509CertificateConverter().setProvider(Gm.BC).getCertificate(server.issuedCert(USER)))));
    }

    @Test
    public void collaborativeKeyAppliesAndSignsWithTheServersShare() throws Exception {
        // Check type 2 with the server's collaborative flag set; the clock alignment in init
        // matters for this case.
        init(2, true);
        signUpAndApply();
        String text = "协同签署 2024";
        gm.signGM(500, USER, PIN, text);
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(text.getBytes()),
                Base64.decode((String) await(500).get("signValue"), Base64.DEFAULT));
        assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder()
                .setProvider(Gm.BC).build(server.issuedCert(USER))));
    }

    @Test
    public void wrongPinUntilNoTriesLeftLocksTheUserAndStopsSigning() throws Exception {
        init(0);
        signUpAndApply();
        // Three wrong PINs in a row: the first two report the tries left, and the third locks the
        // user on the server.
        gm.signGM(500, USER, "111111", "x");
        assertEquals("密码错误，剩余 2 次", await(500).get("errorInfo"));
        gm.signGM(500, USER, "111111", "x");
        assertEquals("密码错误，剩余 1 次", await(500).get("errorInfo"));
        gm.signGM(500, USER, "111111", "x");
        assertEquals("用户已被锁定", await(500).get("errorInfo"));
        assertTrue(server.isLocked(USER));
        // Once the user is locked, even the right PIN is refused.
        gm.signGM(500, USER, PIN, "x");
        assertEquals("用户已被锁定", await(500).get("errorInfo"));
    }

    @Test
    public void signedAndEncryptedRequestsPassTheServersCheck() throws Exception {
        // With check type 3, sign-up, download and the certificate check still all succeed.
        init(3);
        signUpAndApply();
        gm.checkCertExist(600, USER);
        assertEquals("证书可用", await(600).get("errorInfo"));
    }

    @Test
    public void wrongSignCodeIsRefusedByTheServer() throws Exception {
        init(2);
        gm.signUserGMCert(200, USER, "000000");
        // The server's error code comes in braces before its message, and the user stays unsigned.
        assertEquals("{100001}签约码错误", await(200).get("errorInfo"));
        assertTrue(!gm.checkSignUserGM(USER));
    }

    @Test
    public void configReplyMissingAValueIsAnErrorAndAnEmptyIdentifierRecordIsReplaced() throws Exception {
        IMSAction action = new IMSAction(app);
        action.initLogger();
        String one = Base64.encodeToString("1".getBytes(), Base64.NO_WRAP);
        // A config reply with a success resultcode and only the A01 value yields result ID IE1008.
        assertEquals("IE1008", action.saveConfig(new JSONObject().put("resultcode", "000000").put("A01", one)).getResultID());

        // An empty identifier record is created first; getDeviceIdentifier still returns a
        // 32-character identifier, not an empty one.
        File record = new File(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), "UDID.mp3");
        assertTrue(record.createNewFile());
        String id = DeviceIdentifier.getDeviceIdentifier(app);
        assertEquals(32, id.length());
    }
}
