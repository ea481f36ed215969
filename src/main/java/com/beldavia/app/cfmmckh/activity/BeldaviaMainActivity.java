/*
 * Hosts a web-based account-opening flow in a WebView and gives the page native features through a
 * JavaScript bridge. startApp runs start-up checks, builds the page URL from intent extras,
 * registers JsBridgeCallback under the name jsHandle and hands the WebView to the shared
 * khyHandle, which later runs JS callback functions with each native result. Page requests such as
 * video, certificates, photos, QR scans, files and network checks arrive through JsBridgeCallback.
 * The busy flag drops repeat startVideo and certCheck requests, and the GM certificate flow uses a
 * flag kept in its manager. When a runtime permission is missing, pendingParams keeps the request
 * and onRequestPermissionsResult resumes it by request code.
 */
package com.beldavia.app.cfmmckh.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.beldavia.app.cfmmckh.R;
import com.beldavia.app.cfmmckh.common.ManagerUtil;
import com.beldavia.app.cfmmckh.common.MyCallback;
import com.beldavia.app.cfmmckh.handle.BeldaviaCallback;
import com.beldavia.app.cfmmckh.handle.JSHandle;
import com.beldavia.app.cfmmckh.web.WebViewFactory;
import com.beldavia.picture.manager.CodeManager;
import com.wellebex.khylib.ca.CertHandle;
import com.wellebex.khylib.gm.GMBean;
import com.wellebex.khylib.gm.GmManager;
import com.wellebex.khylib.handle.HandleCode;
import com.wellebex.khylib.handle.KhyHandle;
import com.wellebex.khylib.handle.RunnableHandle;
import com.wellebex.khylib.manager.PhotoManager;
import com.wellebex.khylib.permission.NetChecker;
import com.wellebex.khylib.permission.PermissionsDialog;
import com.wellebex.khylib.permission.PermissionsDialogCallback;
import com.wellebex.khylib.permission.RootChecker;
import com.wellebex.khylib.picture.write.WritePadResult;
import com.wellebex.khylib.utils.CacheUtil;
import com.wellebex.khylib.utils.FileUtils;
import com.wellebex.khylib.utils.NetworkUtils;
import com.wellebex.khylib.utils.StringUitl;
import com.wellebex.khylib.utils.WriteLogFile;
import com.wellebex.khylib.video.VideoManager;
import com.wellebex.khylib.view.KhyRelativeLayout;
import com.wellebex.khylib.view.NormalDialog;

import java.io.File;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * Many fields stay null or unused until startApp passes every check, so methods reached from the
 * page or from key events depend on startApp having completed.
 */
public class BeldaviaMainActivity extends AppCompatActivity {

    /**
     * Stays null when startApp stops early (root, proxy or file-scheme data) or while the storage
     * permission request is still open; onKeyDown checks for this before using it.
     */
    private WebView webView;

    /**
     * Shared handler from KhyHandle.getKhyHandle(): it receives the WebView, URL and activity in
     * startApp, takes the SYNC_COOKIES message from syncCookies and is the route for every
     * callJSFunc/callPostJSFunc result sent back to the page.
     */
    private KhyHandle khyHandle;

    /**
     * Runs the WebView, cookie and dialog work posted by clearCacheReload, reloadPage, selectPhoto
     * and checkNetwork.
     */
    private RunnableHandle runnableHandle = new RunnableHandle();

    /**
     * 回调名称
     */
    private String jsCallbackName = "";

    /**
     * 返回消息
     */
    private String backMessage = "";

    /**
     * Sent with backMessage to beldaviaCallback when the user confirms exit; it stays -9 unless
     * showErrorExit has set it to 0.
     */
    private int backCode = -9;

    /**
     * Obtained in anychatVideo on each video request; finish releases it and sets it back to null.
     */
    private VideoManager videoManager;

    /**
     * 回调
     */
    private MyCallback callback;

    /**
     * Read from the launching intent's serializable extra; when it is missing or of another type
     * it stays null and confirming exit reports nothing.
     */
    private BeldaviaCallback beldaviaCallback;

    /**
     * Handles photo, gallery and QR actions; its results come back through onActivityResult and
     * its permission requests through onRequestPermissionsResult.
     */
    private PhotoManager photoManager;

    /**
     * 资源view
     */
    private RelativeLayout layout;

    /**
     * Used only by certMain for the password, save, serial-check and sign steps.
     */
    private CertHandle certHandle;

    /**
     * 开户URL地址
     */
    private String url;

    /**
     * 忙标志
     */
    private boolean busy = false;

    /**
     * 国密组件管理
     */
    private GmManager gmManager = null;

    /**
     * A single bean reused by every GM request; certGMMain overwrites each of its fields, and keys
     * missing from the map become null.
     */
    private final GMBean gmBean = new GMBean();

    /**
     * 照片编号
     */
    private String picNo = "66";

    /**
     * 照片宽度
     */
    private int picWidth = 298;

    /**
     * 照片高度
     */
    private int picHeight = 168;

    /**
     * 等待权限授予后继续处理的参数
     */
    private Map<String, String> pendingParams = null;

    /**
     * The theme must be set before super.onCreate, because Android applies it while the window and
     * its views are created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An extra of 0, which is also the default when the extra is absent, keeps the theme
        // declared for the activity.
        int themeId = getIntent().getIntExtra("themeId", 0);
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this activity's window is shown, for example during
        // the video steps.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // These objects are created before any permission check because onActivityResult,
        // onRequestPermissionsResult and the bridge callbacks use them.
        certHandle = CertHandle.getCertInstance(this);
        khyHandle = KhyHandle.getKhyHandle();
        callback = MyCallback.getInstance(this.getApplicationContext());
        photoManager = PhotoManager.initInstance(BeldaviaMainActivity.this);
        layout = KhyRelativeLayout.initLayoutImg(BeldaviaMainActivity.this);

        // Only on API 23 to 28 is write-storage permission checked before start-up. Request code
        // 7708 makes onRequestPermissionsResult call startApp whether the permission is granted or
        // denied, so start-up is only delayed, not refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean showStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(BeldaviaMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Android returns true here only after the user has already denied the permission
            // once, so the toast appears on repeat requests.
            if (showStorageRationale) {
               Toast.makeText(BeldaviaMainActivity.this, "日志存储需授权", Toast.LENGTH_SHORT).show();
            }
            // When the permission is still missing, startApp is left to
            // onRequestPermissionsResult; calling it here as well would start the app twice.
            if (writePermission == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7708);
            } else {
                startApp();
            }
        } else {
            startApp();
        }
    }

    /**
     * 启动系统
     */
    @SuppressLint("JavascriptInterface")
    private void startApp() {
        // The log file is set up first so that the memory, root and proxy checks below can write
        // to it.
        WriteLogFile.initLogFile(this);
        //检查内存大小
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        boolean lowMemory = outInfo.lowMemory;
        // The threshold is overwritten after getMemoryInfo, so the logged minimum is always
        // 100.00M (104857600 bytes / 1024 / 1024), while lowMemory keeps the value the system
        // reported.
        outInfo.threshold = 100 * 1024 * 1024;
        // Bytes are turned into megabytes with two decimals; for example an availMem of 1572864000
        // is logged as 1500.00M.
        String memoryInfo = "启动系统。。。 内存剩余： " + String.format("%.2f", outInfo.availMem / 1024L / 1024F) + "M"
                + "    总内存： " +  String.format("%.2f", outInfo.totalMem / 1024L / 1024F) + "M"
                + "    是否第内存状态：" + lowMemory + "   最低内存： " + String.format("%.2f", outInfo.threshold / 1024L / 1024F) + "M";
        WriteLogFile.witeLog(memoryInfo);
        android.util.Log.e("TAG", memoryInfo);
        // Low memory only shows a warning, and start-up goes on.
        if (lowMemory) {
            Toast.makeText(this, "当前内存过低，可能影响后续业务", Toast.LENGTH_LONG).show();
        }
        // A rooted device or a Wi-Fi proxy ends start-up after a toast. No WebView is created in
        // that case, so the back key can only open the exit dialog.
        if (RootChecker.isDeviceRooted()) {
            WriteLogFile.witeLog("APP运行在ROOT权限下");
            Toast.makeText(this, "不允许使用ROOT权限", Toast.LENGTH_LONG).show();
            return;
        }
        if (NetChecker.isWifiProxy(this)) {
            WriteLogFile.witeLog("APP运行网络是代理网络");
            Toast.makeText(this, "不允许使用网络代理", Toast.LENGTH_LONG).show();
            return;
        }
        // The data URI and all extra values are collected. The extras are used only in the log
        // line, and start-up stops when StringUitl reports the data URI as file protocol.
        Intent safeIntent = getIntent();
        if (safeIntent != null) {
            String action = "";
            if (safeIntent.getData() != null) {
                action = safeIntent.getData().toString();
            }
            String extra = "";
            Bundle b = safeIntent.getExtras();
            if (b == null) b = new Bundle();
            // Each extra value is joined to the text with a leading space through string
            // conversion, so a null value appears as "null".
            Iterator iterator = b.keySet().iterator();
            while (iterator.hasNext()) {
                Object k = iterator.next();
                extra += " " + b.get((String) k);
            }
            if (StringUitl.isFileProtocol(action)) {
                WriteLogFile.witeLog("存在file域安全：" + action +"  " + extra);
                Toast.makeText(this, "存在file域访问安全" , Toast.LENGTH_LONG).show();
                return ;
            }
        }
        WriteLogFile.witeLog("手机系统版本：" + Build.VERSION.SDK_INT);
        WriteLogFile.witeLog("开户云应用版本：20230201");
        // The page reaches the bridge under the name jsHandle, and every call it makes goes into
        // JsBridgeCallback.
        webView = WebViewFactory.create(this.getApplicationContext());
        JSHandle jsHandle = new JSHandle(new JsBridgeCallback());
        webView.addJavascriptInterface(jsHandle, "jsHandle");

        khyHandle.setLayout(layout);
        // The beldaviaUrl extra wins over the URL in string resources, which is used only when the
        // extra is blank.
        this.url = getIntent().getStringExtra("beldaviaUrl");
        //参数
        if (StringUitl.isBlank(url)) {
            url = getResources().getString(R.string.beldavia_url);
        }
        String brokerId = getIntent().getStringExtra("brokerId");
        String channel = getIntent().getStringExtra("channel");
        String isIpV6 = getIntent().getStringExtra("isIPV6");
        // Reading a serializable extra can throw while it is unpacked; the failure is logged and
        // beldaviaCallback stays null.
        try {
            //读取调用方传入的回调接口
            Object obj = getIntent().getSerializableExtra("beldaviaCallback");
            if (obj != null && (obj instanceof BeldaviaCallback)) {
                beldaviaCallback = (BeldaviaCallback) obj;
            }
        } catch (Exception e) {
            WriteLogFile.witeLog("回调接口异常");
        }
        url = url + "?brokerId=" + brokerId;
        if (StringUitl.isNotBlank(channel)) {
            url = url + "&channel=" + channel;
        }
        //设置开启IPV6支持
        boolean isOpen = "true".equals(isIpV6) ? true : false;
        // IPv6 support is on only when the extra is exactly "true"; any other value or a missing
        // extra passes false.
        String ipv6ClientIp = NetworkUtils.getLocalIp(isOpen);
        if (StringUitl.isNotBlank(ipv6ClientIp) && !ipv6ClientIp.startsWith("0-")) {
            String[] arr = ipv6ClientIp.split("-");
            url = url + "&clientIP=" + arr[1];
        }
        // The WebView and URL must reach the handler before LOAD_PAGE_FINSH is sent, because that
        // message is handled with them.
        khyHandle.setWebView(webView, url);
        khyHandle.setActivity(BeldaviaMainActivity.this);
        khyHandle.sendEmptyMessage(HandleCode.LOAD_PAGE_FINSH);
        khyHandle.setChannel(channel);
        khyHandle.setAppVersion("20230201");
        // Runs after the URL is final, because syncCookies reads this.url from another thread.
        syncCookies();
    }

    /**
     * 退出对话框
     */
    private void showExitDialog() {
        // The dialog offers confirm and cancel buttons; only confirm changes anything.
        NormalDialog.Builder builder = new NormalDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMsg("是否要退出开户流程？");
        builder.setOk("确   认");
        builder.setCancel("取   消");
        builder.setType(2);
        builder.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The report to the caller is posted to the handler, so it runs after this click
                // handler returns. finish runs even when khyHandle is null.
                if (khyHandle != null) {
                    khyHandle.post(new Runnable() {
                        @Override
                        public void run() {
                            if (beldaviaCallback != null) {
                                beldaviaCallback.beldaviaBack(backCode, backMessage);
                            }
                        }
                    });
                    busy = false;
                }
                finish();
            }
        });
        // Cancel has an empty listener, so the flow carries on unchanged.
        builder.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /**
     * cookie 同步
     */
    private void syncCookies() {
        // The HTTP request runs on a new thread because Android forbids network calls on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = BeldaviaMainActivity.this.url;
                String[] urlArr = url.split("\\?");
                String set_cookie = "";
                try {
                    URL uri = new URL(urlArr[0]);
                    HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
                    // Reading the header opens the connection. A missing header gives null, and an
                    // exception leaves the empty string; either way the message below is still
                    // sent.
                    set_cookie = conn.getHeaderField("Set-Cookie");
                } catch (Exception e) {
                    Log.e("beldavia", "cookie请求同步异常");
                    e.printStackTrace();
                }
                // The cookie text goes to khyHandle as a SYNC_COOKIES message, so the handler, not
                // this background thread, applies it.
                Message msg = new Message();
                msg.what = HandleCode.SYNC_COOKIES;
                Bundle b = new Bundle();
                b.putString("cookies", set_cookie);
                msg.setData(b);
                khyHandle.sendMessage(msg);
            }
        }).start();
    }
    /**
     *
     * @param param 视频参数
     */
    public void anychatVideo(Map<String, String> param) {
        // status selects the action: "0" logs in to video, "1" joins a queue, "2" leaves it and
        // "3" asks for its state. Any other value does nothing except clear busy.
        String status = param.get("status");
        String callback = param.get("callback");
        String serverIp = param.get("serverIp");
        String serverPort = param.get("serverPort");
        String queueId = param.get("queueId");
        String agentName = param.get("agentName");
        String hallbuinessNum = param.get("hallbuinessNum");
        String appId = param.get("appId");
        String timeStamp = param.get("timeStamp");
        String signStr = param.get("signStr");
        // A blank priority becomes "10", and a blank room password is replaced by a fixed default.
        String priority = StringUitl.isBlank(param.get("priority")) ? "10" : param.get("priority");
        //特殊处理密码
        String roomPassword = StringUitl.isBlank(param.get("roomPassword")) ? "666666" : param.get("roomPassword");

        // The JS callback name is set on the shared MyCallback before VideoManager.getInstance
        // receives it, so video events are reported to the function that was just named.
        this.callback.setCallbackName(callback);
        videoManager = VideoManager.getInstance(this.getApplicationContext(), this.callback);
        if ("0".equals(status)) {
            WriteLogFile.witeLog("开始执行视频操作");
            try {
                // serverPort, timeStamp and priority must be numeric; a NumberFormatException or a
                // login error is caught and logged with the request values.
                videoManager.loginVideo(serverIp, Integer.parseInt(serverPort), agentName, hallbuinessNum, appId, Integer.parseInt(timeStamp), signStr, Integer.parseInt(priority), roomPassword);
            } catch (Exception e) {
                WriteLogFile.witeLog("视频登录异常："
                        + "   IP:" + serverIp
                        + "   端口：" + serverPort
                        + "  videoAppId:" + appId
                        + "  时间戳：" + timeStamp
                        + "  签名值：" + signStr
                        + "   用户：" + agentName
                        + "   优先级：" + priority
                );
            }
        } else if ("1".equals(status)) {
            // A blank queueId is reported back through the callback; any other value must parse as
            // an integer.
            if (StringUitl.isBlank(queueId)) {
                this.callback.errorInfo("队列号为空");
            } else {
                int queueNo = Integer.valueOf(queueId);
                videoManager.queue(queueNo);
            }
        } else if ("2".equals(status)) {
            videoManager.queueLeave();
        } else if ("3".equals(status)) {
            videoManager.qryQueue();
        }
        // busy is cleared once the call into VideoManager returns, whatever status was given, so
        // the page can send its next request.
        busy = false;
    }

    /**
     * 国密证书处理
     *
     * @param param
     */
    public void certGMMain(Map<String, String> param) {
        // Every call copies the whole request into the shared gmBean before handing it to the GM
        // manager.
        gmBean.setStatus(param.get("status"));
        gmBean.setCallback(param.get("callback"));

        gmBean.setmAuthUrl(param.get("mAuthUrl"));
        gmBean.setPassword(param.get("password"));
        gmBean.setAppId(param.get("appId"));
        gmBean.setAppSecret(param.get("appSecret"));
        gmBean.setSignCode(param.get("gmSignCode"));
        gmBean.setUserName(param.get("gmUserName"));
        gmBean.setRealName(param.get("realName"));
        gmBean.setPlainText(param.get("text"));
        gmBean.setBase64HttpsTrustCert(param.get("base64HttpsCert"));

        // gmManager is created only in certGmCheck, which runs before both shown callers of this
        // method (directly, or through request code 7710).
        gmManager.certGm(gmBean);
    }
    /**
     * 证书分析
     *
     * @param param
     */
    public void certMain(Map<String, String> param) {
        // Statuses 1 to 3 set the password, save a certificate and check a serial against the
        // value 5. Statuses 4 and 5 sign text, and any other status returns an empty result.
        String status = param.get("status");
        String callback = param.get("callback");
        String password = param.get("password");
        String sn = param.get("sn");
        String cert = param.get("cert");
        String text = param.get("text");
        String resultInfo = "";
        //导入密码
        if ("1".equals(status)) {
            resultInfo = certHandle.setPassword(password);
        } else if ("2".equals(status)) {
            resultInfo = certHandle.saveCert(sn, cert);
        } else if ("3".equals(status)) {
            resultInfo = certHandle.checkSn(sn, 5);
        } else if ("4".equals(status) || "5".equals(status)) {
            // Signing needs the password stored for this serial; a blank or different password
            // gives "-1" without signing.
            String readPass = certHandle.readPassword(sn);
            if (StringUitl.isBlank(password) || !password.equals(readPass)) {
                resultInfo = "-1";
            } else {
                resultInfo = certHandle.sign(sn, text);
            }
        }
        WriteLogFile.witeLog("证书回调：status=" + status + "  result=" + resultInfo);
        busy = false;
        // busy is cleared before the result is sent, so a later certCheck or startVideo call is
        // accepted again. The page receives callback('status','result').
        khyHandle.callJSFunc(callback + "('" + status + "','" + resultInfo + "')");
    }

    /**
     * 清楚缓存并重载
     */
    public void clearCacheReload(int reload) {
        // The work is posted to runnableHandle rather than done now. finish passes 0 to clear
        // only; clearCacheAndReload passes 1 to clear and then reload the start URL.
        runnableHandle.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.clearCache(true);
                    // Before API 21 cookies are removed through the old CookieSyncManager calls;
                    // from API 21 on, removeAllCookies and flush write the removal to storage.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        CookieSyncManager.createInstance(BeldaviaMainActivity.this);
                        CookieManager.getInstance().removeAllCookie();
                        CookieManager.getInstance().removeSessionCookie();
                        CookieSyncManager.getInstance().startSync();
                    } else {
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().flush();
                    }
                    // Besides the WebView cache, files in the app cache directory are cleared
                    // through CacheUtil.
                    CacheUtil.clearWebViewCache(BeldaviaMainActivity.this, CacheUtil.getAppCacheDir(BeldaviaMainActivity.this));
                    if (reload != 0) {
                        webView.loadUrl(url);
                    }
                } catch (Exception e) {
                    // Any exception is only printed. This includes the one raised when startApp
                    // stopped early and webView is still null.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 关闭活动
     */
    @Override
    public void finish() {
        // Video resources are released before the activity closes.
        if (videoManager != null) {
            videoManager.anychatRelease();
            videoManager = null;
        }
        // Cookies and caches are cleared on every exit, so the next launch starts without the
        // previous session's cookies.
        clearCacheReload(0);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 601 is the app-settings screen opened by onRequestPermissionsResult; nothing is done
        // when it returns.
        if (requestCode == 601) {
            //其他权限
        } else if (requestCode == CodeManager.REQUEST_CAMERA_CODE || requestCode == CodeManager.REQUEST_LIB_CODE) {//图片
            // The image is processed with the width and height that selectPhoto stored. A result
            // of "-1" means the chosen image was not accepted and is answered with the jpg toast.
            String result = photoManager.getImageResultByData(requestCode, resultCode, data, picWidth, picHeight, 1024);
            if ("-1".equals(result)) {
                Toast.makeText(BeldaviaMainActivity.this, "请选择jpg格式图片", Toast.LENGTH_LONG).show();
                return;
            }
            WriteLogFile.witeLog("图片回调：picNo=" + picNo);
            // The page gets callback('picNo','result') through callPostJSFunc, using the callback
            // name saved by selectPhoto.
            khyHandle.callPostJSFunc(jsCallbackName + "('" + picNo + "','" + result + "')");
        } else if (requestCode == CodeManager.REQUEST_QR_CODE) { //扫一扫
            // The QR result goes to the callback name saved by scanQrCode.
            String result = photoManager.getResultByData(requestCode, resultCode, data);
            WriteLogFile.witeLog("二维码扫描：" + result);
            // 扫描内容放入JS字符串前转义，防止注入脚本
            String escaped = result == null ? null : result.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // A null scan result is joined as the text null.
            khyHandle.callJSFunc(jsCallbackName + "('" + escaped + "')");
        }
    }

    /**
     * 按钮返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled; the return value below is the same for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView == null) {
                showExitDialog();
                return false;
            }
            String url = webView.getUrl();
            String originalUrl = webView.getOriginalUrl();
            // The WebView goes back only when it has history and it is on a bundled asset page
            // that was opened from a non-asset original URL. Every other case opens the exit
            // dialog.
            if (webView.canGoBack() && !originalUrl.contains("android_asset") && url.contains("android_asset")) { //存在跳转的页面
                // goBack()表示返回WebView的上一页面
                webView.goBack();
            } else {
                showExitDialog();
            }
        }
        // super.onKeyDown is not called for any key.
        return false;
    }

    /**
     * Receives the calls the page makes through JSHandle. Work that touches the WebView or shows a
     * dialog is posted to runnableHandle, and results go back through khyHandle.
     */
    public class JsBridgeCallback implements JSHandle.JsHandleCallback {

        @Override
        public void onNoop() {

        }

        @Override
        public void exitDialog() {
            showExitDialog();
        }

        /**
         * An error message and code 0 are stored first, so confirming exit reports them;
         * exitDialog keeps the earlier values.
         */
        @Override
        public void showErrorExit(String msg) {
            backMessage = msg;
            backCode = 0;
            showExitDialog();
        }

        @Override
        public void closeActivity() {
            finish();
        }

        /**
         * The version answer is built from two fixed numbers and does not depend on the package
         * data.
         */
        @Override
        public void getVersion(String callback) {
            khyHandle.callJSFunc(callback + "(5,20230201)");
        }

        /**
         * The device model and Android release are each wrapped in single quotes as text
         * arguments.
         */
        @Override
        public void getDeviceInfo(String callback) {
            khyHandle.callJSFunc(callback + "('" + android.os.Build.MODEL + "','" + android.os.Build.VERSION.RELEASE + "')");
        }

        /**
         * The page is reloaded only when Wi-Fi or mobile data is connected or connecting;
         * otherwise only a toast is shown.
         */
        @Override
        public void reloadPage() {
            runnableHandle.post(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    boolean isWifi = wifiInfo.isConnectedOrConnecting();
                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // getNetworkInfo returns null on devices without a mobile network type, so
                    // this result is checked before use.
                    boolean isMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
                    if (isWifi || isMobile) {
                        webView.loadUrl(url);
                    } else {
                        Toast.makeText(BeldaviaMainActivity.this, "网络未连接！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * openType is not used. ACTION_VIEW passes the URL to whatever app handles it, and
         * startActivity throws ActivityNotFoundException when no app does.
         */
        @Override
        public void openUrl(String openType, String url) {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }

        @Override
        public void savePrivatePolicy(String policyName, String html) {
            ManagerUtil.savePrivatePolicy(BeldaviaMainActivity.this, policyName, html);
        }

        /**
         * The stored HTML is escaped for backslash, single quote and line breaks so it fits inside
         * a single-quoted JS argument; for example it's becomes it\'s. A second argument '1'
         * follows it.
         */
        @Override
        public void getPrivatePolicy(String policyName, String callback) {
            String html = ManagerUtil.getPrivatePolicy(BeldaviaMainActivity.this, policyName);
            khyHandle.callJSFunc(callback + "('" + html.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "','1')");
        }

        /**
         * The callback is stored in jsCallbackName, which selectPhoto also writes, so whichever
         * request came last decides where the result goes.
         */
        @Override
        public void scanQrCode(String callback) {
            jsCallbackName = callback;
            photoManager.qrCode();
        }

        @Override
        public void clearCacheAndReload() {
            clearCacheReload(1);
        }

        /**
         * While busy is set, repeat requests are dropped. The flag is cleared by anychatVideo, by
         * the permission dialog reporting 2, or by onResume and onStop.
         */
        @Override
        public void startVideo(Map<String, String> params) {
            if (busy) {
                return;
            }
            busy = true;
            // Below API 23 both permissions are granted at install time, so the video request runs
            // at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasCameraPermission = ContextCompat.checkSelfPermission(BeldaviaMainActivity.this, Manifest.permission.CAMERA);
                int hasRecordPermission = ContextCompat.checkSelfPermission(BeldaviaMainActivity.this, Manifest.permission.RECORD_AUDIO);
                boolean showCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(BeldaviaMainActivity.this, Manifest.permission.CAMERA);
                if (showCameraRationale) {
                    Toast.makeText(BeldaviaMainActivity.this, "相机需授权", Toast.LENGTH_SHORT).show();
                }
                boolean showAudioRationale = ActivityCompat.shouldShowRequestPermissionRationale(BeldaviaMainActivity.this, Manifest.permission.RECORD_AUDIO);
                if (showAudioRationale) {
                    Toast.makeText(BeldaviaMainActivity.this, "音频需授权", Toast.LENGTH_SHORT).show();
                }
                PermissionsDialog dialog = new PermissionsDialog();
                dialog.setCallback(new PermissionsDialogCallback() {
                    @Override
                    public void result(int result) {
                        if (result == 2) {
                            busy = false;
                        }
                    }
                });
                // Each combination of missing permissions has its own request code: 7707 for both,
                // 7706 for audio, 7705 for camera. onRequestPermissionsResult resumes all three
                // with the saved pendingParams.
                if (hasCameraPermission == PackageManager.PERMISSION_DENIED && hasRecordPermission == PackageManager.PERMISSION_DENIED) {
                    dialog.show(BeldaviaMainActivity.this, "video0", 7707);
                    pendingParams = params;
                    return;
                } else if (hasRecordPermission == PackageManager.PERMISSION_DENIED) {
                    dialog.show(BeldaviaMainActivity.this, "video1", 7706);
                    pendingParams = params;
                    return;
                } else if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
                    dialog.show(BeldaviaMainActivity.this, "video2", 7705);
                    pendingParams = params;
                    return;
                }
            }
            anychatVideo(params);
        }

        /**
         * Works like startVideo but needs only storage permission; request code 7709 resumes
         * certMain after the permission is granted.
         */
        @Override
        public void certCheck(Map<String, String> params) {
            if (busy) {
                return;
            }
            busy = true;
            String status = params.get("status");
            String callback = params.get("callback");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int writePermission = ContextCompat.checkSelfPermission(BeldaviaMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean showStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(BeldaviaMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (showStorageRationale) {
                    Toast.makeText(BeldaviaMainActivity.this, "证书需授权存储", Toast.LENGTH_SHORT).show();
                }
                // If the dialog reports 2, busy is cleared and the page gets '-30' for the same
                // status, so the page learns the request ended.
                if (writePermission == PackageManager.PERMISSION_DENIED) {
                    PermissionsDialog dialog = new PermissionsDialog();
                    dialog.setCallback(new PermissionsDialogCallback() {
                        @Override
                        public void result(int result) {
                            if (result == 2) {
                                busy = false;
                                khyHandle.callJSFunc(callback + "('" + status + "','-30')");
                            }
                        }
                    });
                    dialog.show(BeldaviaMainActivity.this, "cert", 7709);
                    pendingParams = params;
                    return;
                }
            }
            certMain(params);
        }

        /**
         * Uses the GM manager's own check flag instead of busy, so it does not block video or
         * plain certificate requests.
         */
        @Override
        public void certGmCheck(Map<String, String> params) {
            // The manager is created on the first request and then reused.
            if (gmManager == null) {
                gmManager = new GmManager(BeldaviaMainActivity.this, khyHandle);
            }
            // A blank component version means the GM component is not available; the request ends
            // with a toast and no callback.
            String version = GmManager.getGmVersion();
            if (StringUitl.isBlank(version)) {
                Toast.makeText(BeldaviaMainActivity.this, "未集成国密组件", Toast.LENGTH_LONG).show();
                return;
            }
            // The flag is cleared when the dialog reports 2, or in onRequestPermissionsResult when
            // request 7710 is refused. A successful certGMMain leaves clearing it to GmManager.
            boolean checkBtn = gmManager.isCheckBtn();
            if (checkBtn) {
                return;
            }
            gmManager.setCheckBtn(true);
            String status = params.get("status");
            String callback = params.get("callback");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int writePermission = ContextCompat.checkSelfPermission(BeldaviaMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean showStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(BeldaviaMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (showStorageRationale) {
                    Toast.makeText(BeldaviaMainActivity.this, "证书需授权存储", Toast.LENGTH_SHORT).show();
                }
                if (writePermission == PackageManager.PERMISSION_DENIED) {
                    PermissionsDialog dialog = new PermissionsDialog();
                    dialog.setCallback(new PermissionsDialogCallback() {
                        @Override
                        public void result(int result) {
                            if (result == 2) {
                                gmManager.setCheckBtn(false);
                                khyHandle.callJSFunc(callback + "('" + status + "','-30','')");
                            }
                        }
                    });
                    dialog.show(BeldaviaMainActivity.this, "cert", 7710);
                    pendingParams = params;
                    return;
                }
            }
            certGMMain(params);
        }

        /**
         * The file is written to a fixed subfolder of the app's local path. The page gets the
         * result of saveBase64 and a display path ending in the file name.
         */
        @Override
        public void saveBase64File(String base64Data, String fileName, String callback) {
            String partPath = FileUtils.getLocalPath(BeldaviaMainActivity.this) + "/Beldavia";
            String uri = FileUtils.saveBase64(base64Data, partPath, fileName);
            khyHandle.callJSFunc(callback + "('" + uri + "','文件管理/手机存储(SD卡)/Beldavia/" + fileName + "')");
        }

        /**
         * Opens a chooser pointed at the same folder that saveBase64File writes to.
         */
        @Override
        public void openFileManager() {
            String uri = FileUtils.getLocalPath(BeldaviaMainActivity.this) + "/Beldavia/";
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri fileUri = null;
            File file = new File(uri);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(BeldaviaMainActivity.this,
                        BeldaviaMainActivity.this.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                fileUri = Uri.fromFile(file);
            }
            intent.setDataAndType(fileUri, "*/*");
            startActivity(intent);
        }

        /**
         * picNo, the size and the callback are stored in fields because onActivityResult reads
         * them after the picker returns.
         */
        @Override
        public void selectPhoto(String picNo, int width, int height, String callback) {
            BeldaviaMainActivity.this.picNo = picNo;
            BeldaviaMainActivity.this.picWidth = width;
            BeldaviaMainActivity.this.picHeight = height;
            jsCallbackName = callback;
            runnableHandle.post(new Runnable() {
                @Override
                public void run() {
                    //按照片编号决定选择方式
                    int select = 0;
                    // The selection mode passed to photoSelectDialog depends on the photo number:
                    // "6A", "6B" and "81" give 1, "199" gives 2 and any other number gives 0.
                    if ("6A".equals(BeldaviaMainActivity.this.picNo) || "6B".equals(BeldaviaMainActivity.this.picNo) || "81".equals(BeldaviaMainActivity.this.picNo)) {
                        select = 1;
                    } else if ("199".equals(BeldaviaMainActivity.this.picNo)) {
                        select = 2;
                    }
                    photoManager.photoSelectDialog(BeldaviaMainActivity.this.picNo, select);
                    // Only number "199" registers a write-pad listener, which sends its result
                    // straight to the stored callback.
                    if ("199".equals(BeldaviaMainActivity.this.picNo)) {
                        photoManager.setWritePadResult(new WritePadResult() {
                            @Override
                            public void result(String data) {
                                // 签名板按请求的照片编号（199）回报
                                khyHandle.callPostJSFunc(jsCallbackName + "('199','" + data + "')");
                            }
                        });
                    }
                }
            });
        }

        /**
         * Uses the same connection test as reloadPage and replies '1' when connected, or '0'
         * together with a toast when not.
         */
        @Override
        public void checkNetwork(String callback) {
            runnableHandle.post(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    boolean isWifi = wifiInfo.isConnectedOrConnecting();
                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    boolean isMobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
                    if (isWifi || isMobile) {
                        khyHandle.callJSFunc(callback + "('1')");
                    } else {
                        Toast.makeText(BeldaviaMainActivity.this, "网络未连接！", Toast.LENGTH_LONG).show();
                        khyHandle.callJSFunc(callback + "('0')");
                    }
                }
            });
        }
    }

    /**
     * Only writes a log line; cleanup is done in finish.
     */
    @Override
    protected void onDestroy() {
        WriteLogFile.witeLog("程序关闭");
        super.onDestroy();
    }

    @Override
    @TargetApi(value = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //6.0才用动态权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        boolean hasPermissionDismiss = false;
        // 遍历权限请求结果
        for (int i = 0, len = permissions.length; i < len; i++) {
            // The loop stops at the first denied permission. If the user chose not to be asked
            // again, app settings open with code 601; otherwise a toast names the missing
            // permission.
            String permission = permissions[i];

            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                boolean showRequestPermission = shouldShowRequestPermissionRationale(permission);
                String msg = permission.equals(Manifest.permission.CAMERA) ? "相机" :
                        permission.equals(Manifest.permission.RECORD_AUDIO) ? "音频" : "存储";
                if (!showRequestPermission) {
                    Toast.makeText(this,"使用此功能请赐予我[" + msg + "]权限",Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, 601);
                    // For 7708 the app starts even without storage permission, in both branches.
                    if (requestCode == 7708) {
                        startApp();
                    }
                } else {
                    msg = "后续流程需要该权限:" + msg;
                    if (requestCode == 7708) {
                        msg = "日志存储未授权";
                        startApp();
                    }
                    Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
                }
                hasPermissionDismiss = true;//有权限没有通过
                break;
            }
        }
        // Checks each requested permission again, and any one still denied makes result false. If
        // the request was interrupted, Android passes empty arrays, so both flags keep their first
        // values and the switch below runs.
        boolean result = true;
        for (String str : permissions) {
            int permission = ContextCompat.checkSelfPermission(this, str);
            if (permission == PackageManager.PERMISSION_DENIED) {
                result = false;
                break;
            }
            result = true;
        }

        if (hasPermissionDismiss || !result) { //如果有没有被允许的权限
            // Only the GM flow's flag is reset here. A busy flag left by startVideo or certCheck
            // waits for the dialog result, onResume or onStop.
            if (requestCode == 7710 && gmManager != null) {
                gmManager.setCheckBtn(false);
            }
            return;
        }

        // The photo request codes repeat the photo action that was waiting for permission. 7705 to
        // 7710 resume the saved request and then clear pendingParams, and unknown codes are only
        // logged.
        switch (requestCode) {
            case CodeManager.REQUEST_CAMERA_PER_CODE:
            case CodeManager.REQUEST_CARD_CAMERA_PER_CODE:
            case CodeManager.REQUEST_STORAGE_PER_CODE:
                photoManager.takePicture();
                break;
            case CodeManager.REQUEST_LIB_PER_CODE:
                photoManager.libPicture();
                break;
            case CodeManager.REQUEST_QR_PER_CODE:
                photoManager.qrCode();
                break;
            case 7705:
            case 7706:
            case 7707:
                anychatVideo(pendingParams);
                pendingParams = null;
                break;
            case 7708:
                startApp();
                break;
            case 7709:
                certMain(pendingParams);
                pendingParams = null;
                break;
            case 7710:
                certGMMain(pendingParams);
                pendingParams = null;
                break;
            default:
                WriteLogFile.witeLog("权限回调功能号错误："+ requestCode);
                break;
        }
    }

    /**
     * Clearing busy when the activity comes back stops a request that never finished from blocking
     * later ones.
     */
    @Override
    protected void onResume() {
        super.onResume();
        busy = false;
    }

    /**
     * busy is also cleared when the activity is no longer visible, for the same reason.
     */
    @Override
    protected void onStop() {
        super.onStop();
        busy = false;
    }


}
