/*
 * Runs an account-opening flow inside a WebView. onCreate builds a home URL from intent extras or
 * string resources and fades in a logo while the page loads. JsClickListener receives calls from
 * the page's JavaScript bridge; picture, video, certificate and scanner requests pass through
 * checkPermissions, onRequestPermissionsResult and startActivityForResult. Results go back to the
 * page as scripts sent through callJs. Fields such as pictureType, subType, pictureParam,
 * pictureArg, jsParams and the three granted flags carry state from a request to its later
 * callback, so a request must set them before the permission or activity round trip starts.
 */
package com.beldavia.app.sjkh;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.beldavia.app.sjkh.handle.IOpenAccountResponseHandler;
import com.beldavia.app.sjkh.handle.JtoJHandle;
import com.beldavia.app.sjkh.handle.ResetHandler;
import com.beldavia.app.sjkh.ui.CameraActivity;
import com.beldavia.app.sjkh.util.SjkhUtils;
import com.wellebex.khylib.ca.CertHandle;
import com.beldavia.video.sjkh.VideoActivity;
import com.google.zxing.client.android.CaptureActivity;

import support.AppLog;
import support.NetInfoUtils;

import webclient.SjkhWebViewClient;

import com.cymevex.qhkh.supportlib.util.ToastUtil;
import com.wellebex.khylib.utils.CacheUtil;

import utils.ImageCompressor;
import utils.ImageUploader;
import util.UriUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SjkhMainActivity extends Activity implements View.OnClickListener{

	/**
	 * Both this and activity are set to the activity itself in onCreate. Methods that pass them to
	 * Android APIs (checkPermissions, getWifiMacAddress, clearCookies) depend on onCreate having
	 * reached that point.
	 */
	public Context context;
	public SjkhMainActivity activity;
	private WebView webView;
	public CertHandle certHandle;

	private ImageUploader imageUploader;
	/**
	 * takePhoto sets this to the temp capture file, and a gallery pick sets it to the chosen file.
	 * onActivityResult reads it after the camera returns, so it must still hold the capture path
	 * across that round trip.
	 */
	private File pictureFile;
		
	/**
	 * finish sets this to true. After that, dismissProgress does nothing and handleJsCall no
	 * longer starts the video activity.
	 */
	private boolean finishing = false;

	/**
	 * These keys name the extras that carry the target file path and picture number to
	 * CameraActivity.
	 */
	private String fileNameKey = "fileFullName";
	private String pictureNoKey = "pictureNo";
		
	// 权限是否授权
	private boolean storageGranted=false,cameraGranted=false,audioGranted=false;
	
	// 文件存放目录
	private String tempImageDir = Environment.getExternalStorageDirectory().getPath() + "/temp_image";
	private String uploadImageDir = Environment.getExternalStorageDirectory().getPath() + "/upload_image";
	/**
	 * This field is static, so it outlives a single activity instance. onCreate overwrites it only
	 * when the "mobileNo" extra is present, so a later launch without the extra keeps the earlier
	 * value.
	 */
	private static String registMobileNo;
	public JtoJHandle jsHandle;
	/**
	 * This is loaded by Class.forName from the "nextActivityName" extra. When it is non-null,
	 * finish starts that class instead of setting a result code.
	 */
	public Class nextActivityClass;
	private SjkhWebViewClient webViewClient;
	private IOpenAccountResponseHandler openAccountHandler; // 开户信息回调界面
	private String host;
	/**
	 * A type such as "20_x" is split so that this holds "20" and subType holds "x".
	 * onActivityResult turns the pair into the upload type "ade_x".
	 */
	private String pictureType;
	private String subType;
	
	/**
	 * This field is static like registMobileNo and is overwritten only when the "channel" extra is
	 * present. getRegistMobileNo echoes it back to the page.
	 */
	private static String channel;
	/**
	 * wvHasClickEnvent(Map) stores the bridge parameters here before calling checkPermissions(2).
	 * handleJsCall reads them only after the storage, camera and audio permissions are all
	 * resolved.
	 */
	public Map<String,String> jsParams;
	
	/**
	 * The three-argument takePictures sets this and the two-argument form clears it. Both values
	 * reach ImageUploader.upload.
	 */
	private String pictureArg;
	private String pictureParam;
	private SjkhUtils sjkhUtils;
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates the
	 * activity. Bridge callbacks post Runnables here so their work runs on that thread. A message
	 * with what 404 loads its URL, or the bundled asset index page when the URL is empty.
	 */
	public final Handler mainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==404){
				String url = (String) msg.obj;
				url = TextUtils.isEmpty(url) ? "file:///android_asset/index.html":url;
				loadPage(url);
			}
		}
	};
    /**
     * configWebView fills this in. clearCookies passes it to CacheUtil, so it stays empty until
     * configWebView has run.
     */
    String cachePath = "";
    // 授权判断
	private void checkPermissions(int type){
    	// Below API 23 permissions are granted at install time, so the else branch at the end runs
    	// the requested action directly. Type 0 does nothing there.
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			String rationale = "";
			// sd卡权限
			if(ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
					&& type != 4){
				// This returns true only after an earlier denial. It only adds a toast; the
				// request below still goes ahead.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity,"android.permission.WRITE_EXTERNAL_STORAGE")) {
		            ToastUtil.show(SjkhMainActivity.this, "SD卡需授权", Toast.LENGTH_SHORT);
			    	AppLog.log("========sd卡未授读写权限======");
		        }
				if(type == 3){
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13);
				}else if(type != 0){
					rationale = "android.permission.WRITE_EXTERNAL_STORAGE";
				}else{
					// Type 0 requests both read and write storage under code 10, and
					// onRequestPermissionsResult expects exactly those two entries.
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
				}
			}else{
				if(type != 4){
					storageGranted = true;
				}
				if(type == 3){
					pickFromGallery();
				}
			}
			// Only photo, video and scanner requests need the camera.
			if ( type == 1 || type == 2 || type == 4) {
		        // 摄像头权限
		        if(ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED){
		        	if (ActivityCompat.shouldShowRequestPermissionRationale(activity,"android.permission.CAMERA")) {
		            	ToastUtil.show(SjkhMainActivity.this, "相机需授权", Toast.LENGTH_SHORT);
			        }
		        	if(type == 2){
		        		if("".equals(rationale)){
		        			rationale = "android.permission.CAMERA";
		        		}else{
		        			rationale += ","+"android.permission.CAMERA";
		        		}
		        	} else if(type == 4) {
		        		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 14);
		        	} else {
		        		if("".equals(rationale)){
		        			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 11);
		        		}else{
		        			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, rationale}, 11);
		        		}
		        	}
		        }else{
			        // Here the camera is already granted. If storage is missing,
			        // WRITE_EXTERNAL_STORAGE alone is requested under code 11, and its result
			        // handler treats a grant as both camera and storage because permissions[0] is
			        // that storage name.
			        if(type == 1){
			        	if(storageGranted){
							takePhoto(pictureType);
			        	}else{
			        		ActivityCompat.requestPermissions(activity, new String[]{
	                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
			        	}
			        }else if(type == 4) {
			        	openScanner();
			        }else{
			        	cameraGranted = true;
			        }
		        }
			}
			// Only the video flow (type 2) goes on to check the microphone.
			if(type!=2){
				return;
			}
	        // 音频权限
	        if(ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED){
	        	if (ActivityCompat.shouldShowRequestPermissionRationale(activity,"android.permission.RECORD_AUDIO")) {
	        		ToastUtil.show(SjkhMainActivity.this, "音频需授权", Toast.LENGTH_SHORT);
		        }
    			if(!"".equals(rationale)){
    				// The collected names are joined with audio and split on commas. With storage,
    				// camera and audio all missing this yields three entries under code 9, in the
    				// order storage, camera, audio.
    				String [] permissions = (rationale+",android.permission.RECORD_AUDIO").split(",");
    				ActivityCompat.requestPermissions(activity, permissions, 9);
    			}else {
    				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 12);
    			}
	        } else {
	        	audioGranted = true;
    			if(!"".equals(rationale)){
    				// Audio is already granted, so only the collected names are requested. This is
    				// why code 9 can come back with one or two results.
    				ActivityCompat.requestPermissions(activity, rationale.split(","), 9);
    			}else {
    				// All three permissions are in place, so the stored bridge parameters are
    				// processed immediately.
    				handleJsCall(jsParams);
    			}
	        }
		}else{
	        if(type == 1){
				takePhoto(pictureType);
	        }else if(type == 3){
	        	pickFromGallery();
	        }else if (type == 2){
	        	handleJsCall(jsParams);
	        }else if (type == 4) {
	        	openScanner();
	        }
        }
    }
			

	/**
	 * 显示选择对话框
	 */
	private void showPictureChooser(String pictureNo) {
		// showDialog uses the managed dialog with id 12 built in onCreateDialog. The pictureNo
		// argument is not used; the later photo choice reads the pictureType field instead.
		showDialog(12);
	}

	/**
	 * 选择照相
	 */
	private void takePhoto(String pictureNo) {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			// The file name comes from the picture number. For example, "0" gives temp0.jpg in
			// tempImageDir.
			StringBuffer targetFileName = new StringBuffer("temp").append(pictureNo).append(".jpg");
			pictureFile = new File(tempImageDir, targetFileName.toString());
			// The file is deleted first so a capture left from an earlier call is not mistaken for
			// the new one. An empty file is then created in its place.
			pictureFile.delete();
			if (!pictureFile.exists()) {
				try {
					File saveDir = new File(tempImageDir);
					if (!saveDir.exists()) {
						saveDir.mkdirs();
					}
					pictureFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					ToastUtil.show(this, "照片创建失败!", Toast.LENGTH_LONG);
					AppLog.log("目录[saveDir]创建失败...");
					return;
				}
			}
			// Build.VERSION.SDK is the API level held as a string, so it is parsed to an int here.
			int currentapiVersion = Integer.parseInt(Build.VERSION.SDK);
			// The system camera is used on API 10 or lower, above 26, for picture "20", and for
			// names containing "finance_" or "ine_". Every other case uses the in-app
			// CameraActivity. Both paths use request code 11, so onActivityResult handles them the
			// same way.
			if (currentapiVersion <= 10 || currentapiVersion > 26 ||
					"20".equals(pictureNo) || pictureNo.contains("finance_") || pictureNo.contains("ine_")) {
				// 启动系统照相机应用程序
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				Uri cameraUri = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					cameraUri = FileProvider.getUriForFile(context,
							getPackageName() + ".fileprovider", pictureFile);
				} else {
					cameraUri = Uri.fromFile(pictureFile);
				}
				cameraIntent.putExtra("orientation", 0);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(cameraIntent, 11);
			} else {
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra(fileNameKey, pictureFile.getPath());
				intent.putExtra(pictureNoKey, pictureNo);
				startActivityForResult(intent, 11);
			}
		} else {
			ToastUtil.show(this, "sdcard无效或没有插入", Toast.LENGTH_SHORT);
			AppLog.log("sdcard无效或未插入");
		}
	}

	/**
	 * 选择图片上传
	 */
	private void pickFromGallery() {
		// The chosen content URI comes back under request code 10, and onActivityResult resolves
		// it to a file path with UriUtils.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 10);
	}
	
	private void loadPage(String url){
		if(webView!=null){
			webView.loadUrl(url);
		}
	}
	
	/**
	 * Returns the Wi-Fi MAC with its colons removed, which leaves twelve hex digits. It returns
	 * the all-zero default when the service, the connection info or the address is missing, or
	 * when any exception is thrown.
	 */
	public String getWifiMacAddress() {
		String mac = "000000000000";
		try {
			String result = "";
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
			if (info != null) {
				if(!TextUtils.isEmpty(info.getMacAddress())){
					result = info.getMacAddress().replace(":", "");
				}else{
					result = mac;
				}
			}else{
				result = mac;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void configWebView(final WebView webView) {
		// 配置webView的布局参数
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The activity has not attached the WebView yet. fadeHandler adds it to rootLayout once
		// the splash ends, and these params make it fill that layout.
		webView.setLayoutParams(layoutParams);

		WebSettings webSettings = webView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		//设置支持缩放
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		// 使用 JavaScript 打开新窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		// 缓存目录
		cachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		webSettings.setAllowFileAccess(true);

		// 设置 缓存模式
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// The client is kept in a field as well as installed on the WebView.
		webView.setWebViewClient(webViewClient = new SjkhWebViewClient(this));
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// A JavaScript alert() is shown as a native dialog. result.confirm() tells the page the
		// alert was dismissed, and returning true tells the WebView the alert has been handled
		// here.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(context)
						.setTitle("").setMessage(message)
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								});

				b.setCancelable(true);
				b.create();
				b.show();

				return true;
			}
		});
	}
	
	@SuppressLint("NewApi") 
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		String toast = "";
        switch (requestCode) {
        case 9:
        	// Three results arrive only when storage, camera and audio were all requested, in that
        	// order.
        	if(grantResults.length==3){
        		if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            		storageGranted = true;
            	if(grantResults[1] == PackageManager.PERMISSION_GRANTED){
            		cameraGranted = true;
            	}
            	if(grantResults[2] == PackageManager.PERMISSION_GRANTED)
            		audioGranted = true;
        	}else if(grantResults.length==2){
        		if(grantResults[1] == PackageManager.PERMISSION_GRANTED){
					audioGranted = true;
				}
        		if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					storageGranted = true;
					cameraGranted = true;
				}
        	}else if(grantResults.length==1){
        		if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
        			storageGranted = true;
					cameraGranted = true;
        		}
        	}
        	// The video parameters are processed only when all three flags are true. Any missing
        	// grant shows a toast instead.
        	if(storageGranted && audioGranted && cameraGranted){
				handleJsCall(jsParams);
        	}else{
        		toast = "SD卡，相机或音频未授权";
        	}
            break;
        case 10:
        	// Both entries must be granted, matching the two permissions requested for type 0.
        	if (grantResults[0] == PackageManager.PERMISSION_GRANTED
        			&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
        		storageGranted = true;
            }
            break;
        case 11:
        	if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
        		cameraGranted = true;
        		// When storage was requested alone, the single result is for
        		// WRITE_EXTERNAL_STORAGE. A grant then marks storage as well as the camera.
        		if("android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[0])){
        			storageGranted = true;
        		}
        	}
        	if(grantResults.length>=2){
        		if(grantResults[1] == PackageManager.PERMISSION_GRANTED){
    				storageGranted = true;
    			}
        	}
        	if (cameraGranted && storageGranted) {
				takePhoto(pictureType);
            } else {
            	toast = "SD卡或相机未授权";
            }
        	break;
        case 12:
        	if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
        		audioGranted = true;
        		// An audio grant resumes the video flow only if storage and camera were already
        		// granted. Otherwise nothing further happens and no toast is shown.
        		if(storageGranted && cameraGranted){
        			handleJsCall(jsParams);
        		}
        	}
        	break;
        case 13:
        	if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
        		storageGranted = true;
        		pickFromGallery();
        	}else{
        		toast = "SD卡未授权";
        	}
        	break;
        case 14:
        	if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
        		cameraGranted = true;
        		openScanner();
        	}
        	break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if(!"".equals(toast)){
        	ToastUtil.show(SjkhMainActivity.this, toast, Toast.LENGTH_SHORT);
        }
    }
	
	/**
	 * Each call prefixes the text with "javascript:" and loads it on mainHandler's thread, after
	 * clearing the WebView history. Exceptions from the load are printed and otherwise ignored.
	 */
	public void callJs(String js){
		final StringBuffer script = new StringBuffer("javascript:").append(js);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					webView.clearHistory();
					webView.loadUrl(script.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The scanner's text comes back under request code 12 and is passed to the page's QRCodeLogin.
	 */
	public void openScanner() {
		final Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 12);	// 打开扫描页面
	}
	
	/**
	 * Starts a storage request (type 0) but does not wait for its result. It then calls the page
	 * callback, or checkVersion by default, with the fixed arguments '3' and '20191001'.
	 */
	public void checkVersion(final String callback){
		checkPermissions(0);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(callback!=null&&!"".equals(callback)){
					callJs(callback + "('3','20191001')");
				} else {
					callJs("checkVersion('3','20191001')");
				}
			}
		});
	}
	
	/**
	 * Runs on mainHandler's thread. It removes only session cookies, clears the WebView cache
	 * under cachePath and reloads homeUrl. homeUrl is empty if onCreate returned before building
	 * it.
	 */
	public void clearCookies(){
		mainHandler.post(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				try {
					CookieSyncManager.createInstance(context);	
                    CookieSyncManager.getInstance().startSync();	
                    CookieManager cookieManager = CookieManager.getInstance();	
                    cookieManager.removeSessionCookie();	
                    CacheUtil.clearWebViewCache(context, new File(cachePath));
                    webView.loadUrl(homeUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	// splash 状态
	boolean splashDone = false;
	/**
	 * webReady becomes true only when advanceFade reaches full opacity. splashDone is set by
	 * markSplashDone or by the page's closeBg call.
	 */
	boolean webReady = false;
	int fadeAlpha = 0;
	
	ImageView logoView;
	private RelativeLayout rootLayout;
	/**
	 * Message -100 drives the logo fade one step at a time. Message 0x66 checks every 200 ms until
	 * both the splash and the fade are done, then replaces everything in rootLayout with the
	 * WebView.
	 */
	Handler fadeHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == -100){
				advanceFade();
				logoView.setAlpha(fadeAlpha);
				logoView.invalidate();
			} else if (msg.what == 0x66){
				if(splashDone && webReady){
					rootLayout.removeAllViews();
					rootLayout.addView(webView);
				}else{
					fadeHandler.sendEmptyMessageDelayed(0x66, 200);
				}
			}
		};
	};
	
	public void markSplashDone() {
		splashDone = true;
		fadeHandler.sendEmptyMessage(0x66);
	}
	
	public ProgressDialog progressDialog;
	
	/**
	 * The dialog is created on first use. Its message is always updated, but it is shown only when
	 * the activity is not finishing and the dialog is not already visible.
	 */
	public void showProgress(String msg) {
		if(progressDialog==null) createProgressDialog();
		progressDialog.setMessage(msg);
		if(!isFinishing()&&!progressDialog.isShowing()){
			progressDialog.show();
		}
	}
	
	/**
	 * 创建进度框
	 */
	protected void createProgressDialog() {
		// The dialog cannot be cancelled, so only dismissProgress hides it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("请稍等...");
		progressDialog.setCancelable(false);
	}
	
	public void finishActivity() {
		// This calls the base finish directly and skips the overridden finish. No next activity is
		// started, no result code is set, and the finishing flag stays false.
		super.finish();
	}
	
	public void dismissProgress() {
		if(finishing)return;
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * These are filled from intent extras or saveUser. getUser returns them to the page, and
	 * finish passes them to the next activity.
	 */
	private String username;
	private String password;
	
	/**
	 * Alpha rises by 5 every 30 ms: 5, 10, and so on up to 250, then 255 stops the loop. That is
	 * 51 steps, about 1.5 s, after which webReady becomes true.
	 */
	public void advanceFade() {
		fadeAlpha += 5;
		if (fadeAlpha < 255)
			fadeHandler.sendEmptyMessageDelayed(-100, 30);
		else {
			fadeAlpha = 255;
			webReady = true;
		}
	}

	public void handleJsCall(Map<String, String> params){
		// Integer.valueOf throws NumberFormatException when "type" is missing or not numeric.
		// Types other than 3 and 6 through 9 do nothing.
		final int type = Integer.valueOf(params.get("type"));
		if(type==3){
			// userId and empNo must be numeric. videoPort and roomId fall back to 0 and
			// videoServer falls back to "" when empty.
			Integer userId = Integer.valueOf(params.get("userId"));
	        Integer empNo = Integer.valueOf(params.get("empNo"));
	        String videoServer = params.get("videoServer");
	        String videoPort = params.get("videoPort");
	        String roomId = params.get("roomId");
	        String pwd = params.get("pwd");
	        Log.e("tag", "视频="+jsParams.toString());
	        Intent intent = new Intent(this, VideoActivity.class);
	        intent.putExtra("userId",userId);
	        intent.putExtra("empId",empNo);
	        if (videoServer != null && !"".equals(videoServer)) {
            	intent.putExtra("videoServer",videoServer);
            } else {
            	intent.putExtra("videoServer","");
            }
	        if (videoPort != null && !"".equals(videoPort)) {
	        	intent.putExtra("videoPort",Integer.valueOf(videoPort));
            } else {
            	intent.putExtra("videoPort",0);
            }
	        if (roomId != null && !"".equals(roomId)) {
	        	intent.putExtra("roomId",Integer.valueOf(roomId));
            } else {
            	intent.putExtra("roomId",0);
            }
	        if (pwd != null && !"".equals(pwd)) {
	        	intent.putExtra("pwd",pwd);
            } else {
            	// A missing password only shows a toast; the video activity still starts without
            	// the "pwd" extra.
            	ToastUtil.show(SjkhMainActivity.this, "服务器错误，密码为空，请联系开户公司，谢谢。", Toast.LENGTH_LONG);
            }
	        intent.putExtra("callback", sjkhUtils);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // The start is skipped once finish has begun, but the fade transition is still
	        // applied.
	        if(!finishing){startActivity(intent);}
	        overridePendingTransition(R.anim.fade, R.anim.hold);
		}
		//修改密码
		if(type == 6){
			// The string returned by setPassword is passed back as callback(0,'<result>'), using
			// APP_cert.setPassCallBack when no callback is given.
			final String pwdResult = certHandle.setPassword(params.get("pass"));	// 设置密码
			final String callback = (params.get("callback") != null && !"".equals(params.get("callback"))) ? params.get("callback"):"APP_cert.setPassCallBack";
			mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callJs(callback+"(0,'"+pwdResult+"')");
                }
            });
			return;
		}
		
		//保存证书
		if(type == 7){
			AppLog.log("SjkhMainActivity 保存证书操作 sn："+params.get("sn"));
			String sn = params.get("sn");
			String cert = params.get("cert");
			// The page is always told 0 after saveCert, whatever that call did.
			certHandle.saveCert(sn, cert);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						callJs("APP_cert.downInstalCertCallBack(0)");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		//检测SN
		if(type == 9){
			AppLog.log("SjkhMainActivity 检测SN操作："+params.get("sn"));
			String sn = params.get("sn");
			final String callback = (params.get("callback") != null && !"".equals(params.get("callback"))) ? params.get("callback") : "APP_cert.certSignCallBack";
			// The result of checkSn for the given serial, called with 4 as its second argument, is
			// sent back as the only argument to the callback.
			final String result = certHandle.checkSn(sn, 4);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						callJs(callback+"('"+result+"')");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		//生成签名
		if(type == 8){
			AppLog.log("SjkhMainActivity 私钥签名操作："+params.get("sn"));
			String text = params.get("text");
			String sn = params.get("sn");
			final String callback = (params.get("callback") != null && !"".equals(params.get("callback"))) ? params.get("callback") : "APP_cert.certSignCallBack";
			final String signature = certHandle.sign(sn,text);
			// Mapping: "-101" becomes -3; "-102", "-103" or null becomes -2; anything else becomes
			// 0. For example, a signature of "-102" produces callback(-2,'','-102').
			final String resultCode = "-101".equals(signature)? "-3":
							("-102".equals(signature) || "-103".equals(signature) || signature==null) ? "-2" :"0";
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						AppLog.log("SjkhMainActivity 生成签名 JS 方法："+ callback + "("+resultCode+",'','" + signature + "')");
						callJs(callback + "("+resultCode+",'','" + signature + "')");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * complete() from the page sets this. finish then returns result 1111 instead of 2222 when
	 * there is no next activity.
	 */
	private boolean completed = false;
	@Override
	public void finish() {
		// The flag is set first so that dismissProgress and handleJsCall stop acting from this
		// point on.
		finishing=true;
		if(nextActivityClass !=null){
			Intent intent = new Intent(this,nextActivityClass);
			intent.putExtra("username", username);
			intent.putExtra("password", password);
			startActivity(intent);
		}else {
			setResult(completed ? 1111 : 2222);
		}
		super.finish();
	}

	String homeUrl = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On API 17 or lower the rest of onCreate does not run, so the WebView, certHandle and the
		// other fields stay null.
		if(Build.VERSION.SDK_INT<= Build.VERSION_CODES.JELLY_BEAN_MR1){
			 new AlertDialog.Builder(this)  
		        .setTitle("提示")  
		        .setMessage("您的系统版本过低，暂只支持android4.3及以上版本系统，谢谢。")  
		        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  
		                finish();
		            }  
		        })
		        .setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				}) 
		        .create();
		}else {
		
			// requestWindowFeature must be called before setContentView, otherwise Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
			context = this;
			activity = this;
			certHandle = CertHandle.getCertInstance(this);
			jsHandle = new JtoJHandle(context);
			AppLog.init(activity);
			AppLog.log("启动系统");
			// Bridge calls from the page arrive through this listener.
			jsHandle.setWvClientClickListener(new JsClickListener());
			// 内容部分
			RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rootLayout = new RelativeLayout(this);
			rootLayout.setLayoutParams(rootLayoutParams);
			rootLayout.setBackgroundResource(R.drawable.bg);
			setContentView(rootLayout);
	
			// 盖在窗口上层的view
			logoView = new ImageView(this);
			final RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			lps.addRule(RelativeLayout.CENTER_IN_PARENT);
			logoView.setLayoutParams(lps);
			logoView.setPadding(50, 0, 50, 0);
			logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			logoView.setAlpha(fadeAlpha);
			rootLayout.addView(logoView);
			// Starts the fade loop. The WebView loads in the background while the logo shows and
			// is attached only after the loop and the splash finish.
			fadeHandler.sendEmptyMessage(-100);
	
			sjkhUtils = SjkhUtils.getInstance(this);
			String registMobile = getIntent().getStringExtra("mobileNo");
			if (registMobile != null) {
				registMobileNo = registMobile;
			}
			String channelStr = getIntent().getStringExtra("channel");
			if (channelStr != null) {
				channel = channelStr;
			}
			String maybeName = getIntent().getStringExtra("username");
			if (maybeName != null) {
				username = maybeName;
			}
			String maybePassword = getIntent().getStringExtra("password");
			if (maybePassword != null) {
				password = maybePassword;
			}
	
			String activityName = getIntent().getStringExtra("nextActivityName");
	
			// A blank name leaves nextActivityClass null. A name that cannot be loaded is logged,
			// and the field stays null.
			if (null != activityName && !activityName.trim().equals("")) {
				try {
					nextActivityClass = Class.forName(activityName);
				} catch (Exception e) {
	                AppLog.log("SjkhMainActivity 获取class异常："+activityName+"\n\t"+e.getMessage());
					e.printStackTrace();
				}
			} else {
				nextActivityClass = null;
			}
			Serializable obj = getIntent().getSerializableExtra("openAccountResponseHandler");
			if(obj!=null&&obj instanceof IOpenAccountResponseHandler){
				openAccountHandler = (IOpenAccountResponseHandler) obj;
			} else {
				openAccountHandler = null;
			}
			webView = new WebView(this);
			configWebView(webView);
			
			String beldaviaUrl = getIntent().getStringExtra("beldaviaUrl");
			if(TextUtils.isEmpty(beldaviaUrl)){
				beldaviaUrl = getResources().getString(R.string.crh_server_domain);
	
				String port = getResources().getString(R.string.crh_server_port);
				String https = getResources().getString(R.string.crh_video_ishttps);
				beldaviaUrl = (https.equals("1") ? "https://" : "http://") + beldaviaUrl + ((port==null||"".equals(port.trim())) ? "" : (":"+port));
			}
			
			imageUploader = new ImageUploader(this, beldaviaUrl);
			
			String [] arr = beldaviaUrl.split("//");
			if(arr.length > 1) {
				this.host = arr[1];
				
				if(host.indexOf("/") > 0){
					this.host = host.substring(0, host.indexOf("/"));
				}
				if(host.indexOf(":")> 0){
					this.host = host.substring(0, host.indexOf(":"));
				}
			}else{
				this.host = getResources().getString(R.string.crh_server_domain);
			}
			homeUrl = beldaviaUrl+"/indexnew?checkBrokerIdFlag=false&registerWay=5&sdkVersion=20191001";
	
			String brokerId = getIntent().getStringExtra("brokerId");
			if (brokerId == null) {
				// Without brokerId the activity finishes before any page loads. If
				// nextActivityClass was set, finish still starts it.
				finish();
				return;
			} else {
				homeUrl += "&brokerId="+brokerId;
			}
			String mobile = getIntent().getStringExtra("mobile");
			if (mobile != null) {
				homeUrl += "&mobile=" + mobile;
			}
			
			// This reads the same "channel" extra as earlier, this time only to add it to the
			// query string.
			String ch = getIntent().getStringExtra("channel");
	        if (ch != null) {
	        	homeUrl += "&channel=" + ch;
	        }
			webView.loadUrl(homeUrl);
			// 添加JavaScript支持
			webView.addJavascriptInterface(jsHandle, "jtoJHandle");
			webView.addJavascriptInterface(new ResetHandler(webView, this, homeUrl), "reset");
			AppLog.log(">>> 版本号为：...20191001");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog myDialog = null;
		switch (id) {
		case 12:
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setTitle("请选择照片");
			d.setItems(new String[] { "拍照", "相册" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:// 拍照
						checkPermissions(1);
						break;
					case 1:// 从相册选择
						checkPermissions(3);
						break;
					}
				}
			});
			myDialog = d.create();
			break;
		}
		return myDialog;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker returns here, leaving any empty temp file in place.
		if (resultCode != RESULT_OK) {
			return;
		}
		// 进行图片压缩上传
		if (requestCode == 11 || requestCode == 10) {
			if (requestCode == 10) {
				Uri uri = data.getData();
				String fileName = UriUtils.getPath(activity, uri);
				pictureFile = null;
				if (fileName != null && fileName.trim().length() > 0) {
					pictureFile = new File(fileName);
				}
				FilenameFilter filter = new FilenameFilter() {
		            @Override
		            public boolean accept(File dir, String filename) {
		                // Only names ending in ".jpg" or ".JPG" pass. For example, "a.jpeg",
		                // "a.Jpg" and "a.png" are all rejected.
		                return filename.endsWith(".jpg") || filename.endsWith(".JPG");
		            }
		        };
		        if(pictureFile == null || !filter.accept(pictureFile, pictureFile.getName())){
		        	ToastUtil.show(this, "仅支持jpg格式的图片上传和识别，请重新选择", Toast.LENGTH_LONG);
		        	return;
		        }
			}

	         // The length check skips an empty temp file that the camera never wrote into.
	         if (pictureFile != null && pictureFile.exists() && pictureFile.length() > 0) {
	        	 String pictureUrl = pictureFile.getPath();
	        	 File newFile = new File(uploadImageDir, pictureFile.getName());
	        	 if (!newFile.exists()) {
	     			try {
	     				File saveDir = new File(uploadImageDir);
	     				if (!saveDir.exists()) {
	     					saveDir.mkdirs();
	     				}
	     				newFile.createNewFile();
	     			} catch (IOException e) {
	     				e.printStackTrace();
	                    AppLog.log("目录["+newFile.getPath()+"]创建失败...");
	     				// If the upload file cannot be created, the compressed output is written
	     				// over the source file itself.
	     				newFile = pictureFile;
	     			}
	     		}
	        	// The upload runs only when compression reports success. Otherwise a toast asks
	        	// for a valid jpg.
	        	boolean compressSuccess = ImageCompressor.compress(pictureUrl, newFile);
	            if (compressSuccess) {
	            	String type = "";
	            	if("0".equalsIgnoreCase(pictureType)) {
	            		type = "front";
	            	}else if("1".equalsIgnoreCase(pictureType)) {
	            		type = "back";
	            	}else if("2".equalsIgnoreCase(pictureType)) {
	            		type = "face";
	            	}else if("3".equalsIgnoreCase(pictureType) || "99".equalsIgnoreCase(pictureType)) {
	            		type = "signature";
	            	}else if("4".equalsIgnoreCase(pictureType)) {
	            		type = "bank";
	            	}else if("17".equalsIgnoreCase(pictureType)) {	// 定制化字段
	            		type = "attr3";
	            	}else if("18".equalsIgnoreCase(pictureType)) {
	            		type = "attr4";
	            	}else if("19".equalsIgnoreCase(pictureType)) {
	            		type = "attr5";
	            	}else if("20".equalsIgnoreCase(pictureType)) {
	            		// For example, pictureType "20" with subType "x" becomes "ade_x". Types
	            		// that match no branch, including the "finance_" and "ine_" forms, are
	            		// passed through unchanged.
	            		type = "ade_"+subType;
              		} else if(pictureType.contains("finance_")){
              			type = pictureType;
                  	} else if(pictureType.contains("ine_")){
              			type = pictureType;
                  	} else {
	            		type = pictureType;
	            	}
	     			imageUploader.upload(newFile, type, pictureParam, pictureArg);
	            } else {
	            	ToastUtil.show(this, "图片压缩失败，请确认所选文件是否是合法jpg文件", Toast.LENGTH_LONG);
	            }
	         }
		} else if(requestCode == 12){
			String result = data.getStringExtra("result");
			callJs("QRCodeLogin(" + toJsStringLiteral(result) + ");");
		}
	}

	private static String toJsStringLiteral(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}
	
	@Override
	public void onClick(View v) {
	}
	
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON1 is the older name for the positive button, which the back dialog labels "是".
			// Only that button finishes the activity; "否" only closes the dialog.
			if(which == DialogInterface.BUTTON1){
				finish();
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back asks for confirmation before leaving the flow. The method returns false for every
		 // key without calling super.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 AlertDialog dialog = new AlertDialog.Builder(this).create();
			 dialog.setTitle("温馨提示");
			 dialog.setMessage("是否要退出开户流程？");
			 dialog.setButton("是", exitListener);
			 dialog.setButton2("否", exitListener);
			 dialog.show();
	     }
	     return false;
	}
	
	class JsClickListener implements JtoJHandle.wvClientClickListener{
		@Override
		public void getRegistMobileNo() {
			// Replies '0' with the stored number and channel, or '-1' with an empty number. A null
			// channel is sent as the text null.
			if (registMobileNo != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callJs("getRegistMobileNoCallback('0','" + registMobileNo + "','" + channel + "')");
					}
				});
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callJs("getRegistMobileNoCallback('-1','','" + channel + "')");
					}
				});
			}
		}

		@Override
		public void getSysInfo() {

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Model and Android release are joined with a comma into a single string
						// argument.
						callJs("getSysInfo('" + Build.MODEL + "," + Build.VERSION.RELEASE + "')");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		@Override
		public void getMacAddress() {
			// callJs posts to mainHandler itself, so this reply needs no extra post.
			String macAddress = getWifiMacAddress();
			callJs("getMacAddrCallBack('" + macAddress + "');");
		}
		
		@Override
		public void getNetInfo(final String callback){
			final Map<String, String> info = NetInfoUtils.getNetInfo(context);
			System.out.println(">>>>> 获得网络信息："+info.toString());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Keys missing from NetInfoUtils's map are sent as the text null.
						callJs(callback+"('" + info.get("type") + "','" + info.get("typeName") +
								"','" + info.get("state") + "','" + info.get("isConnectedOrConnecting") +
								"','" + info.get("isAvailable") + "')");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		@Override
		public void getUser(String callback) {
			// Credentials that were never set are sent as the text null.
			callJs(callback+"('" + username + "','" + password + "')");
		}

		@Override
		public void saveUser(String username, String password) {
			SjkhMainActivity.this.username = username;
			SjkhMainActivity.this.password = password;
		}

		@Override
		public void clearCookie() {
			clearCookies();
		}
		
		@Override
		public void uploadLog() {

		}

		@Override
		public void complete() {
			completed = true;
		}

		@Override
		public void wvHasClickEnvent(int requestType) {

		}

		@Override
		public void checkAppVersion(String callback) {
			checkVersion(callback);
		}

		@Override
		public void syncOpenInfo(String resultCode,String idCard, String name,String mobilePhone, String bankAccount, String source, String timestamp) {
			// Without a handler from the launching intent, the result is only logged.
			if(openAccountHandler==null){
				AppLog.log(">>> openAccountResponseHandler为null...");
				return;
			}
			HashMap<String, Object> info = new HashMap<String, Object>();
			if("0".equals(resultCode)){
				info.put("idNo", idCard);
				info.put("clientName", name);
				info.put("mobiletelephone", mobilePhone);
				info.put("bankAccount", bankAccount);
				info.put("source", source);
				info.put("timestamp", timestamp);
				openAccountHandler.resultHandler(activity, info);
			}else{
				// Any resultCode other than "0" reports failure with an empty map.
				openAccountHandler.faultHandler(activity, info);
			}
		}
		
		@Override
		public void wvHasClickEnvent(Map<String, String> params) {
			jsParams = params;
			// The stored parameters are processed only after storage, camera and audio are
			// granted, either here or in onRequestPermissionsResult.
			checkPermissions(2);
		}
		
		@Override
		public void takePictures(final String type, final String param) {
			// Clearing the extra argument keeps a previous three-argument call's value out of this
			// upload.
			pictureArg = null;
			if(type.startsWith("20_")){
				// For example, "20_a_b" splits into three parts; only "20" and "a" are kept.
				String types [] = type.split("_");
				pictureType = types[0];
				subType=types[1];
			} else {
				pictureType = type;
			}
			pictureParam = param;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showPictureChooser(type);
				}
			});	
		}
		@Override
		public void takePictures(final String args,final String type, final String param) {
			pictureArg = args;
			if(type.startsWith("20_")){
				String types [] = type.split("_");
				pictureType = types[0];
				subType=types[1];
			} else {
				pictureType = type;
			}
			pictureParam = param;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showPictureChooser(type);
				}
			});	
		}

		@Override
		public void witeMobile(String mobile) {
			AppLog.writeMobile(mobile);
		}

		@Override
		public void closeBg() {
			// Only the first call has an effect. It marks the splash done on mainHandler's thread
			// and starts the check that swaps in the WebView.
			if(!splashDone){
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							splashDone=true;
							fadeHandler.sendEmptyMessage(0x66);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		@Override
		public void QRCodeScanner() {
			// The scanner opens directly if the camera is granted; otherwise camera permission is
			// requested with code 14.
			checkPermissions(4);
		}

		@Override
		public void closeSJKH() {
			// This goes through the overridden finish, so it starts the next activity or sets a
			// result code.
			finish();
		}
	}
}
