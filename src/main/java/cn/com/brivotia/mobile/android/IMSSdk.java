/*
 * Static entry point of the SDK: it loads the native libraries, holds process-wide settings (app
 * id and key, context, logger, network interface) and runs start-up. initialization wires the
 * network interface and a JSON log handler, resends log records cached after earlier failed
 * uploads, then asks the MSA identifier SDK for device-id support and, through initOnLine, posts
 * the device registration once. A failed registration registers a connectivity receiver that
 * repeats the post when a network appears; a later success removes it. The is/get accessors each
 * wrap a fresh IMSAction over the static mContext.
 */
package cn.com.brivotia.mobile.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.logging.JsonLogFormatter;
import cn.com.brivotia.mobile.android.logging.LogStreamHandler;
import cn.com.brivotia.mobile.android.device.DeviceIdentifier;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.json.JSONObject;

@Keep
public class IMSSdk {

    public static String appIDentifier;

    public static String appSecretKey;

    public static boolean isMSASDKEnable = false;

    public static IdSupplier msaSupplier;

    public static Context mContext;

    public static Logger mLogger;

    public static final String IMSSDK_LOG_NAME = "IMSSDK_LOG";

    public static NetworkInterface networkInterface;

    public static String APP_NAME = "MAuthServer";

    private static boolean monitoringNetworkState;

    private static NetworkStateReceiver networkStateReceiver;

    public static final String BACKUP_LOG_FILE_NAME = "IMSSDK_LOG_REMAINING.txt";

    @Keep
    public static int errCode;

    @Keep
    public static String errMessage;

    static {
        // The libraries load when the class is initialized; if one is missing, class loading fails
        // with UnsatisfiedLinkError, and the native methods below depend on them.
        System.loadLibrary("InfosecMSSL");
        System.loadLibrary("InfosecSMT");
        System.loadLibrary("cryptoGM");
    }

    /**
     * SDK版本
     *
     * @return String
     */
    public static String version() {
        // Joins the Java-side version string and the native one with a colon.
        return "3.0.0.0".concat(":").concat(getVersionNative());
    }

    /**
     * 注册等设备必要参数
     *
     * @param mContext                   - Context,应用上下文
     * @param mNetworkInterface          - NetworkInterface,请求接口回调
     * @param mAppIDentifier             - String,应用标识符
     * @param mAppSecretKey              - String,应用加密密钥
     * @param mResultListener - Result.ResultListener
     */
    public static void initialization(Context mContext, NetworkInterface mNetworkInterface, String mAppIDentifier, String mAppSecretKey, Result.ResultListener mResultListener) {
        appIDentifier = mAppIDentifier;
        appSecretKey = mAppSecretKey;
        IMSAction mIMSAction = new IMSAction(mContext);
        mIMSAction.initSdk();
        mIMSAction.initLogger();

        // networkInterface has to be set before uploadRemainingLogs starts, because the resends it
        // triggers post through it.
        networkInterface = mNetworkInterface;
        StreamHandler mLogHandle = new LogStreamHandler();
        // Each log record is formatted as JSON by JsonLogFormatter before LogStreamHandler
        // receives it.
        mLogHandle.setFormatter(new JsonLogFormatter());
        mLogger.addHandler(mLogHandle);
        uploadRemainingLogs();

        // From Android 10 on, a missing WRITE_EXTERNAL_STORAGE grant ends start-up here with
        // IE1057 naming that permission, before the identifier SDK or registration runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mResultListener.handleResult(new Result("IE1057", Manifest.permission.WRITE_EXTERNAL_STORAGE));
            return;
        }

        try {
            // Reset so that the guarded registration can run for this initialization call;
            // whichever of the listener, the error-code branch or the catch reaches initOnLine
            // first performs it.
            initOnLineTrigger = false;
            int supplierInfo = MdidSdkHelper.InitSdk(mContext, true, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean idSupported, IdSupplier _supplier) {
                    if (idSupported) {
                        // isMSASDKEnable and msaSupplier change only when support is reported;
                        // registration goes ahead either way.
                        isMSASDKEnable = _supplier.isSupported();
                        msaSupplier = _supplier;
                    }
                    initOnLine(mContext, mIMSAction, mResultListener);
                }
            });
            // MSA SDK error codes: the listener will not be called, so go online directly
            if (1008611 <= supplierInfo && 1008616 >= supplierInfo) {
                initOnLine(mContext, mIMSAction, mResultListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception from the identifier SDK still lets registration proceed, just without a
            // supplier.
            initOnLine(mContext, mIMSAction, mResultListener);
        }
    }

    /**
     * Guards initOnLine so that one initialization call issues the registration post once, even
     * when several paths above reach it.
     */
    private static boolean initOnLineTrigger;

    private static synchronized void initOnLine(Context mContext, IMSAction mIMSAction, Result.ResultListener mResultListener) {
        // synchronized makes the check and the set atomic; a second caller waits on the lock and
        // finds the flag already set.
        if (!initOnLineTrigger) {
            initializationOnLine(mContext, mIMSAction, mResultListener);
            initOnLineTrigger = true;
        }
    }

    /**
     * 注册等设备必要参数
     *
     * @param mContext                   - Context,应用上下文
     * @param mServerAddress             - String,服务端地址
     * @param mServerContext             - String,服务端路径
     * @param mAppIDentifier             - String,应用标识符
     * @param mAppSecretKey              - String,应用加密密钥
     * @param mResultListener - Result.ResultListener
     */
    public static void initialization(Context mContext, String mServerAddress, String mServerContext, String mAppIDentifier, String mAppSecretKey, Result.ResultListener mResultListener) {
        // A null or empty server address fails at once with IE1013; otherwise an InfosecNetwork
        // for the address and context path takes the place of a caller-supplied NetworkInterface.
        if (TextUtils.isEmpty(mServerAddress)) {
            mResultListener.handleResult(new Result("IE1013"));
            return;
        }
        IMSSdk.initialization(mContext, new InfosecNetwork(mContext, mServerAddress, mServerContext), mAppIDentifier, mAppSecretKey, mResultListener);
    }

    /**
     * 设备标识符
     *
     * @return String
     */
    public static String deviceIdentifier() {
        return DeviceIdentifier.getDeviceIdentifier(mContext);
    }

    /**
     * 证书是否配对
     *
     * @return boolean
     */
    public static boolean isPairedCert() {
        // This and each accessor below build a new IMSAction over the static mContext on every
        // call and keep no state in IMSSdk.
        return new IMSAction(mContext).isPairedCert();
    }

    /**
     * 数字签名可用否
     *
     * @return boolean
     */
    public static boolean isSignAvailable() {
        return new IMSAction(mContext).isDigitalSignAvailable();
    }

    /**
     * OTP可用否
     *
     * @return boolean
     */
    public static boolean isTokenAvailable() {
        return new IMSAction(mContext).isOtpAvailable();
    }

    /**
     * 数字证书可用否
     *
     * @return boolean
     */
    public static boolean isCertAvailable() {
        return new IMSAction(mContext).isDigitalCertAvailable();
    }

    /**
     * PDF可用否
     *
     * @return boolean
     */
    public static boolean isPDFAvailable() {
        return new IMSAction(mContext).isPdfAvailable();
    }

    /**
     * PDF在服务端签名否
     *
     * @return boolean
     */
    public static boolean isServerPDFMode() {
        return new IMSAction(mContext).isPdfSignMode();
    }

    /**
     * 协同签名模式否
     */
    public static boolean isInfosecCollaborative() {
        return new IMSAction(mContext).isCollaborativeMode();
    }

    /**
     * 协同签名可用否
     */
    public static boolean isCollaborative() {
        return new IMSAction(mContext).isCollaborative();
    }

    /**
     * APP是否强制更新
     *
     * @return boolean
     */
    public static boolean isAppForceUpdate() {
        return new IMSAction(mContext).isAppForceUpdate();
    }

    /**
     * 是否允许客户端注册
     *
     * @return boolean
     */
    public static boolean clientRegistEnable() {
        return new IMSAction(mContext).isClientRegisterEnabled();
    }

    /**
     * 二维码过期时间
     *
     * @return int
     */
    public static int getQRCodeExpireMillSeconds() {
        return new IMSAction(mContext).getQrCodeExpireMillis();
    }

    /**
     * 二维码登录优先级
     *
     * @return int
     */
    public static int getQRLoginPriority() {
        return new IMSAction(mContext).getQrCertFirst();
    }

    /**
     * 签名码过期时间
     *
     * @return int
     */
    public static int getSignCodeExpireMillSeconds() {
        return new IMSAction(mContext).getSignCodeExpireMillis();
    }

    /**
     * 签章图片尺寸
     *
     * @return int
     */
    public static int getSealerImageSize() {
        return new IMSAction(mContext).getNetsealImageSize();
    }

    @Keep
    public static native void enableOutputNative(boolean isEnable);

    @Keep
    public static void setNetworkTimeout(int timeout) {
        // networkInterface stays null until initialization assigns it, so this must be called
        // after start-up.
        networkInterface.setTimeout(timeout);
    }

    /**
     * Posts one JSON record under the data key; success needs no action.
     */
    public static void transferLogRecord(String jsonRecord) {
        Map<String, String> params = new HashMap<>();
        params.put("data", jsonRecord);
        networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/log/uploadLog.action"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {

            }

            @Override
            public void onFailed(String message) {
                // keep the record in the cache file so it is uploaded on the next start
                try {
                    File saveFile = new File(IMSSdk.mContext.getCacheDir(), IMSSdk.BACKUP_LOG_FILE_NAME);
                    if (!saveFile.exists()) saveFile.createNewFile();
                    FileWriter mFileWriter = new FileWriter(saveFile, true);
                    mFileWriter.write(jsonRecord);
                    // CRLF ends each record so that uploadRemainingLogs can read the file back
                    // line by line, one record per line.
                    mFileWriter.write("\r\n");
                    mFileWriter.flush();
                    mFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void uploadRemainingLogs() {
        // A separate thread keeps the file reading off the caller's thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    ArrayList<String> thrownLogs = new ArrayList<String>();
                    File saveFile = new File(mContext.getCacheDir(), IMSSdk.BACKUP_LOG_FILE_NAME);
                    if (!saveFile.exists()) return;
                    BufferedReader mBufferedReader = new BufferedReader(new FileReader(saveFile));
                    String line;
                    // Reading stops at end of file or at the first empty line.
                    while (!TextUtils.isEmpty(line = mBufferedReader.readLine())) {
                        thrownLogs.add(line);
                    }
                    mBufferedReader.close();
                    // The file is deleted before the resends, so a record that fails again is
                    // written to a new file rather than joining the ones just read.
                    saveFile.delete();
                    for (String log : thrownLogs) {
                        transferLogRecord(log);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The private constructor means only IMSSdk creates this receiver, and it does so only after a
     * failed registration post.
     */
    public final static class NetworkStateReceiver extends BroadcastReceiver {

        private NetworkStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast other than the connectivity change it was registered for is ignored.
            if (!TextUtils.equals("android.net.conn.CONNECTIVITY_CHANGE", intent.getAction())) return;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null)return;
            // The retry reports to a listener that does nothing, so the caller of initialization
            // hears only about the first attempt.
            Result.ResultListener mResultListener = new Result.ResultListener() {
                @Override
                public void handleResult(Result mResult) {

                }
            };
            // API 23 and later check getActiveNetwork, older versions getActiveNetworkInfo; with
            // no active network the broadcast is ignored and the receiver stays registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network currentNetwork = connectivityManager.getActiveNetwork();
                if (currentNetwork == null) return;
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null) return;
            }
            IMSAction mIMSAction = new IMSAction(IMSSdk.mContext);
            // Calls initializationOnLine directly rather than through initOnLine, so the one-shot
            // flag does not block it; every connectivity change with an active network posts again
            // until one succeeds.
            IMSSdk.initializationOnLine(IMSSdk.mContext, mIMSAction, mResultListener);
        }
    }

    private static void initializationOnLine(Context mContext, IMSAction mIMSAction, Result.ResultListener mResultListener) {
        // The request body is the map returned by getDeviceInfo.
        Map<String, String> params = mIMSAction.getDeviceInfo();
        networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).concat("/mobile/register.action"), params, new NetworkInterface.NetworkCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject data) {
                // saveConfig turns the reply into the listener's Result; afterwards any registered
                // retry receiver is unregistered and both fields are cleared, so a later failure
                // can register a new one.
                Result result = mIMSAction.saveConfig(data);
                mResultListener.handleResult(result);
                if (IMSSdk.monitoringNetworkState && IMSSdk.networkStateReceiver != null) {
                    mContext.unregisterReceiver(IMSSdk.networkStateReceiver);
                    IMSSdk.monitoringNetworkState = false;
                    IMSSdk.networkStateReceiver = null;
                }
            }

            @Override
            public void onFailed(String message) {
                Result result = new Result("IE1019", message);
                mResultListener.handleResult(result);

                // retry registration once the network comes back
                if (IMSSdk.networkStateReceiver == null) {
                    IMSSdk.networkStateReceiver = new IMSSdk.NetworkStateReceiver();
                }
                if (!IMSSdk.monitoringNetworkState) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    mContext.registerReceiver(IMSSdk.networkStateReceiver, filter);
                    monitoringNetworkState = true;
                }
                IMSSdk.mLogger.log(Level.SEVERE, "SDK初始化失败:".concat(message));
            }
        });
    }

    @Keep
    public static native boolean initializationNative(Context mContext);

    @Keep
    public static native String getVersionNative();
}
