/*
 * Drives the main activity's photo and QR flows under Robolectric. A local HttpServer serves the
 * start page, and the jsHandle bridge is called directly as the page would call it. Each result is
 * checked through the javascript: URL last loaded into the WebView. Permission results, started
 * activities and their returned results are passed along by hand, because Robolectric only records
 * them. PictureCamera supplies the camera data.
 */
package com.beldavia.app.cfmmckh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cymevex.qhkh.PictureCamera.picture;
import static com.cymevex.qhkh.PictureCamera.surfaceCreated;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.beldavia.app.cfmmckh.handle.JSHandle;
import com.beldavia.picture.R;
import com.beldavia.picture.activity.CardCameraActivity;
import com.cymevex.qhkh.PictureCamera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.wellebex.khylib.picture.write.WritePadDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;


/**
 * B5 (selectPhoto) and B6 (scanQrCode) from BeldaviaMainActivity's start: the page calls the
 * "jsHandle" bridge; the camera is Robolectric's shadow camera fed with a JPEG or an NV21 preview
 * frame holding a zxing-made QR code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class BeldaviaPhotoQrTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private BeldaviaMainActivity activity;
    private WebView webView;
    private JSHandle js;

    @Before
    public void start() throws Exception {
        // The build tags are set to release-keys so that no check of the tags sees test-keys
        // during setup.
        ShadowBuild.setTags("release-keys");
        PictureCamera.forgetFileProviderRoots();
        // Port 0 lets the system pick a free loopback port, which is then read back into the start
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kh/index.html", exchange -> {
            // Status 200 with length -1 sends an empty body, which is enough for the page load to
            // succeed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Intent intent = new Intent(app, BeldaviaMainActivity.class)
                .putExtra("brokerId", "0113")
                .putExtra("beldaviaUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/kh/index.html")
                .putExtra("channel", "@9400$20");
        // setup() runs create, start, resume and visible, so the WebView exists and the bridge is
        // registered before the reflection below.
        activity = Robolectric.buildActivity(BeldaviaMainActivity.class, intent).setup().get();
        // webView is private, so it is read by reflection. The jsHandle interface is then taken
        // from the WebView's shadow so the tests can call bridge methods directly.
        Field field = BeldaviaMainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        webView = (WebView) field.get(activity);
        js = (JSHandle) shadowOf(webView).getJavascriptInterface("jsHandle");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String lastJs() {
        // Idling the main looper runs posted work first, so the returned URL includes any script
        // the activity queued.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Opens the photo menu for picNo and presses one of its buttons. */
    private Intent choose(String picNo, int button) {
        js.selectPhoto(picNo, 800, 600, "photoBack");
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the photo menu that selectPhoto just opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void assertPhotoSent(String picNo) {
        String url = lastJs();
        String head = "javascript:photoBack('" + picNo + "','";
        // The expected text is javascript:photoBack('picNo','base64'), so the slice between head
        // and the closing "')" is the picture.
        assertTrue(url, url.startsWith(head) && url.endsWith("')"));
        byte[] jpeg = android.util.Base64.decode(url.substring(head.length(), url.length() - 2), android.util.Base64.DEFAULT);
        // FF D8 is the start-of-image marker every JPEG begins with.
        assertTrue((jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
        // Decoding proves the bytes are a real picture. The lower bound of 400 on width rejects a
        // picture shrunk more than the size limit needs.
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // compressed to fit the 800x600 the page asked for
        assertTrue(bitmap.getWidth() + "x" + bitmap.getHeight(), bitmap.getWidth() <= 800 && bitmap.getHeight() <= 600 && bitmap.getWidth() >= 400);
    }

    @Test
    public void b5_selectPhoto_cameraInAppCameraGalleryAndSignaturePad() throws Exception {
        ShadowActivity shadow = shadowOf(activity);

        // system camera: the camera permission is asked with 7700 and the activity resumes it
        js.selectPhoto("1", 800, 600, "photoBack");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Camera).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(7700, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The test grants the permission and delivers the result itself, with the same request
        // code the activity asked with.
        activity.onRequestPermissionsResult(7700, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes where EXTRA_OUTPUT points (the FileProvider names the photo file)
        assertTrue(output.toString(), output.toString().startsWith("content://com.cymevex.qhkh.fileprovider/") && output.getPath().endsWith("/Beldavia/img/1.jpg"));
        // The test plays the camera app and writes a 1600x1200 JPEG to the file behind that URI,
        // under the folder util.FileUtils reports.
        java.nio.file.Files.write(new File(util.FileUtils.getBasePath() + "/img/1.jpg").toPath(), picture("jpg", 1600, 1200));
        // RESULT_OK with no data is what a camera app returns after writing to EXTRA_OUTPUT.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertPhotoSent("1");

        // in-app camera (6A): CardCameraActivity writes the picture the shadow camera takes
        String before = lastJs();
        js.selectPhoto("6A", 800, 600, "photoBack");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Camera).performClick();
        Intent cameraIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CardCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // Robolectric only records the started intent, so the camera activity is built from it by
        // hand.
        CardCameraActivity camera = Robolectric.buildActivity(CardCameraActivity.class, cameraIntent).setup().get();
        surfaceCreated(camera.findViewById(R.id.sView));
        PictureCamera.picture = picture("jpg", 640, 480);
        camera.findViewById(R.id.take).performClick();
        assertTrue(camera.isFinishing());
        // The camera activity has finished, yet the page must hear nothing until the result is
        // delivered to the main activity below.
        assertEquals(before, lastJs());
        // The camera activity's result code and intent are forwarded by hand to the main activity.
        shadow.receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertPhotoSent("6A");

        // gallery: a JPEG the gallery gives as content: URI, then a PNG that is refused
        Uri jpeg = Uri.parse("content://media/external/images/media/7");
        Uri png = Uri.parse("content://media/external/images/media/8");
        // Only streams stand behind these URIs; they have no file on disk.
        shadowOf(app.getContentResolver()).registerInputStream(jpeg, new ByteArrayInputStream(picture("jpg", 1024, 768)));
        shadowOf(app.getContentResolver()).registerInputStream(png, new ByteArrayInputStream(picture("png", 1024, 768)));
        Intent pick = choose("2", R.id.btn_Gallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg));
        assertPhotoSent("2");
        before = lastJs();
        pick = choose("3", R.id.btn_Gallery);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png));
        assertEquals("请选择jpg格式图片", ShadowToast.getTextOfLatestToast());
        // After a refused PNG the last URL is unchanged, so no callback reached the page.
        assertEquals(before, lastJs());

        // signature pad (199): a stroke, then 确定; the page gets 199 and the picture
        js.selectPhoto("199", 800, 600, "photoBack");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WritePadDialog);
        View pad = ((WritePadDialog) dialog).getPad();
        // Three events with rising times form one stroke: down, move and up. This leaves the pad
        // non-empty, so OK can export it.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 60, 0));
        dialog.findViewById(R.id.write_pad_ok).performClick();
        String url = lastJs();
        // /9j/ is the base64 form of the bytes FF D8 FF, so the page received a JPEG under picture
        // number 199.
        assertTrue(url, url.startsWith("javascript:photoBack('199','/9j/"));
    }

    @Test
    public void b6_scanQrCode_decodesThePreviewFrameAndEscapesQuotes() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        js.scanQrCode("scanBack");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // The scan uses its own permission request code, 7704, apart from the 7700 used for
        // photos.
        assertEquals(7704, asked.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(7704, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        View root = scanner.findViewById(android.R.id.content);
        // The preview SurfaceView is the first child of the content root. It is created here so
        // the scanner's camera starts.
        SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) root).getChildAt(0);
        surfaceCreated(surface);

        // The text contains a single quote and a double quote. Only the single quote should arrive
        // escaped in the callback.
        String text = "https://kh.example/join?code=A1'B\"2";
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int width = 640, height = 480;
        // An NV21 frame holds a full-size luma plane followed by a half-size chroma plane, so
        // 640x480 needs 640*480*3/2 = 460800 bytes. Filling with 128 makes the chroma neutral.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The 300x300 code is centred: (640-300)/2 = 170 and (480-300)/2 = 90.
                int mx = x - 170, my = y - 90;
                boolean black = mx >= 0 && my >= 0 && mx < 300 && my < 300 && matrix.get(mx, my);
                // Only luma is written: 20 for dark modules and 235 for light ones, giving the
                // decoder strong contrast.
                frame[y * width + x] = (byte) (black ? 20 : 235);
            }
        }
        // Shadow.extract returns the PictureCamera shadow behind the scanner's camera. Its preview
        // callback then receives the frame as if it came from the hardware.
        PictureCamera camera = (PictureCamera) org.robolectric.shadow.api.Shadow.extract(getCamera(scanner));
        camera.invokePreviewCallback(frame);
        // A successful decode finishes the scanner with RESULT_OK, and that result is forwarded by
        // hand to the main activity.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadow.receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // In Java source, \\' is a backslash followed by a quote: the single quote arrives escaped
        // and the double quote unchanged.
        assertEquals("javascript:scanBack('https://kh.example/join?code=A1\\'B\"2')", lastJs());
    }

    private static Camera getCamera(CaptureActivity scanner) throws Exception {
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        // Non-null proves the surface setup really opened a camera before the frame is fed.
        assertNotNull(camera);
        return camera;
    }
}
