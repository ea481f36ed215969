/*
 * Opens the camera once the preview surface exists and tries to decode each preview frame. The
 * first frame that yields text releases the camera and finishes with that text. If the camera
 * fails to open, the activity finishes as cancelled. The camera is released in the same way from
 * onPause, surfaceDestroyed or a successful decode, and only surfaceCreated opens it again.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫一扫：相机预览帧用ZXing解码，识别出的文本放在 extra "result" 返回
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;

    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // Rotates only the on-screen preview; decoding still uses the sensor's unrotated frame
            // size.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Runs once per preview frame until a decode succeeds or the callback is cleared.
        String text = decode(data, camera.getParameters().getPreviewSize());
        if (text != null) {
            releaseCamera();
            // Released before finishing, so the later onPause finds camera null and does nothing.
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        }
    }

    /**
     * 解码一帧NV21预览数据，未识别返回null
     */
    String decode(byte[] data, Camera.Size size) {
        // Uses the whole frame as the crop with no horizontal flip; only the luminance plane at
        // the start of the NV21 buffer is read.
        LuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // Any failure, including no code found in the frame, ends as null.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            return null;
        } finally {
            // Reset after every attempt, so state from one frame does not carry into the next.
            reader.reset();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so that no frame arrives after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        // Freed on pause; only surfaceCreated opens the camera again.
        releaseCamera();
        super.onPause();
    }
}
