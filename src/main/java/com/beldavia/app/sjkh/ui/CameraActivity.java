/*
 * A full-screen activity that takes one photo and writes a cropped JPEG of it to a path given by
 * its caller. The caller passes the target file and a picture number in the intent extras; the
 * number chooses the on-screen tip. Each resume opens the camera and adds a preview and a framing
 * overlay, and each pause releases the camera and removes both views. The take button autofocuses,
 * then captures; the callback decodes the image, keeps its middle two-thirds, saves it and
 * finishes. The result is RESULT_OK only after a successful save, otherwise RESULT_CANCELED.
 */
package com.beldavia.app.sjkh.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import support.AppLog;

import com.beldavia.app.sjkh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity{
	
	/**
	 * Names of the two intent extras the caller must supply: the picture number and the full path
	 * of the output file.
	 */
	private static String KEY_PICTURE_NO = "pictureNo";
	
	private static String KEY_FILE_FULL_NAME = "fileFullName";
	
	Camera camera;
	
	TextView messageView;
	
	FrameLayout parentLayout;
	
	Button takeButton;
	
	Button cancelButton;
	
	CameraPreview cameraPreview;
	
	FrameOverlay frameOverlay;
	
	private String pictureNo = "0";
	
	private String filePath;
	
	/**
	 * Set only after the cropped image is written; finish reads it so a saved picture's RESULT_OK
	 * isn't replaced by RESULT_CANCELED.
	 */
	private boolean pictureSaved = false;
	
	/**
	 * The display size read in onCreate is passed to FrameOverlay so the frame is laid out for the
	 * full screen.
	 */
	private int screenWidth;
	
	private int screenHeight;
	
	@Override
	public void finish(){
		if(!pictureSaved){
		    setResult(Activity.RESULT_CANCELED);
		}
	   super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager wm = this.getWindowManager();
	    this.screenWidth = wm.getDefaultDisplay().getWidth();
	    this.screenHeight = wm.getDefaultDisplay().getHeight();
        AppLog.init(this);
        AppLog.write("CameraActivity写日志");
		setContentView(R.layout.sjkh_camera);
		parentLayout = (FrameLayout) findViewById(R.id.parent);
		// The extras are required: the file path and picture number are read from them with no
		// fallback.
		Bundle bundle = getIntent().getExtras();
		this.filePath = bundle.getString(KEY_FILE_FULL_NAME);	
	    this.pictureNo = bundle.getString(KEY_PICTURE_NO);
	    takeButton = (Button) findViewById(R.id.take);

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        messageView = (TextView) findViewById(R.id.cameraMsg);
	    String message = tipFor(pictureNo);
	    messageView.setText(message);
	    takeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The button stays disabled until the picture callback runs, so a second press
				// can't start another capture meanwhile.
				takeButton.setClickable(false);
			    if (camera  != null) {
			    	try{
				      camera.autoFocus(new Camera.AutoFocusCallback() {
					    @Override
					    public void onAutoFocus(boolean success, Camera camera) {
					      // The picture is taken whether or not focusing succeeded; only the JPEG
					      // callback is given.
					      camera.takePicture(null, null, pictureCallback);
					    }
				      });
			    	}catch(Exception e){
			    		e.printStackTrace();
			    		Toast.makeText(CameraActivity.this, "因某种原因造成无法拍照，请确认权限！", Toast.LENGTH_SHORT).show();
			    	}
			    }				
			}
	    
	    });
	}

  /**
   * Returns true only when a camera was opened; a failed parameter update is logged and still
   * counts as success. Camera.open returns the first back-facing camera, or null when the device
   * has none.
   */
  private boolean openCamera() {
    try {
      camera = Camera.open();
      // Zero rotation leaves the preview in the sensor's natural landscape orientation.
      camera.setDisplayOrientation(0);
    } catch (RuntimeException e) {
      e.getCause();
      e.printStackTrace();
      Toast.makeText(CameraActivity.this, "无法打开摄像头，请确认权限或相机是否被其他程序占用", Toast.LENGTH_LONG).show();
      return false;
    }
    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      // Preview and picture size are asked at 640x480; a device not supporting them keeps its own.
      parameters.setPreviewSize(640, 480);
      parameters.setPictureFormat(PixelFormat.JPEG);
      parameters.set("jpeg-quality", 100);
      parameters.setPictureSize(640,480); 

      try {
        camera.setParameters(parameters);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
      return true;
    }
    return false;
  }

	@Override
	protected void onResume() {
		boolean success = openCamera();
	    if (success) {
	    	// The preview and overlay are built again on every resume with the newly opened
	    	// camera; the overlay is added second so it draws above the preview.
	    	cameraPreview = new CameraPreview(this, camera);
	    	frameOverlay = new FrameOverlay(this,screenWidth,screenHeight);
	        parentLayout.addView(cameraPreview);
	        parentLayout.addView(frameOverlay);
	    }
		super.onResume();
	}
	
	/**
	 * Maps the picture number to a prompt: "0" front of the ID card, "1" back of the ID card, "2"
	 * a head-and-shoulders photo, "3" or "99" a handwritten signature, "4" a bank card, anything
	 * else (including null) a generic prompt.
	 */
	private String tipFor(String pNo){
		if("0".equalsIgnoreCase(pNo)){
			return "请将方框对准身份证正面拍摄";
		}else if("1".equalsIgnoreCase(pNo)){
			return "请将方框对准身份证反面拍摄";
		}else if ("2".equalsIgnoreCase(pNo)) {
			return "请将方框对准脸部拍摄大头照";
		}else if("3".equalsIgnoreCase(pNo) || ("99".equalsIgnoreCase(pNo)) ){
			return "请将方框对准手写签名拍摄";
		}else if("4".equalsIgnoreCase(pNo) ){
			return "请将方框对准银行卡拍摄";
		}else{
			return  "请将方框对准拍摄";
		}
	}

	Camera.PictureCallback pictureCallback = new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		    takeButton.setClickable(true);
        Size size = camera.getParameters().getPictureSize(); //获取图片大小
        final int w = size.width;  //宽度
        final int h = size.height;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A reusable 100 KB scratch buffer for decoding, and RGB_565 stores each pixel in 2 bytes
        // instead of 4, halving the bitmap's memory.
        options.inTempStorage = new byte[100 * 1024];
        options.outHeight = w;
        options.outHeight = h;
        options.inPreferredConfig = Bitmap.Config.RGB_565;//16位
        options.inPurgeable = true;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            AppLog.write("创建位图失败！/n/t");
            AppLog.write("相机参数width=" + w + "/n/t");
            AppLog.write("相机参数height=" + h + "/n/t");
            AppLog.write("出错信息：" + e.getMessage() + "/n/t");
            AppLog.write("==============================/n/t");
            Toast.makeText(CameraActivity.this, "出现异常，请重试", Toast.LENGTH_LONG).show();
            return;
        }
			//创建空文件
        File file = new File(filePath);
        try {
          file.createNewFile();
          //创建文件输出流
          FileOutputStream fos = new FileOutputStream(file);
          //截取图片中间部分
          int heightBm = bitmap.getHeight();
          int widthBm = bitmap.getWidth();
          // Keeps the central two-thirds in each direction: for a 640x480 image this starts at
          // (106, 80) and is 426 by 320 pixels.
          Bitmap cropped = Bitmap.createBitmap(bitmap, widthBm / 6,
              heightBm / 6, widthBm*2 / 3,
              heightBm *2 / 3);
          //将图片写入文件
          cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          //关闭输出流
          fos.close();
          pictureSaved = true;
          // The result is set before finish, which leaves it in place because pictureSaved is now
          // true.
          setResult(Activity.RESULT_OK);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(CameraActivity.this, "保存出错！", Toast.LENGTH_SHORT).show();
            AppLog.write("拍照后保存图片出错，目录[" + filePath + "]");
        } catch (IllegalArgumentException e) {
          Toast.makeText(CameraActivity.this, "位图创建出错！", Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }

        //拍照后就退出
        camera.stopPreview();
        // The activity finishes after every capture; if the save failed, finish reports
        // RESULT_CANCELED.
        finish();
		}
	};

	
	/**
	 * 释放相机
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    // Because the Camera object is a shared resource, it's very important to release it when the activity is paused.
	    if (camera != null) {
	    	// The preview is given null before release so it holds no reference to the released
	    	// camera.
	    	cameraPreview.setCamera(null);
	        camera.release();
	        camera = null;
	    }
	 
	    // Remove the preview and its frame from the layout; onResume adds both again
	    if(parentLayout.getChildCount() >=2){
	    	parentLayout.removeView(cameraPreview);
	    	parentLayout.removeView(frameOverlay);
	    }
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Only delegates; no key is handled here, so Back finishes the activity through finish and
	 * reports RESULT_CANCELED unless a picture was saved.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
		return  super.onKeyDown(keyCode, event); 
	} 
}
