/*
 * Runs a full-screen capture screen that takes a target file path and a picture number from the
 * launching intent, shows a hint chosen by that number, and saves one cropped JPEG to that path.
 * The preview is sized to 4:3 of the screen height, and the take and cancel buttons share the
 * width left over. The camera is opened when the surface is created and released when it is
 * destroyed. While previewing, autofocus re-runs every 5 seconds; capture runs one autofocus, then
 * takes the picture, writes it, sets RESULT_OK and finishes. The shared previewing flag stops the
 * refocus loop and tells finish whether a preview is still running.
 */
package com.beldavia.app.sjkh.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import support.AppLog;

import com.beldavia.app.sjkh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera 的调用
 */
@SuppressWarnings("deprecation")
public class CameraMainActivity extends Activity {

	private static String FILE_NAME_KEY = "fileFullName";
	private static String PICTURE_NO_KEY = "pictureNo";

	SurfaceView surfaceView = null;
	int screenWidth = 0, screenHeight = 0;
	SurfaceHolder surfaceHolder;
	Camera camera;
	Button takeButton,cancelButton;
	private String filePath;
	private String pictureNo = "0";

	boolean previewing = false;

	@Override
	public void finish() {

		// Only a still-running preview leads to RESULT_CANCELED here; after a saved picture
		// previewing is already false, so a RESULT_OK set earlier is kept.
		if (previewing) {
			camera.stopPreview();
			previewing = false;
			setResult(RESULT_CANCELED);
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// Both extras are read without a null check, so the launching intent must carry a Bundle
		// with both keys.
		filePath = bundle.getString(FILE_NAME_KEY);
		pictureNo = bundle.getString(PICTURE_NO_KEY);

		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.sjkh_camera_main);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		surfaceView = (SurfaceView) findViewById(R.id.sView);
		LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
		// Preview width is 4/3 of the screen height, e.g. 720 px high gives 960 px wide, the same
		// ratio as the 640x480 preview size.
		params.width = screenHeight * 4 / 3;
		params.height = screenHeight;
		surfaceView.setLayoutParams(params);

		takeButton = (Button) findViewById(R.id.take);
		params = (LayoutParams) takeButton.getLayoutParams();
		// Each button takes the width left beside the preview and half the height; on a 1280x720
		// screen that is 320 by 360.
		params.width = screenWidth - screenHeight * 4 / 3;
		params.height = screenHeight / 2;
		takeButton.setLayoutParams(params);

		cancelButton = (Button) findViewById(R.id.cancel);
		params = (LayoutParams) cancelButton.getLayoutParams();
		params.width = screenWidth - screenHeight * 4 / 3;
		params.height = screenHeight / 2;
		cancelButton.setLayoutParams(params);

		TextView textView = (TextView) findViewById(R.id.cameraMsg);

		String hintText = getHintText(pictureNo);
		textView.setText(hintText);
		params = (LayoutParams) textView.getLayoutParams();
		params.width = screenHeight * 4 / 3;
		params.height = screenHeight/6;
		textView.setLayoutParams(params);

		surfaceView = (SurfaceView) findViewById(R.id.sView);
		params = (LayoutParams) surfaceView.getLayoutParams();
		params.width = screenHeight * 4 / 3;
		params.height = screenHeight;
		surfaceView.setLayoutParams(params);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		surfaceHolder = surfaceView.getHolder();

		surfaceHolder.addCallback(new Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					startCamera();
				} catch (Exception ex) {
					AppLog.d("相机初始化失败...");
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Releasing and resetting previewing lets a later surfaceCreated reopen the camera
				// through startCamera.
				if (camera != null) {
					if (previewing)
						camera.stopPreview();
					camera.release();
					camera = null;
					previewing = false;
				}
			}
		});
	}

	/**
	 * Picture numbers "3" and "99" share one hint, and any other value, including null, keeps the
	 * default message, since equalsIgnoreCase on a literal accepts null.
	 */
	private String getHintText(String pictureNo) {
		String msg = "请将方框对准拍摄";
		if("0".equalsIgnoreCase(pictureNo)){
			msg = "请将方框对准身份证正面拍摄";
		}else if("1".equalsIgnoreCase(pictureNo)){
			msg = "请将方框对准身份证反面拍摄";
		}else if("2".equalsIgnoreCase(pictureNo)){
			msg = "请将方框对准脸部拍摄大头照";
		}else if("3".equalsIgnoreCase(pictureNo) || "99".equalsIgnoreCase(pictureNo)){
			msg = "请将方框对准手写签名拍摄";
		}else if("4".equalsIgnoreCase(pictureNo)){
			msg = "请将方框对准银行卡拍摄";
		}
		return msg;
	}

	@SuppressLint("NewApi")
	private void startCamera() {

		if (!previewing) {
			camera = Camera.open();
			camera.setDisplayOrientation(0);
		}

		if (!previewing && camera != null) {
			Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(640, 480);
			parameters.setPictureFormat(PixelFormat.JPEG);
			// JPEG quality is set through the raw parameter key because Parameters is given it as
			// a plain string entry.
			parameters.set("jpeg-quality", 80);
			parameters.setPictureSize(640, 480);

			// If parameters or the display cannot be set, only the stack trace is printed and the
			// preview is still started.
			try {
				camera.setParameters(parameters);
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.startPreview();
			previewing = true;

			camera.autoFocus(myAutoFocusCallback);
		}
	}

	public void cancel(View source) {
		try {
			camera.stopPreview();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Clearing the field after a failed stop makes surfaceDestroyed skip release for this
			// camera.
			camera = null;
		}
		previewing = false;
		setResult(RESULT_CANCELED);
		finish();
	}

	public void capture(View source) {
		// The button stays disabled until the picture callback re-enables it, blocking a second
		// capture while one is pending.
		takeButton.setClickable(false);
		if (camera != null) {
			// Clearing previewing stops the 5-second refocus loop from calling autoFocus again
			// during capture.
			previewing = false;
			try {
				camera.autoFocus(captureFocusCallback);
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(this, "因某种原因造成无法拍照，请确认权限！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	AutoFocusCallback myAutoFocusCallback = new AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The next autofocus is posted 5000 ms later and runs only while previewing, so the
			// chain ends after capture, cancel or release.
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (previewing) {
						CameraMainActivity.this.camera.autoFocus(myAutoFocusCallback);
					}
				}
			};
			handler.postDelayed(r, 5000);
		}
	};

	AutoFocusCallback captureFocusCallback = new AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera focusedCamera) {
			// The picture is taken whether or not focus succeeded, and only the JPEG callback is
			// supplied.
			camera.takePicture(null, null, myJpegCallback);
		}
	};

	PictureCallback myJpegCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			takeButton.setClickable(true);
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			File f = new File(filePath);
			try {
				f.createNewFile();
				FileOutputStream out = new FileOutputStream(f);

				// The crop starts at one sixth of the height, is as wide as the image is high, and
				// two thirds of that tall; for 640x480 that is x=y=80, 480 wide and 320 high,
				// ending at 560 and 400.
				int width = bm.getHeight();
				int height = width;
				int x = bm.getHeight()/6;
				int y = bm.getHeight()/6;
				bm  = Bitmap.createBitmap(bm,x,y,width,2*width/3);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				// RESULT_OK is set only after the file is written; on IOException the result is
				// left unchanged.
				setResult(RESULT_OK);
			} catch (IOException e) {
				e.printStackTrace();
				AppLog.d("拍照后保存图片出错，目录["+filePath+"]");
			}
			camera.stopPreview();
			finish();
		}
	};
}
