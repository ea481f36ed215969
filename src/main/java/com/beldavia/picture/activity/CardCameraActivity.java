/*
 * Shows a camera preview beside a take and a cancel button, saves one picture to the path passed
 * in the "dirAndFile" extra, and finishes with result 1 when a picture was taken or 321 on cancel.
 * onCreate sizes the views from the screen metrics and registers a surface callback. The camera is
 * opened in surfaceCreated and released in surfaceDestroyed. openCamera starts the preview and the
 * focus loop, which keeps running while previewing is true. A tap on the take button leads to
 * pictureCallback, which crops the frame when it is large enough, writes it as JPEG, stops the
 * preview and finishes.
 */
package com.beldavia.picture.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldavia.picture.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CardCameraActivity extends Activity {
	/**
	 * This is the default target; onCreate replaces it with the "dirAndFile" extra.
	 */
	private String imagePath = "/img/temp.jpg";
	private int cameraFacing;//0 means backward; 1 means forward
	private String alignTip = "请将照片对准取景框";

	int screenWidth, screenHeight;
	Camera camera;
	SurfaceView previewView;
	SurfaceHolder previewHolder;
	/**
	 * previewing is true from startPreview in openCamera until a stopPreview; the focus loop and
	 * finish both check it.
	 */
	boolean previewing = false;
	boolean capturing;

	Button takeButton;
	Button cancelButton;
	View dividerView;

	/**
	 * openCamera starts this callback after startPreview, and each run re-arms itself, so one call
	 * keeps focusing until previewing is cleared.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Focus again 5 seconds later while the preview is running
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					try {
						if (previewing)
							CardCameraActivity.this.camera.autoFocus(autoFocusCallback);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 5000);
		}
	};

	/**
	 * Takes the picture as soon as a focus pass ends, whatever the success flag says.
	 */
	Camera.AutoFocusCallback focuseCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			try {
				CardCameraActivity.this.camera.takePicture(null, null, pictureCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// data holds the JPEG bytes the camera produced at the picture size set in
				// openCamera.
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				File file = new File(imagePath);
				file.getParentFile().mkdirs();
				try {
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					int bHeight = bitmap.getHeight();
					int bWidth = bitmap.getWidth();
					Bitmap cropped = bitmap;
					// A 640x480 frame passes both tests (80 + 480 <= 640 and 80 + 320 <= 480), so
					// the crop is 480x320 with its corner at (80, 80).
					if (bHeight / 6 + bHeight <= bWidth && (bWidth - bHeight) / 2 + bHeight * 2 / 3 <= bHeight) {
						cropped = Bitmap.createBitmap(bitmap, bHeight / 6, (bWidth - bHeight) / 2, bHeight, bHeight * 2 / 3);
					}
					// other picture sizes than the 640x480 asked for are kept whole

					cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);

					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Clearing previewing ends the focus loop. PhotoManager.getResultByData accepts
				// result 1 as a taken picture.
				camera.stopPreview();
				previewing = false;
				CardCameraActivity.this.setResult(1);
				CardCameraActivity.this.finish();

				capturing = false;
				takeButton.setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stops a running preview. The result set before (1 picture taken, 321 cancelled; 0 when
	 * nothing was set, e.g. back) stands.
	 */
	@Override
	public void finish() {
		super.finish();
		// The camera is not released here; surfaceDestroyed does that.
		try {
			if(previewing){
				camera.stopPreview();
				previewing = false;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			Bundle bundle = getIntent().getExtras();
			imagePath = bundle.getString("dirAndFile");
			// 0 selects the back camera in openCamera, and this is the only place the field is
			// assigned.
			cameraFacing = 0;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.camera_main);
			TextView cameraMsg = (TextView) findViewById(R.id.cameraMsg);
			cameraMsg.setText(alignTip);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;

			SurfaceView sView = (SurfaceView) findViewById(R.id.sView);
			RelativeLayout.LayoutParams vParams = (RelativeLayout.LayoutParams) sView.getLayoutParams();
			// The preview keeps a 4:3 box as tall as the screen, and the buttons get the width
			// that is left. For example, a 1920x1080 screen gives a 1440x1080 preview and 480-wide
			// buttons.
			vParams.width = screenHeight * 4 / 3;
			vParams.height = screenHeight;
			sView.setLayoutParams(vParams);

			takeButton = (Button) this.findViewById(R.id.take);
			takeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Repeat taps are blocked until onResume makes the button clickable again.
					// With no open camera, the tap does nothing.
					takeButton.setClickable(false);
					if (null == camera) {
						return;
					}
					try {
						boolean zoomSupported = camera.getParameters().isZoomSupported();
						boolean smoothZoomSupported = camera.getParameters().isSmoothZoomSupported();
						// The code focuses first only when both zoom capabilities are reported;
						// otherwise it takes the picture right away.
						if (zoomSupported && smoothZoomSupported) {
							camera.autoFocus(new Camera.AutoFocusCallback() {
								@Override
								public void onAutoFocus(boolean success, Camera camera) {
									camera.takePicture(null, null, pictureCallback);
								}
							});
						} else {
							camera.takePicture(null, null, pictureCallback);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Finishing without setting a result makes PhotoManager return no picture.
						CardCameraActivity.this.finish();
					}

				}
			});
			vParams = (RelativeLayout.LayoutParams) takeButton.getLayoutParams();
			vParams.width = screenWidth - screenHeight * 4 / 3;
			// Two buttons of half the height less 5, plus the 10-pixel divider, fill the screen
			// height. For example, 1080 gives 535 + 10 + 535.
			vParams.height = screenHeight / 2 - 5;
			takeButton.setLayoutParams(vParams);
			dividerView = findViewById(R.id.line10);
			vParams = (RelativeLayout.LayoutParams) dividerView.getLayoutParams();
			vParams.width = screenWidth - screenHeight * 4 / 3;
			vParams.height = 10;
			dividerView.setLayoutParams(vParams);
			cancelButton = (Button) this.findViewById(R.id.cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// PhotoManager treats 321 as no picture.
					CardCameraActivity.this.setResult(321);
					CardCameraActivity.this.finish();
				}
			});
			vParams = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
			vParams.width = screenWidth - screenHeight * 4 / 3;
			vParams.height = screenHeight / 2 - 5;
			cancelButton.setLayoutParams(vParams);
			cameraMsg = (TextView) findViewById(R.id.cameraMsg);
			vParams = (RelativeLayout.LayoutParams) cameraMsg.getLayoutParams();
			vParams.width = screenHeight * 4 / 3;
			vParams.height = screenHeight / 6;
			cameraMsg.setLayoutParams(vParams);

			// This is the same view as sView above, sized the same way again.
			previewView = (SurfaceView) findViewById(R.id.sView);
			vParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
			vParams.width = screenHeight * 4 / 3;
			vParams.height = screenHeight;
			previewView.setLayoutParams(vParams);
			// Camera previews needed push buffers on old platform levels; newer ones ignore this
			// type.
			previewView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			previewHolder = previewView.getHolder();
			previewHolder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

				}

				@Override
				public void surfaceCreated(SurfaceHolder surfaceHolder) {
					try {
						// The camera is opened only once the surface exists, because
						// setPreviewDisplay needs it.
						openCamera();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
					try {
						if(camera!=null){
							if (previewing) {
								camera.stopPreview();
							}
							// Releasing the camera frees the device. Setting it to null makes
							// later take taps do nothing until surfaceCreated opens it again.
							camera.release();
							camera = null;
							previewing = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void openCamera(){
		try {
			int cameraId = 0;

			// When a preview is already running, the camera is open and is not opened a second
			// time.
			if (!previewing) {
				if (this.cameraFacing == 0) {
					cameraId = findBackCameraId();
				} else if (cameraFacing == 1) {
					cameraId = findFrontCameraId();
				}
				// -1 means no camera faces the wanted way, so id 0 is tried instead.
				if (cameraId == -1) {
					cameraId = 0;
				}

				camera = Camera.open(cameraId);
				// Rotation 0 shows the preview as the sensor delivers it.
				camera.setDisplayOrientation(0);
			}
			if (!previewing && camera != null) {
				Camera.Parameters p = camera.getParameters();
				// 640x480 matches the 4:3 preview box. If the device rejects a size, setParameters
				// throws a RuntimeException that only the outer catch handles, and no preview
				// starts.
				p.setPreviewSize(640, 480);//设置预览大小
				p.setPictureFormat(ImageFormat.JPEG);
				// 保存图片的格式为JPEG
				p.set("jpeg-quality", 80); // 保存图片的质量
				p.setPictureSize(640, 480);// 保存图片大小

				try {
					camera.setParameters(p);
					camera.setPreviewDisplay(previewHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// autoFocus is only valid while a preview runs, so it has to follow startPreview.
				camera.startPreview();
				previewing = true;

				// 一直聚焦.
				camera.autoFocus(autoFocusCallback);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int findFrontCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first back-facing id, or -1 when there is none, including when the device
	 * reports zero cameras.
	 */
	private int findBackCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// takeButton is null when onCreate failed before assigning it.
		if (takeButton != null) {
			takeButton.setEnabled(true);
			takeButton.setClickable(true);
		}
	}
}
