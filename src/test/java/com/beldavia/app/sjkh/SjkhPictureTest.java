package com.beldavia.app.sjkh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cymevex.qhkh.PictureCamera.picture;
import static com.cymevex.qhkh.PictureCamera.surfaceCreated;
import static com.cymevex.qhkh.PictureCamera.surfaceDestroyed;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beldavia.app.sjkh.handle.JtoJHandle;
import com.beldavia.app.sjkh.ui.CameraActivity;
import com.beldavia.app.sjkh.ui.CameraMainActivity;
import com.beldavia.picture.activity.CardCameraActivity;
import com.beldavia.picture.view.BorderView;
import com.cymevex.qhkh.PictureCamera;
import com.cymevex.qhkh.Waits;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;


import stubs.UploadServer;

/**
 * S3 (takePictures, upload) and S4 (QR code) from SjkhMainActivity's start, S7 from each camera
 * screen's start; the device's camera is Robolectric's shadow camera, its shutter giving a JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class SjkhPictureTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UploadServer server;
    private SjkhMainActivity activity;
    private WebView webView;
    private JtoJHandle js;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PictureCamera.forgetFileProviderRoots();
        server = new UploadServer(new File(app.getCacheDir(), "server"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() throws Exception {
        Intent intent = new Intent(app, SjkhMainActivity.class)
                .putExtra("brokerId", "0113")
                .putExtra("beldaviaUrl", server.url());
        activity = Robolectric.buildActivity(SjkhMainActivity.class, intent).setup().get();
        Field field = SjkhMainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        webView = (WebView) field.get(activity);
        js = (JtoJHandle) shadowOf(webView).getJavascriptInterface("jtoJHandle");
    }

    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Presses 拍照 (0) or 相册 (1) in the chooser and returns what was started. */
    private Intent choose(int item) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The gallery gives a content: URI with these bytes (none: nothing readable). */
    private void pick(Intent gallery, byte[] bytes) {
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        if (bytes != null) {
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        }
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private String awaitCallback(String before) {
        Waits.until(() -> !before.equals(lastJs()));
        return lastJs();
    }

    private static PictureCamera camera(Activity screen, String name) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (PictureCamera) Shadow.extract(field.get(screen));
    }

    private static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Test
    public void s3_takePicturesCameraAndGalleryUploadedAndReportedToThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        String before = lastJs();

        // 拍照: the system camera writes the photo where EXTRA_OUTPUT points
        js.takePictures("0", "p1");
        Intent capture = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.cymevex.qhkh.fileprovider/temp_image/temp0.jpg", output.toString());
        Files.write(new File(Environment.getExternalStorageDirectory(), "temp_image/temp0.jpg").toPath(), picture("jpg", 1600, 1200));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        String call = awaitCallback(before);
        UploadServer.Upload upload = server.uploads.get(0);
        assertEquals("javascript:takePicturesCallback('0','front','{\"code\":\"0\",\"type\":\"front\",\"name\":\"front.jpg\",\"size\":"
                + upload.file.length() + "}')", call);
        assertEquals("p1", upload.fields.get("param"));
        assertFalse(upload.fields.containsKey("arg"));
        assertEquals(800, decode(upload.file).getWidth());

        // 相册 with the page's args: an additional picture (20_7) as ade_7
        js.takePictures("a1", "20_7", "p2");
        Intent gallery = choose(1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        pick(gallery, picture("jpg", 1024, 768));
        assertTrue(awaitCallback(call).startsWith("javascript:takePicturesCallback('0','ade_7','{"));
        upload = server.uploads.get(1);
        assertEquals("p2", upload.fields.get("param"));
        assertEquals("a1", upload.fields.get("arg"));
        assertEquals(1024, decode(upload.file).getWidth());
    }

    /** Only a readable JPEG is sent, a later call without args sends none, and a failed upload says so. */
    @Test
    public void galleryRefusalsOldArgsAndFailedUpload() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        String call = lastJs();
        js.takePictures("a1", "4", "p");
        pick(choose(1), picture("jpg", 640, 480));
        call = awaitCallback(call);
        assertEquals("a1", server.uploads.get(0).fields.get("arg"));

        // nothing readable, then a PNG: refused, and the earlier photo is not sent again
        for (byte[] bytes : Arrays.asList(null, picture("png", 640, 480))) {
            js.takePictures("4", "p");
            pick(choose(1), bytes);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("仅支持jpg格式的图片上传和识别，请重新选择", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        js.takePictures("4", "p");
        pick(choose(1), picture("jpg", 800, 600));
        call = awaitCallback(call);
        assertEquals(2, server.uploads.size());
        assertFalse(server.uploads.get(1).fields.containsKey("arg"));

        // a server that is gone
        server.stop();
        server = new UploadServer(new File(app.getCacheDir(), "gone"));
        server.stop();
        start();
        call = lastJs();
        js.takePictures("4", "p");
        pick(choose(1), picture("jpg", 640, 480));
        assertEquals("javascript:takePicturesCallback('-1','bank','')", awaitCallback(call));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("照片上传失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void s4_qrCodeScannerAsksForTheCameraAndLogsInWithTheText() throws Exception {
        start();
        ShadowActivity shadow = shadowOf(activity);
        js.QRCodeScanner();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(14, asked.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(14, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        surfaceCreated((SurfaceView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0));
        BitMatrix matrix = new QRCodeWriter().encode("QR:login-7F'x", BarcodeFormat.QR_CODE, 300, 300);
        int width = 640, height = 480;
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int mx = x - 170, my = y - 90;
                frame[y * width + x] = (byte) (mx >= 0 && my >= 0 && mx < 300 && my < 300 && matrix.get(mx, my) ? 20 : 235);
            }
        }
        camera(scanner, "camera").invokePreviewCallback(frame);
        assertTrue(scanner.isFinishing());
        shadow.receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:QRCodeLogin('QR\\u003alogin\\u002d7F\\u0027x');", lastJs());
    }

    @Test
    public void s7_cameraActivityTakesTheMiddleOfThePictureIntoItsFile() throws Exception {
        File file = new File(app.getCacheDir(), "ca.jpg");
        Intent intent = new Intent(app, CameraActivity.class).putExtra("fileFullName", file.getPath()).putExtra("pictureNo", "1");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity screen = controller.get();
        ViewGroup parent = screen.findViewById(R.id.parent);
        // the preview and its frame, once each after coming back from a pause
        controller.pause().resume();
        assertEquals(2, parent.getChildCount());
        assertEquals("请将方框对准身份证反面拍摄", ((android.widget.TextView) screen.findViewById(R.id.cameraMsg)).getText());
        surfaceCreated((SurfaceView) parent.getChildAt(0));
        PictureCamera camera = camera(screen, "camera");
        assertTrue(camera.isPreviewing());

        PictureCamera.picture = picture("jpg", 640, 480);
        screen.findViewById(R.id.take).performClick();
        camera.invokeAutoFocusCallback(true, camera.real);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(426, decode(file).getWidth());
        assertEquals(320, decode(file).getHeight());

        screen = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        screen.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // a file that cannot be written is no picture taken
        intent.putExtra("fileFullName", new File(app.getCacheDir(), "missing/ca.jpg").getPath());
        screen = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        surfaceCreated((SurfaceView) ((ViewGroup) screen.findViewById(R.id.parent)).getChildAt(0));
        camera = camera(screen, "camera");
        screen.findViewById(R.id.take).performClick();
        camera.invokeAutoFocusCallback(true, camera.real);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void s7_cameraMainActivityAndCardCameraTakeThePictureInTheFrame() throws Exception {
        File file = new File(app.getCacheDir(), "cma.jpg");
        Intent intent = new Intent(app, CameraMainActivity.class).putExtra("fileFullName", file.getPath()).putExtra("pictureNo", "4");
        CameraMainActivity screen = Robolectric.buildActivity(CameraMainActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) screen.findViewById(R.id.sView).getParent();
        assertTrue(root.getChildAt(1) instanceof BorderView);
        SurfaceView preview = screen.findViewById(R.id.sView);
        surfaceCreated(preview);
        // back from the background: the surface and the frame come again, and the camera with them
        surfaceDestroyed(preview);
        surfaceCreated(preview);
        surfaceCreated((SurfaceView) root.getChildAt(1));
        surfaceCreated((SurfaceView) root.getChildAt(1));
        PictureCamera camera = camera(screen, "camera");
        assertTrue(camera.isPreviewing());

        // a 16:9 picture: the frame's part, as tall as two thirds of the picture
        PictureCamera.picture = picture("jpg", 1280, 720);
        screen.findViewById(R.id.take).performClick();
        camera.invokeAutoFocusCallback(true, camera.real);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(720, decode(file).getWidth());
        assertEquals(480, decode(file).getHeight());

        screen = Robolectric.buildActivity(CameraMainActivity.class, intent).setup().get();
        surfaceCreated((SurfaceView) screen.findViewById(R.id.sView));
        screen.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // a file that cannot be written is no picture taken
        intent.putExtra("fileFullName", new File(app.getCacheDir(), "missing/cma.jpg").getPath());
        screen = Robolectric.buildActivity(CameraMainActivity.class, intent).setup().get();
        surfaceCreated((SurfaceView) screen.findViewById(R.id.sView));
        camera = camera(screen, "camera");
        screen.findViewById(R.id.take).performClick();
        camera.invokeAutoFocusCallback(true, camera.real);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        file = new File(app.getCacheDir(), "card/cca.jpg");
        CardCameraActivity card = Robolectric.buildActivity(CardCameraActivity.class,
                new Intent(app, CardCameraActivity.class).putExtra("dirAndFile", file.getPath())).setup().get();
        preview = card.findViewById(R.id.sView);
        surfaceCreated(preview);
        // back from the background: the camera opens again
        surfaceDestroyed(preview);
        surfaceCreated(preview);
        surfaceCreated((SurfaceView) ((ViewGroup) preview.getParent()).getChildAt(1));
        PictureCamera.picture = picture("jpg", 640, 480);
        card.findViewById(R.id.take).performClick();
        assertEquals(1, shadowOf(card).getResultCode());
        assertEquals(480, decode(file).getWidth());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
