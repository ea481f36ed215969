/*
 * Starts SjkhMainActivity with the extras a host app passes and calls the methods of its
 * jtoJHandle and reset bridges directly, as its page would. Every test goes through start, which
 * builds the activity and takes its WebView and bridge by reflection; lastJs idles the main looper
 * so posted work runs, then returns the last URL loaded, either the home page or a javascript:
 * callback. Host records result and fault calls in a static list that setUp empties. p12 builds a
 * self-signed PKCS#12 keystore for the certificate tests.
 */
package com.beldavia.app.sjkh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.beldavia.app.sjkh.handle.IOpenAccountResponseHandler;
import com.beldavia.app.sjkh.handle.JtoJHandle;
import com.beldavia.app.sjkh.handle.ResetHandler;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * SjkhMainActivity started as a host app starts it, with extras, and driven through the
 * "jtoJHandle" and "reset" bridges as its page calls them; the callbacks are read back from the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class SjkhMainActivityTest {

    /**
     * Robolectric's WebView only records the URLs it is asked to load, so no server needs to
     * answer at this address.
     */
    private static final String BASE = "https://kh.broker.example";

    /** The host's result handler; the activity gets a copy of it, so results go to a static list. */
    public static class Host implements IOpenAccountResponseHandler {
        /**
         * Each entry is "result " or "fault " followed by the map's toString, which is why
         * assertions match on text such as idNo=....
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public void resultHandler(Activity activity, Map<String, Object> info) {
            calls.add("result " + info);
        }

        @Override
        public void faultHandler(Activity activity, Map<String, Object> info) {
            calls.add("fault " + info);
        }
    }

    /** The host's screen that follows the account opening. */
    public static class Next extends Activity {
    }

    private Application app;
    private SjkhMainActivity activity;
    private WebView webView;
    private JtoJHandle js;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The list is static, so without clearing it, earlier tests' calls would be counted.
        Host.calls.clear();
    }

    private Intent intent() {
        Intent intent = new Intent(app, SjkhMainActivity.class);
        intent.putExtra("brokerId", "0113");
        intent.putExtra("beldaviaUrl", BASE);
        intent.putExtra("mobile", "13800001234");
        intent.putExtra("mobileNo", "13800001234");
        intent.putExtra("channel", "c9");
        intent.putExtra("username", "u1");
        intent.putExtra("password", "p1");
        intent.putExtra("openAccountResponseHandler", new Host());
        return intent;
    }

    /**
     * Can be called more than once per test; each call replaces activity, webView and js with a
     * fresh activity's.
     */
    private void start(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(SjkhMainActivity.class, intent).setup().get();
        Field field = SjkhMainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        webView = (WebView) field.get(activity);
        js = (JtoJHandle) shadowOf(webView).getJavascriptInterface("jtoJHandle");
    }

    private String lastJs() {
        // Bridge methods post their work to the main thread, so the looper is idled before the
        // last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private ViewGroup root() {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    @Test
    public void s1_startLoadsHomeShowsSplashUntilCloseBgAndErrorPage() throws Exception {
        // With no extras the activity finishes at once with result 2222 and loads nothing.
        start(new Intent(app, SjkhMainActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals(2222, shadowOf(activity).getResultCode());
        assertNull(shadowOf(webView).getLastLoadedUrl());

        start(intent());
        assertFalse(activity.isFinishing());
        // Fixed flags come first, then brokerId, mobile and channel from the extras; username and
        // password stay out of the URL.
        assertEquals(BASE + "/indexnew?checkBrokerIdFlag=false&registerWay=5&sdkVersion=20191001"
                + "&brokerId=0113&mobile=13800001234&channel=c9", lastJs());
        // Child 0 of the content root is the container that holds the splash image in front of the
        // WebView.
        ViewGroup splash = (ViewGroup) root().getChildAt(0);
        // After three seconds the splash image is still first, so it does not go away on its own
        // in that time; closeBg removes it within a further second, leaving only the WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.getChildAt(0) instanceof ImageView);
        js.closeBg();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, splash.getChildCount());
        assertTrue(splash.getChildAt(0) == webView);

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a load error swaps in the bundled error page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", BASE);
        assertEquals("file:///android_asset/index.html", lastJs());
    }

    /** Without beldaviaUrl the home page is on the server the resources name. */
    @Test
    public void homeUrlFromResourcesWhenHostGivesNone() throws Exception {
        Intent intent = intent();
        intent.removeExtra("beldaviaUrl");
        start(intent);
        assertTrue(lastJs().startsWith("https://app5bus.beldavia.com/indexnew?"));
    }

    @Test
    public void s2_pageReadsDeviceAndUserSyncsResultAndCloses() throws Exception {
        Intent intent = intent();
        intent.putExtra("nextActivityName", Next.class.getName());
        start(intent);
        js.getRegistMobileNo();
        // The mobile number and channel come straight from the extras, with '0' as the first
        // argument.
        assertEquals("javascript:getRegistMobileNoCallback('0','13800001234','c9')", lastJs());
        js.getSysInfo();
        assertEquals("javascript:getSysInfo('" + Build.MODEL + "," + Build.VERSION.RELEASE + "')", lastJs());
        js.getMacAddress();
        // Any twelve hex digits are accepted, since the address depends on the device; this
        // callback ends with a semicolon.
        assertTrue(lastJs().matches("javascript:getMacAddrCallBack\\('[0-9a-fA-F]{12}'\\);"));
        // The expected values come from the same ConnectivityManager, so the check holds whatever
        // network the shadow reports.
        NetworkInfo net = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        js.getNetInfo("netCb");
        assertEquals("javascript:netCb('" + net.getType() + "','" + net.getTypeName() + "','" + net.getState()
                + "','true','true')", lastJs());
        js.getUser("userCb");
        assertEquals("javascript:userCb('u1','p1')", lastJs());
        // The saved user and password are not read back here; they reach the next screen as extras
        // below.
        js.saveUser("u2", "p2");
        js.checkAppVersion("verCb");
        // '3' is fixed, and 20191001 is the same sdkVersion that the home URL carries.
        assertEquals("javascript:verCb('3','20191001')", lastJs());
        js.clearCookie();
        assertTrue(lastJs().startsWith(BASE + "/indexnew?"));
        js.witeMobile("13900001111");
        js.syncOpenInfo("0", "110101199001011234", "张三", "13900001111", "6222", "app", "20240101");
        // A status other than "0" goes to faultHandler, here with an empty map.
        js.syncOpenInfo("-1", "", "", "", "", "", "");
        // Handler calls are posted, so the looper is idled before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Host.calls.size());
        assertTrue(Host.calls.get(0), Host.calls.get(0).startsWith("result ")
                && Host.calls.get(0).contains("idNo=110101199001011234") && Host.calls.get(0).contains("clientName=张三"));
        assertEquals("fault {}", Host.calls.get(1));

        js.complete();
        // With nextActivityName set, closing starts that screen with the user saved by saveUser
        // instead of only setting a result.
        js.closeSJKH();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Next.class.getName(), next.getComponent().getClassName());
        assertEquals("u2", next.getStringExtra("username"));
        assertEquals("p2", next.getStringExtra("password"));
    }

    /** With no next screen the host gets 1111 after complete, 2222 without. */
    @Test
    public void closeWithoutNextScreenReportsCompletion() throws Exception {
        start(intent());
        js.closeSJKH();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing before complete gives 2222; after complete the same close gives 1111.
        assertEquals(2222, shadowOf(activity).getResultCode());
        start(intent());
        js.complete();
        js.closeSJKH();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1111, shadowOf(activity).getResultCode());
    }

    /** The error page's reset.reloadUrl reloads the home page; offline it also says so. */
    @Test
    public void resetReloadsOnlineAndOffline() throws Exception {
        start(intent());
        String home = lastJs();
        ResetHandler reset = (ResetHandler) shadowOf(webView).getJavascriptInterface("reset");
        // Loading the error page first makes the reload show up as a change of the last URL.
        webView.loadUrl("file:///android_asset/index.html");
        reset.reloadUrl();
        assertEquals(home, lastJs());
        assertNull(ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as disconnected and no mobile network exists, so the device reads as
        // offline; the reload still happens and a toast is shown as well.
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        webView.loadUrl("file:///android_asset/index.html");
        reset.reloadUrl();
        assertEquals(home, lastJs());
        assertEquals("网络未连接！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Issuer and subject are the same name, so the certificate is self-signed; the serial is 1 and
     * 86400000 ms gives one day of validity.
     */
    private static String p12(KeyPair pair, String password) throws Exception {
        X500Name name = new X500Name("CN=13800001234");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A PKCS12 store must be loaded, here as empty, before entries can be set.
        store.load(null, null);
        // The key is stored under alias "user" with the same password as the store, which is the
        // password the page sets with type 6.
        store.setKeyEntry("user", pair.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        // NO_WRAP keeps the Base64 on one line so it can go inside a JSON string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void s6_certificatePasswordSaveCheckAndSign() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        start(intent());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        // Types used here: 6 sets the password, 7 installs the certificate under sn, 9 checks sn,
        // and 8 signs text; without a callback field the reply goes to the matching APP_cert
        // method.
        js.wvHasClickEnvent("{\"type\":\"6\",\"pass\":\"258369\"}");
        assertEquals("javascript:APP_cert.setPassCallBack(0,'0')", lastJs());
        js.wvHasClickEnvent("{\"type\":\"7\",\"sn\":\"6A01\",\"cert\":\"" + p12(pair, "258369") + "\"}");
        assertEquals("javascript:APP_cert.downInstalCertCallBack(0)", lastJs());
        js.wvHasClickEnvent("{\"type\":\"9\",\"sn\":\"6A01\",\"callback\":\"snCb\"}");
        assertEquals("javascript:snCb('0')", lastJs());
        js.wvHasClickEnvent("{\"type\":\"8\",\"sn\":\"6A01\",\"text\":\"同意开户\"}");
        String call = lastJs();
        String prefix = "javascript:APP_cert.certSignCallBack(0,'','";
        assertTrue(call, call.startsWith(prefix));
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(pair.getPublic());
        verify.update("同意开户".getBytes("UTF-8"));
        // The signature is the third argument: cut off the prefix and the trailing "')" (two
        // characters), then decode it and verify it over the UTF-8 bytes of the signed text.
        assertTrue(verify.verify(Base64.decode(call.substring(prefix.length(), call.length() - 2), Base64.DEFAULT)));

        // a password that does not open the certificate: nothing is stored, the check and the signing fail
        js.wvHasClickEnvent("{\"type\":\"6\",\"pass\":\"000000\",\"callback\":\"passCb\"}");
        // Setting the password still answers 0,'0'; the mismatch only shows when the certificate
        // is installed and then used.
        assertEquals("javascript:passCb(0,'0')", lastJs());
        js.wvHasClickEnvent("{\"type\":\"7\",\"sn\":\"6A02\",\"cert\":\"" + p12(pair, "258369") + "\"}");
        js.wvHasClickEnvent("{\"type\":\"9\",\"sn\":\"6A02\",\"callback\":\"snCb\"}");
        assertEquals("javascript:snCb('-1')", lastJs());
        js.wvHasClickEnvent("{\"type\":\"8\",\"sn\":\"6A02\",\"text\":\"x\",\"callback\":\"signCb\"}");
        assertEquals("javascript:signCb(-3,'','-101')", lastJs());
    }

    /** Without storage and camera the certificate call asks for both, each by its own name, and resumes when granted. */
    @Test
    public void certificateCallWaitsForPermissions() throws Exception {
        // Only RECORD_AUDIO is granted, so the request lists storage and camera, in that order,
        // under request code 9.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start(intent());
        js.wvHasClickEnvent("{\"type\":\"6\",\"pass\":\"258369\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests, so the grant is delivered by hand; the
        // pending type 6 call then completes.
        activity.onRequestPermissionsResult(9, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:APP_cert.setPassCallBack(0,'0')", lastJs());
    }
}
