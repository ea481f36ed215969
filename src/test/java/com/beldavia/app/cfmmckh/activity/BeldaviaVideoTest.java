/*
 * Drives the page's video session by calling the activity's jsHandle bridge the way its page
 * would, with a local HTTP server answering the home page and a local chat server logging logins,
 * queue objects and room entries. Before each test, start resets the VideoManager static instance
 * by reflection and builds a new activity, so no session carries over from an earlier test.
 * Requests go in through js.startVideo as JSON built by login and video. Results come back as
 * javascript: URLs the activity loads, which page waits for and then clears, and dialogs are
 * answered through click.
 */
package com.beldavia.app.cfmmckh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.TextView;

import com.beldavia.app.cfmmckh.handle.JSHandle;
import com.beldavia.video.R;
import com.beldavia.video.activity.VideoActivity;
import com.cymevex.qhkh.Waits;
import com.sun.net.httpserver.HttpServer;
import com.wellebex.khylib.video.VideoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import stubs.AnyChatServer;

/**
 * The page's video session (jsHandle.startVideo) from BeldaviaMainActivity's start, through the
 * AnyChat stand-in and its server; the page's callbacks are read back from the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class BeldaviaVideoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer page;
    private AnyChatServer anychat;
    private BeldaviaMainActivity activity;
    private WebView webView;
    private JSHandle js;

    @Before
    public void start() throws Exception {
        // Build.TAGS reads "release-keys" for every test in this class.
        ShadowBuild.setTags("release-keys");
        // Port 0 lets the system pick a free port, which is read back for the beldaviaUrl extra;
        // backlog 0 takes the system default.
        page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/kh/index.html", exchange -> {
            // A length of -1 means no body, so the home page loads as empty.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        page.start();
        // Queue 7 matches the queueId that video sends; the name and the count 2 come back in the
        // page's queue callback.
        anychat = new AnyChatServer(7, "开户见证", 2);
        // VideoManager is the app's singleton; each test is a new app.
        Field instance = VideoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target argument is null and only the stored instance is
        // cleared.
        instance.set(null, null);

        Intent intent = new Intent(app, BeldaviaMainActivity.class);
        intent.putExtra("brokerId", "0113");
        intent.putExtra("beldaviaUrl", "http://127.0.0.1:" + page.getAddress().getPort() + "/kh/index.html");
        intent.putExtra("channel", "@9400$20");
        activity = Robolectric.buildActivity(BeldaviaMainActivity.class, intent).setup().get();
        Field field = BeldaviaMainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        webView = (WebView) field.get(activity);
        // The bridge is the object registered under "jsHandle", so calling it here is what the
        // page's script would do.
        js = (JSHandle) shadowOf(webView).getJavascriptInterface("jsHandle");
    }

    @After
    public void stop() throws Exception {
        page.stop(0);
        anychat.stop();
    }

    /**
     * status "0" is a login request; the server port is the only variable part, and agentName,
     * appId, timeStamp and signStr come back tab-separated in the server's LOGIN log line.
     */
    private String login(int port) {
        return "{\"status\":\"0\",\"callback\":\"app.video\",\"serverIp\":\"127.0.0.1\",\"serverPort\":\"" + port
                + "\",\"agentName\":\"13800001234\",\"hallbuinessNum\":\"3\",\"appId\":\"A1\",\"timeStamp\":\"1700000000\",\"signStr\":\"s1\"}";
    }

    /**
     * Queue requests carry only a status and queueId 7.
     */
    private String video(String status) {
        return "{\"status\":\"" + status + "\",\"callback\":\"app.video\",\"queueId\":\"7\"}";
    }

    /** The page's next callback that starts with that text. */
    private String page(String start) {
        // String.valueOf turns a null URL into "null", so the wait does not throw before any load
        // has happened.
        Waits.until(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:app.video(" + start));
        String js = shadowOf(webView).getLastLoadedUrl();
        // Blanking the last URL lets the next call wait for a fresh callback even when it has the
        // same text, as with the two identical queue results.
        webView.loadUrl("about:blank");
        return js;
    }

    private void click(int which) {
        // Waiting for the dialog, then resetting the shadow and idling, makes each click act on a
        // new dialog and run whatever the button posts.
        Waits.until(() -> ShadowAlertDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void b7_loginQueueQueryLeaveThenTheAgentsCallOpensTheVideoAndItsEndReachesThePage() throws Exception {
        js.startVideo(login(anychat.port()));
        // The negative answer drops this first request, so a second startVideo is needed to reach
        // the permission request.
        click(DialogInterface.BUTTON_NEGATIVE);
        js.startVideo(login(anychat.port()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(7707, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Nothing reaches the server while the camera and microphone permissions are still
        // pending.
        assertTrue(anychat.log.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer permission requests, so the grant is delivered by hand with
        // request code 7707.
        activity.onRequestPermissionsResult(7707, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("javascript:app.video('login','0')", page("'login'"));
        assertTrue(anychat.log.contains("LOGIN\t13800001234\tA1\t1700000000\ts1"));

        // Status 1 yields a queue callback carrying the queue's name, its count 2, morder 3 and
        // type 10; status 3 repeats the same text and status 2 switches to type 9 and logs an
        // OBJECT line.
        js.startVideo(video("1"));
        String queue = page("'queue'");
        assertTrue(queue, queue.contains("\"name\":\"开户见证\"") && queue.contains("\"number\":2") && queue.contains("\"morder\":3")
                && queue.contains("\"type\":10"));
        js.startVideo(video("3"));
        assertEquals(queue, page("'queue'"));
        js.startVideo(video("2"));
        assertTrue(page("'queue'").contains("\"type\":9"));
        Waits.until(() -> anychat.log.contains("OBJECT\t5\t7\t502\t"));

        // The login JSON has a single closing brace, so this replace appends roomPassword as one
        // more field; the server logs it with ENTER.
        js.startVideo(login(anychat.port()).replace("}", ",\"roomPassword\":\"r8801\"}"));
        page("'login','0'");
        js.startVideo(video("1"));
        page("'queue'");
        // The semicolon-separated text splits into the agent's name, branch and execution number,
        // which appear below in emp_name, user_name and cert_no, while 8801 is the room entered.
        anychat.agentCalls(7, 5001, "A0317", "李四;北京营业部;S0123", 8801);
        String started = page("'video','5'");
        assertTrue(started, started.contains("\"empId\":5001"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());

        // VideoActivity gets the extras as a parcelled copy, the callback with them.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before createFromParcel, since writing leaves the position at
        // the end.
        parcel.setDataPosition(0);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        assertEquals("北京营业部  欢迎您\n", ((TextView) video.findViewById(R.id.user_name)).getText().toString());
        assertEquals("客服：李四", ((TextView) video.findViewById(R.id.emp_name)).getText().toString());
        assertEquals("工号：A0317", ((TextView) video.findViewById(R.id.emp_no)).getText().toString());
        assertEquals("执行编号：S0123", ((TextView) video.findViewById(R.id.cert_no)).getText().toString());
        assertTrue(page("'video','6'").contains("\"roomId\":8801"));
        assertTrue(anychat.log.contains("ENTER\t8801\tr8801"));

        // The hang-up sends 'video','7' with status 1 and the agent's empId, and VideoActivity
        // finishes.
        anychat.agentHangsUp(1);
        String end = page("'video','7'");
        assertTrue(end, end.contains("\"status\":1") && end.contains("\"empId\":5001"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void videoErrorsReachThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A status-1 request without a queueId is refused with an error callback.
        js.startVideo("{\"status\":\"1\",\"callback\":\"app.video\"}");
        assertEquals("javascript:app.video('error','队列号为空')", page("'error'"));

        js.startVideo(login(anychat.port()));
        page("'login','0'");
        js.startVideo(video("1"));
        page("'queue'");
        // Service code 100101 maps to callVideo '2' and 100105 to callVideo '3'.
        anychat.agentServes(7, 5002, 100101, 8802);
        assertEquals("javascript:app.video('callVideo','2')", page("'callVideo'"));
        anychat.agentServes(7, 5002, 100105, 8802);
        assertEquals("javascript:app.video('callVideo','3')", page("'callVideo'"));

        // The port is kept before stopping, so this login goes to a closed port and reports '-1'.
        int port = anychat.port();
        anychat.stop();
        js.startVideo(login(port));
        assertEquals("javascript:app.video('login','-1')", page("'login'"));
    }
}
