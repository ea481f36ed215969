/*
 * Tests the video witness that the page starts, from the JavaScript call to the status the page
 * gets back. Each test starts SjkhMainActivity with broker extras and reads its private WebView by
 * reflection. It takes the "jtoJHandle" JavaScript interface from that WebView and sends it a type
 * 3 request. The resulting VideoActivity connects to a local AnyChatServer, which plays the
 * agent's side and keeps a tab-separated log of LOGIN, ENTER, TEXT, LEAVE and LOGOUT lines. The
 * outcome is read as the WebView's last loaded URL.
 */
package com.beldavia.app.sjkh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beldavia.app.sjkh.handle.JtoJHandle;
import com.beldavia.video.sjkh.VideoActivity;
import com.beldavia.video.sjkh.VideoManager;
import com.soltetra.anychat.AnyChatCoreSDK;
import com.cymevex.qhkh.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.AnyChatServer;

/**
 * The page's video witness (jtoJHandle.wvHasClickEnvent type 3) from SjkhMainActivity's start:
 * VideoActivity with VideoManager, through the AnyChat stand-in and its server, the shadow camera
 * as the device's; the result comes back to the page as videoCallBack(n).
 */
@RunWith(RobolectricTestRunner.class)
public class SjkhVideoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for every test; its log is shared by all the videos one test opens, which is
     * why the later cases clear it before waiting on ENTER.
     */
    private AnyChatServer anychat;
    private SjkhMainActivity activity;
    private WebView webView;
    private JtoJHandle js;

    @Before
    public void start() throws Exception {
        anychat = new AnyChatServer(7, "开户见证", 0);
        // Registers a front-facing camera at id 0 on the shadow camera before the activity exists,
        // so camera lookups made while the video screen starts find one.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Granted before the activity is built, so permission checks made during setup already
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, SjkhMainActivity.class);
        intent.putExtra("brokerId", "0113");
        intent.putExtra("beldaviaUrl", "https://kh.broker.example");
        // setup() drives create, start and resume, so the WebView and its JavaScript interface
        // exist by the time get() returns.
        activity = Robolectric.buildActivity(SjkhMainActivity.class, intent).setup().get();
        // The field is private; renaming it makes getDeclaredField throw NoSuchFieldException and
        // fails every test here in setup.
        Field field = SjkhMainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        webView = (WebView) field.get(activity);
        // The shadow WebView records objects added with addJavascriptInterface; calling methods on
        // this object is how the test acts as the page.
        js = (JtoJHandle) shadowOf(webView).getJavascriptInterface("jtoJHandle");
    }

    @After
    public void stop() throws Exception {
        anychat.stop();
    }

    /** The page asks for the video; the VideoActivity it starts gets a parcelled copy of the extras. */
    private ActivityController<VideoActivity> video(int port) {
        // Every value is sent as a string, the port included; empNo 5001, roomId 8801 and pwd
        // r8801 are the values the agent calls and log checks use later.
        js.wvHasClickEnvent("{\"type\":\"3\",\"userId\":\"7\",\"empNo\":\"5001\",\"videoServer\":\"127.0.0.1\","
                + "\"videoPort\":\"" + port + "\",\"roomId\":\"8801\",\"pwd\":\"r8801\"}");
        // Runs whatever the request posted to the main thread, so the start of VideoActivity is
        // recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // Writing the intent to a Parcel and reading it back gives VideoActivity its extras as a
        // separate process would receive them, so an extra that cannot be parcelled fails here.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(VideoActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
    }

    private void page(int status) {
        // Matches the whole URL exactly, for example status 2 needs "javascript:videoCallBack(2)".
        Waits.until(() -> ("javascript:videoCallBack(" + status + ")").equals(shadowOf(webView).getLastLoadedUrl()));
        // Replaces the last loaded URL, so a later wait for the same status in the same test
        // cannot pass on this earlier call.
        webView.loadUrl("about:blank");
    }

    private void entered() {
        // The room and password must match those video() sent, proving the activity joined that
        // room.
        Waits.until(() -> anychat.log.contains("ENTER\t8801\tr8801"));
    }

    /** Whether the polled check has put both the agent's and this device's video on their surfaces. */
    private boolean shown(VideoActivity video) throws Exception {
        // Advances the main looper by one second so the polled check scheduled on it runs before
        // the flags are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Field field = VideoActivity.class.getDeclaredField("videoManager");
        field.setAccessible(true);
        VideoManager manager = (VideoManager) field.get(video);
        Field remote = VideoManager.class.getDeclaredField("remoteVideoOpened");
        Field local = VideoManager.class.getDeclaredField("localVideoOpened");
        remote.setAccessible(true);
        local.setAccessible(true);
        // True only when both streams are open; before the agent enters, the remote flag stays
        // false.
        return remote.getBoolean(manager) && local.getBoolean(manager);
    }

    @Test
    public void s5_pageStartsTheVideoTheAgentVerifiesAndThePageLearnsIt() throws Exception {
        ActivityController<VideoActivity> controller = video(anychat.port());
        VideoActivity video = controller.get();
        entered();
        assertTrue(anychat.log.contains("LOGIN\tuser7\t123456"));
        // local and agent's video, the camera switch and the cover over the agent's picture
        assertEquals(4, ((ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
        assertTrue(!shown(video));
        anychat.agentEnters(5001, 8801);
        // shown() throws checked reflection exceptions, which a BooleanSupplier cannot, so they
        // are rethrown unchecked.
        Waits.until(() -> {
            try {
                return shown(video);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // back from the background with the SDK out of its blocking video mode: the streams open again
        AnyChatCoreSDK.SetSDKOptionInt(83, 0);
        controller.pause().stop().restart().start().resume();
        AnyChatCoreSDK.SetSDKOptionInt(83, 5);
        Field paused = VideoManager.class.getDeclaredField("paused");
        paused.setAccessible(true);
        Field manager = VideoActivity.class.getDeclaredField("videoManager");
        manager.setAccessible(true);
        assertTrue(!paused.getBoolean(manager.get(video)));
        // the agent's transparent data goes back to it as a text message
        anychat.agentSendsData("请出示身份证".getBytes(StandardCharsets.UTF_8));
        Waits.until(() -> anychat.log.contains("TEXT\t5001\t1\t请出示身份证"));

        anychat.agentSays("verified");
        page(1);
        assertTrue(video.isFinishing());
        // LOGOUT is waited for because it follows the finish asynchronously; once it is logged,
        // LEAVE is checked directly.
        Waits.until(() -> anychat.log.contains("LOGOUT"));
        assertTrue(anychat.log.contains("LEAVE\t8801"));
    }

    /** A server out of reach, the agent's refusal, its leaving, a dropped link and the user's leaving end the video with 2 or 3. */
    @Test
    public void failuresAndEndsReachThePage() throws Exception {
        // Binds a free local port and closes it at once, so nothing listens there and the
        // connection attempt fails, which the page sees as 2.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        VideoActivity video = video(closed.getLocalPort()).get();
        page(2);
        assertTrue(video.isFinishing());

        video = video(anychat.port()).get();
        entered();
        anychat.agentEnters(5001, 8801);
        anychat.agentSays("unverified");
        page(3);
        assertTrue(video.isFinishing());

        // Without the clear, entered() would pass on the previous video's ENTER line before this
        // one has joined.
        anychat.log.clear();
        video = video(anychat.port()).get();
        entered();
        anychat.agentLeaves();
        page(2);
        assertTrue(video.isFinishing());

        anychat.log.clear();
        video = video(anychat.port()).get();
        entered();
        anychat.dropLinks();
        page(2);
        assertTrue(video.isFinishing());

        anychat.log.clear();
        ActivityController<VideoActivity> controller = video(anychat.port());
        entered();
        // The user leaving is played by pausing, stopping and destroying the activity with the
        // agent still in the room; the page still gets 2 and the SDK logs out.
        controller.pause().stop().destroy();
        page(2);
        Waits.until(() -> anychat.log.contains("LOGOUT"));
    }
}
