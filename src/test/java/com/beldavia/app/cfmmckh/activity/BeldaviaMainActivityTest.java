package com.beldavia.app.cfmmckh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.beldavia.app.cfmmckh.R;
import com.beldavia.app.cfmmckh.handle.BeldaviaCallback;
import com.beldavia.app.cfmmckh.handle.JSHandle;
import com.beldavia.common.view.LLoading;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.gm.MAuthServer;
import stubs.gm.ShadowInfosecCert;

/**
 * BeldaviaMainActivity started as Tools.gotoWebKaiHu starts it, driven through the "jsHandle"
 * bridge as the page calls it; the page's callbacks are read back from the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class BeldaviaMainActivityTest {

    /** The caller's exit callback; the activity may get a copy of it, so results go to a static list. */
    public static class Caller implements BeldaviaCallback {
        /**
         * Static, and cleared before each test, because the activity may call a copy rather than
         * this instance.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public void beldaviaBack(int code, String msg) {
            calls.add(code + ":" + msg);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String startUrl;
    private BeldaviaMainActivity activity;
    private WebView webView;
    private JSHandle js;

    /** The account-opening page's server: its start page sets a session cookie. */
    @Before
    public void startServer() throws Exception {
        // Release tags let the root check pass; b1 switches to test-keys to trigger the refusal.
        ShadowBuild.setTags("release-keys");
        Caller.calls.clear();
        // Port 0 lets the system pick a free port; startUrl is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kh/index.html", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "KHSESSION=s42; Path=/");
            // A length of -1 sends no body; only the Set-Cookie header matters.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        startUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/kh/index.html";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent intent() {
        Intent intent = new Intent(app, BeldaviaMainActivity.class);
        intent.putExtra("brokerId", "0113");
        intent.putExtra("beldaviaUrl", startUrl);
        intent.putExtra("channel", "@9400$20");
        return intent;
    }

    private void start(Intent intent) throws Exception {
        ActivityController<BeldaviaMainActivity> controller = Robolectric.buildActivity(BeldaviaMainActivity.class, intent);
        // setup() runs create, start and resume. When the activity refuses to start, its webView
        // field stays null and js is left null.
        activity = controller.setup().get();
        Field field = BeldaviaMainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        webView = (WebView) field.get(activity);
        js = webView == null ? null : (JSHandle) shadowOf(webView).getJavascriptInterface("jsHandle");
    }

    private void idle() {
        // Bridge calls post their work to the main looper, so it is drained before any result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastJs() {
        idle();
        // Page callbacks are loaded as "javascript:" URLs, so the last loaded URL is the latest
        // callback.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void b1_refusesRootProxyAndFileDataElseLoadsStartUrlSplashAndCookie() throws Exception {
        // A test-keys build is treated as rooted.
        ShadowBuild.setTags("test-keys");
        start(intent());
        assertEquals("不允许使用ROOT权限", ShadowToast.getTextOfLatestToast());
        assertNull(webView);
        ShadowBuild.setTags("release-keys");

        // The proxy properties are cleared in finally so later starts in this and other tests are
        // not refused.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        try {
            start(intent());
            assertEquals("不允许使用网络代理", ShadowToast.getTextOfLatestToast());
            assertNull(webView);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }

        start(intent().setData(Uri.parse("file:///sdcard/kh.html")));
        assertEquals("存在file域访问安全", ShadowToast.getTextOfLatestToast());
        assertNull(webView);

        // started with no extras at all: the built-in start page
        start(new Intent(app, BeldaviaMainActivity.class));
        // With no extras, the built-in page gets brokerId as the literal text null.
        assertTrue(lastJs().startsWith(app.getString(R.string.beldavia_url) + "?brokerId=null"));

        start(intent());
        String url = lastJs();
        // The machine's own address, when it has one besides loopback ("0-" otherwise).
        String ip = com.wellebex.khylib.utils.NetworkUtils.getLocalIp(false);
        // The query keeps the order brokerId, channel, clientIP, with clientIP dropping the first
        // two characters of getLocalIp.
        assertEquals(startUrl + "?brokerId=0113&channel=@9400$20" + (ip.startsWith("0-") ? "" : "&clientIP=" + ip.substring(2)), url);
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Until the page finishes, the loading view is the layout's first child; onPageFinished
        // puts the WebView there.
        assertTrue(layout.getChildAt(0) instanceof LLoading);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
        assertEquals(webView, layout.getChildAt(0));
        // The cookie from the server's answer arrives off the main thread. This polls up to 500 x
        // 10 ms, about 5 seconds.
        for (int i = 0; i < 500 && CookieManager.getInstance().getCookie(url) == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("KHSESSION=s42", CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void b2_exitDialogsReportToTheCallerAndCloseActivityFinishes() throws Exception {
        Intent intent = intent().putExtra("beldaviaCallback", new Caller());
        start(intent);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("是否要退出开户流程？", shadowOf(dialog).getMessage());
        // The negative button keeps the activity open.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        js.exitDialog();
        idle();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // exitDialog reports -9 with an empty message.
        assertEquals("-9:", Caller.calls.get(0));

        // The same intent carries the same Caller, so this exit lands at index 1 of the shared
        // list.
        start(intent);
        js.showErrorExit("网络异常，请重新开户");
        idle();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0:网络异常，请重新开户", Caller.calls.get(1));

        // Without a callback extra, closeActivity still finishes the activity.
        start(intent());
        js.closeActivity();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void b3_versionDeviceNetworkReloadOpenUrlAndClearCache() throws Exception {
        start(intent());
        String start = lastJs();
        js.getVersion("app.version");
        // The version is passed as two unquoted numbers.
        assertEquals("javascript:app.version(5,20230201)", lastJs());
        js.getDeviceInfo("app.device");
        assertEquals("javascript:app.device('" + android.os.Build.MODEL + "','" + android.os.Build.VERSION.RELEASE + "')", lastJs());
        js.checkNetwork("app.net");
        assertEquals("javascript:app.net('1')", lastJs());
        js.reloadPage();
        // Online, reloadPage loads the start URL again.
        assertEquals(start, lastJs());

        js.openUrl("1", "https://www.example.org/agreement.pdf");
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/agreement.pdf", view.getDataString());

        CookieManager.getInstance().setCookie(start, "KHSESSION=old");
        // This makes the last URL a callback, so the next check proves the reload happened.
        js.getVersion("app.version");
        js.clearCacheAndReload();
        assertEquals(start, lastJs());
        assertNull(CookieManager.getInstance().getCookie(start));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both networks down, the check answers '0' with a toast.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        js.checkNetwork("app.net");
        assertEquals("javascript:app.net('0')", lastJs());
        assertEquals("网络未连接！", ShadowToast.getTextOfLatestToast());
        // Offline, reloadPage loads nothing, so the last URL is still the network callback.
        js.reloadPage();
        assertEquals("javascript:app.net('0')", lastJs());

        // a wifi-only device, with no mobile network at all
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A null mobile entry models a device with no mobile network; connected wifi alone counts
        // as online.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        js.checkNetwork("app.net");
        assertEquals("javascript:app.net('1')", lastJs());
        js.reloadPage();
        assertEquals(start, lastJs());
    }

    @Test
    public void b4_savedPrivacyPolicyIsReturned() throws Exception {
        start(intent());
        js.savePrivatePolicy("privacy", "<p class=\"t\">It's ours</p>\n<p>二</p>");
        js.getPrivatePolicy("privacy", "app.policy");
        // The policy comes back with the single quote as \' and the newline as \n; double quotes
        // and Chinese text are unchanged. The second argument is '1'.
        assertEquals("javascript:app.policy('<p class=\"t\">It\\'s ours</p>\\n<p>二</p>','1')", lastJs());
    }

    @Test
    public void b10_savesBase64FileAndOpensItsFolderThroughTheFileProvider() throws Exception {
        start(intent());
        // NO_WRAP keeps the base64 on one line. The file lands under the app's external files
        // directory in Beldavia, and the callback gives its file URI and a display path.
        js.saveBase64File(Base64.encodeToString("回执".getBytes("UTF-8"), Base64.NO_WRAP), "receipt.txt", "app.saved");
        File file = new File(app.getExternalFilesDir(null), "Beldavia/receipt.txt");
        assertEquals("javascript:app.saved('" + Uri.fromFile(file) + "','文件管理/手机存储(SD卡)/Beldavia/receipt.txt')", lastJs());
        assertEquals("回执", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        js.openFileManager();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, open.getAction());
        // The folder goes out as a file-provider content URI with a read grant, not as a file:
        // URI.
        assertEquals("content://com.cymevex.qhkh.fileprovider/local/Beldavia", open.getDataString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The certificate the page hands over: base64 PKCS#12 holding an RSA key, under the password. */
    private static String p12(KeyPair pair, X509Certificate cert, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store to fill.
        store.load(null, null);
        store.setKeyEntry("user", pair.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static X509Certificate selfSigned(KeyPair pair) throws Exception {
        // The certificate is valid from now for one day (86400000 ms).
        X500Name name = new X500Name("CN=13800001234");
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    @Test
    public void b8_certCheckSetsPasswordSavesCertChecksSnAndSigns() throws Exception {
        // The permission is granted up front so certCheck runs without the permission dialog seen
        // in b11.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(intent());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509Certificate cert = selfSigned(pair);

        // Status 3 on a serial with no stored certificate reports -1. Then status 1 sets the
        // password and status 2 stores 5A01, so the second status 3 reports 0.
        js.certCheck("{\"status\":\"3\",\"callback\":\"app.cert\",\"sn\":\"5A01\"}");
        assertEquals("javascript:app.cert('3','-1')", lastJs());
        js.certCheck("{\"status\":\"1\",\"callback\":\"app.cert\",\"password\":\"258369\"}");
        assertEquals("javascript:app.cert('1','0')", lastJs());
        js.certCheck("{\"status\":\"2\",\"callback\":\"app.cert\",\"sn\":\"5A01\",\"cert\":\"" + p12(pair, cert, "258369") + "\"}");
        assertEquals("javascript:app.cert('2','0')", lastJs());
        js.certCheck("{\"status\":\"3\",\"callback\":\"app.cert\",\"sn\":\"5A01\"}");
        assertEquals("javascript:app.cert('3','0')", lastJs());

        js.certCheck("{\"status\":\"4\",\"callback\":\"app.cert\",\"sn\":\"5A01\",\"password\":\"258369\",\"text\":\"同意开户\"}");
        String call = lastJs();
        // The signature is the base64 text between "javascript:app.cert('4','" and the closing
        // "')". It is checked against the certificate's key over the UTF-8 bytes of text.
        String sig = call.substring("javascript:app.cert('4','".length(), call.length() - 2);
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(cert.getPublicKey());
        verify.update("同意开户".getBytes("UTF-8"));
        assertTrue(call, verify.verify(Base64.decode(sig, Base64.DEFAULT)));

        // A password other than the one set makes signing report -1.
        js.certCheck("{\"status\":\"5\",\"callback\":\"app.cert\",\"sn\":\"5A01\",\"password\":\"000000\",\"text\":\"同意开户\"}");
        assertEquals("javascript:app.cert('5','-1')", lastJs());
    }

    /** A certificate the page hands over that the set password does not open is not stored. */
    @Test
    public void certNotOpenedByThePasswordIsRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(intent());
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        js.certCheck("{\"status\":\"1\",\"callback\":\"app.cert\",\"password\":\"258369\"}");
        // The PKCS#12 is locked with 111111 while 258369 is set, so storing reports -2. Signing
        // with that serial then reports -1 because nothing was stored.
        js.certCheck("{\"status\":\"2\",\"callback\":\"app.cert\",\"sn\":\"5A02\",\"cert\":\"" + p12(pair, selfSigned(pair), "111111") + "\"}");
        assertEquals("javascript:app.cert('2','-2')", lastJs());
        js.certCheck("{\"status\":\"4\",\"callback\":\"app.cert\",\"sn\":\"5A02\",\"password\":\"258369\",\"text\":\"x\"}");
        assertEquals("javascript:app.cert('4','-1')", lastJs());
    }

    private String awaitJs(String prefix) throws Exception {
        // Polls up to 1000 x 10 ms, about 10 seconds, for callbacks made off the main thread. On
        // timeout it returns the last URL anyway, so a failed assertion shows what did arrive.
        for (int i = 0; i < 1000; i++) {
            String url = lastJs();
            if (url != null && url.startsWith(prefix)) {
                return url;
            }
            Thread.sleep(10);
        }
        return lastJs();
    }

    @Test
    public void b9_certGmCheckThroughTheGmSdkAgainstTheCaServer() throws Exception {
        ShadowInfosecCert.reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The app secret is handed to the page and the CA server in base64.
        String secret = Base64.encodeToString("app-secret-1".getBytes(), Base64.NO_WRAP);
        MAuthServer ca = new MAuthServer(0, "app-1", secret);
        try {
            // The user's signing code here is the gmSignCode sent with status 2.
            ca.addUser("13800001234", "482913");
            start(intent());
            String base = "\"callback\":\"app.gm\",\"gmUserName\":\"13800001234\",\"realName\":\"张三\",\"password\":\"147258\"";
            js.certGmCheck("{\"status\":\"1\"," + base + ",\"mAuthUrl\":\"" + ca.url() + "\",\"appId\":\"app-1\",\"appSecret\":\"" + secret + "\"}");
            // Before issuance, status 1 reports code 1 with a message.
            assertEquals("javascript:app.gm('1','1','证书不存在')", awaitJs("javascript:app.gm('1'"));
            js.certGmCheck("{\"status\":\"2\"," + base + ",\"gmSignCode\":\"482913\"}");
            String issued = awaitJs("javascript:app.gm('2'");
            assertTrue(issued, issued.startsWith("javascript:app.gm('2','0','{") && issued.contains("certSn"));
            js.certGmCheck("{\"status\":\"3\"," + base + "}");
            assertEquals("javascript:app.gm('3','0','')", awaitJs("javascript:app.gm('3'"));
            // With a wrong password, status 5 must answer with any code except 0.
            js.certGmCheck("{\"status\":\"5\",\"callback\":\"app.gm\",\"gmUserName\":\"13800001234\",\"password\":\"000000\",\"text\":\"x\"}");
            assertTrue(awaitJs("javascript:app.gm('5'").startsWith("javascript:app.gm('5','"));
            assertFalse(lastJs().startsWith("javascript:app.gm('5','0'"));
            js.certGmCheck("{\"status\":\"4\"," + base + ",\"text\":\"login\"}");
            String signed = awaitJs("javascript:app.gm('4'");
            // The signature is base64 of a value whose first byte is 0x30, so it starts with M.
            assertTrue(signed, signed.startsWith("javascript:app.gm('4','0','M"));
        } finally {
            // The CA server is stopped even when an assertion fails.
            ca.stop();
        }
    }

    /** An app built without the GM SDK's native libraries: the page is told nothing, the user is. */
    @org.robolectric.annotation.Implements(cn.com.brivotia.mobile.android.IMSSdk.class)
    public static class NoGmLibrary {
        @org.robolectric.annotation.Implementation
        protected static String getVersionNative() {
            // Thrown as the JVM does when the native library cannot be loaded.
            throw new UnsatisfiedLinkError("no InfosecMSSL in java.library.path");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = NoGmLibrary.class)
    public void certGmCheckWithoutTheGmSdkSaysItIsNotIntegrated() throws Exception {
        start(intent());
        String before = lastJs();
        js.certGmCheck("{\"status\":\"1\",\"callback\":\"app.gm\"}");
        // The page's last URL is unchanged, so no callback was made.
        assertEquals(before, lastJs());
        assertEquals("未集成国密组件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void b11_refusedPermissionReportsOrFreesGrantedResumes() throws Exception {
        start(intent());
        js.certCheck("{\"status\":\"1\",\"callback\":\"app.cert\",\"password\":\"258369\"}");
        idle();
        // The storage permission is not granted here, so a dialog explains first; refusing it
        // reports -30 to the page.
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:app.cert('1','-30')", lastJs());

        // A refused GM request frees the GM check: the next one asks again.
        js.certGmCheck("{\"status\":\"3\",\"callback\":\"app.gm\",\"gmUserName\":\"13800001234\"}");
        idle();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:app.gm('3','-30','')", lastJs());
        // Reset, so the check below sees a dialog shown by the second request and not an earlier
        // one.
        ShadowAlertDialog.reset();
        js.certGmCheck("{\"status\":\"3\",\"callback\":\"app.gm\",\"gmUserName\":\"13800001234\"}");
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog() != null);
        // A refused video request frees the screen for the next request.
        ShadowAlertDialog.reset();
        js.startVideo("{\"status\":\"3\",\"callback\":\"app.video\"}");
        idle();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        js.certCheck("{\"status\":\"1\",\"callback\":\"app.cert\",\"password\":\"258369\"}");
        idle();
        // Accepting asks the system with 7709. Once the result arrives granted, the pending cert
        // check runs and reports 0.
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(7709, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(7709, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:app.cert('1','0')", lastJs());
    }
}
