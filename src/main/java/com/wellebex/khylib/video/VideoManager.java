/*
 * Runs the customer side of a queued video call over AnyChat as a singleton. loginVideo stores the
 * login details, initializes the SDK and connects; the connect event starts the login, and a
 * successful login enters the service hall numbered serveNum and reports login(0). queue() joins a
 * queue, and queue events refresh position info through changeQueue. An incoming call from an
 * agent is accepted automatically, and when the session starts the user leaves the queue and
 * VideoActivity is launched with the session details. Call getInstance, then loginVideo, before
 * any queue call, because the SDK object is only created in initSdk.
 */
package com.wellebex.khylib.video;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.soltetra.anychat.AnyChatBaseEvent;
import com.soltetra.anychat.AnyChatCoreSDK;
import com.soltetra.anychat.AnyChatObjectEvent;
import com.soltetra.anychat.AnyChatVideoCallEvent;
import com.beldavia.video.activity.VideoActivity;
import com.beldavia.video.common.VideoCallback;
import com.beldavia.video.common.VideoType;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频交互管理类
 *
 */

public class VideoManager implements AnyChatBaseEvent, AnyChatObjectEvent, AnyChatVideoCallEvent {

    /**
     * Static and set only when the singleton is first created, so later getInstance arguments are
     * ignored; it is also put into the Intent for VideoActivity, which works because VideoCallback
     * extends Serializable.
     */
    private static VideoCallback callback; // 信息回调
    private int empId; // 主动接入营业员ID
    private static Context appContext;
    /**
     * Set only by a successful login; loginVideo checks it together with brokerEntered to decide
     * whether to skip connecting.
     */
    private int userId; // 登录成功,永远不为0,悸动用于需要登录成功后操作
    private String userName = "666666666666666666"; // 用户名
    private int serveNum = 0; // 当前进入的营业厅,默认值为0;
    private int queueId = 0; // 队列ID
    /**
     * 0 means not queued, 1 is set by queue(), 2 by qryQueue, -1 while leaving and -2 after
     * logout; changeQueue branches on these, and any positive value takes the query branch.
     */
    private int queueState = 0; // 队列状态
    private boolean brokerEntered = false; // 是否已经进入过营业厅(如果已经进入,悸动用于不需要登录,直接进入)
    private AnyChatCoreSDK sdk;
    private String empInfo = ""; // 营业员信息
    /**
     * loginVideo resets this to false; while it is true, a successful connect does not log in and
     * is reported as a login failure.
     */
    private boolean loginInProgress = false; // 目前是否有登录操作在执行
    private String password = "";
    private int loginMode = 0;
    private String extraInfo = "";
    private int priority = 10; // 队列优先级
    private String empNo = ""; // 工号
    private String roomPassword = ""; // 房间密码
    private static VideoManager instance;

    // 初始化sdk
    private void initSdk() {
        Log.d("video", "初始化视频插件");
        // The SDK object is reused across calls, but the event handlers are rebound and InitSDK
        // runs again on every loginVideo.
        if (sdk == null) {
            sdk = AnyChatCoreSDK.getInstance(appContext);
        }
        sdk.SetBaseEvent(this);
        sdk.SetObjectEvent(this);
        sdk.SetVideoCallEvent(this);
        sdk.InitSDK(Build.VERSION.SDK_INT, 0);
    }

    /**
     * 连接视频服务器
     *
     * @param host
     * @param port
     */
    private void connectServer(String host, int port) {
        Log.d("video", "连接视频服务器");
        // 连接服务器
        sdk.Connect(host, port);
    }

    /**
     * 获取单例
     *
     * @return
     */
    public static VideoManager getInstance(Context context, VideoCallback callbackIns) {
        // Only the first call creates the instance and captures the context and callback.
        if (instance == null) {
            instance = new VideoManager();
            appContext = context;
            callback = callbackIns;
        }
        return instance;
    }

    /**
     * 连接服务器返回
     */
    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {
        Log.d("video", "服务器连接结果：" + bSuccess);
        // A failed connect also resets queueState to 0, so a later changeQueue reports not queued.
        if (bSuccess && !loginInProgress) {
            Log.d("video", "服务器登录");
            sdk.LoginEx(userName, -1, userName, password, loginMode, extraInfo, "");
        } else {
            callback.login(-1);
            queueState = 0;
        }
    }

    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
    }

    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
    }

    /**
     * 登录操作返回
     */
    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
        Log.d("tag", "登录结果：" + dwErrorCode);
        // userId is stored before enterBroker because enterBroker writes values onto the user's
        // own object by that id.
        if (dwErrorCode == 0) {
            // 登录成功
            userId = dwUserId;
            // 调用进入营业厅方法
            enterBroker();
            // 回调登录成功
            callback.login(0);
        } else {
            // 回调登录失败
            callback.login(-1);
        }
    }

    @Override
    public void OnAnyChatObjectEvent(int dwObjectType, int dwObjectId,
                                     int dwEventType, int dwParam1, int dwParam2, int dwParam3,
                                     int dwParam4, String strParam) {
        // 队列操作
        if (dwObjectType == 5) {
            // Event 501 on a queue object refreshes queue info through changeQueue; hall objects
            // (type 4) are ignored.
            if (dwEventType == 501) {
                changeQueue();
            }
        } else if (dwObjectType == 4) { // 营业厅
        } else if (dwObjectType == 6) {
            // On event 604 the client itself places a call to dwObjectId; the outcome comes back
            // through OnAnyChatVideoCallEvent.
            if (dwEventType == 604) {
                // 向营业员发起视频呼叫
                sdk.VideoCallControl(
                        1,
                        dwObjectId, 0, 0, 0, ""); // 会调 AnyChatVideoCallEvent
            }
        }

    }

    @Override
    public void OnAnyChatOnlineUserMessage(int dwUserCount, int dwRoomId) {
    }

    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {

    }

    /**
     * 视频呼叫事件通知
     */
    @Override
    public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId,
                                        int dwErrorCode, int dwFlags, int dwParam, String userStr) {
        String orgName = "", certNo = "", empName = "";
        switch (dwEventType) {
            // An incoming call keeps the caller id and its info string (an empty string keeps the
            // earlier info), reports agreement, and replies with control 2 without asking the
            // user.
            case 1: // 呼叫请求
                empId = dwUserId;
                if (!"".equals(userStr)) {
                    empInfo = userStr;
                }
                callback.callVideo(VideoType.CALL_EMP_AGREE);
                sdk.VideoCallControl(
                        2,
                        dwUserId, 0, 0, 0, "");// 会调 AnyChatVideoCallEvent
                break;
            case 2: // 呼叫回复
                // Reply codes map to callVideo results: 100101 gives cancel, 0 gives agree, 100105
                // gives timeout, and anything else gives exception.
                if (dwErrorCode == 100101) {
                    callback.callVideo(VideoType.CALL_EMP_CANCLE);
                } else if (dwErrorCode == 0) {
                    callback.callVideo(VideoType.CALL_EMP_AGREE);
                } else if (dwErrorCode == 100105) {
                    callback.callVideo(VideoType.CALL_EMP_TIMEOUT);
                } else {
                    callback.callVideo(VideoType.CALL_EMP_EXCEPTION);
                }
                break;
            case 3: // 会话开始
                // Sends the same queue control (502) that queueLeave sends for the current
                // queueId, so the user drops out of the queue once the session starts.
                AnyChatCoreSDK.ObjectControl(
                        5,
                        queueId, 502,
                        0, 0, 0, 0, "");
                // empNo is read with the empId from the call request, before empId is replaced by
                // dwUserId on the next line.
                empNo = AnyChatCoreSDK.ObjectGetStringValue(8, empId, 8);
                empId = dwUserId;
                String[] empFields;
                if (!"".equals(empInfo)) {
                    // The split keeps at most three parts: "A;B;C;D" gives name A, org B and cert
                    // "C;D"; fewer than three fields leave all three empty.
                    empFields = empInfo.split(";", 3);
                    if (empFields.length >= 3) {
                        empName = empFields[0];
                        orgName = empFields[1];
                        certNo = empFields[2];
                    }
                }
                Log.e("video", "empInfo=" + empInfo);
                // Starting an activity from the application context needs the
                // FLAG_ACTIVITY_NEW_TASK set below; the room id comes from dwParam.
                Intent intent = new Intent(appContext, VideoActivity.class);
                intent.putExtra("empId", empId);
                intent.putExtra("roomId", dwParam);
                intent.putExtra("userId", userId);
                intent.putExtra("userName", userName);
                intent.putExtra("serveNum", serveNum);
                intent.putExtra("userId", userId);
                intent.putExtra("callback", callback);
                intent.putExtra("roomPassword", roomPassword);
                intent.putExtra("empName", empName);
                intent.putExtra("empNo", empNo);
                intent.putExtra("orgName", orgName);
                intent.putExtra("certNo", certNo);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                // After launching the activity, the session start is reported to the app with the
                // same ids that were passed to it.
                Map<String, Object> startInfo = new HashMap<String, Object>();
                startInfo.put("empId", empId);
                startInfo.put("userId", userId);
                startInfo.put("serveNum", serveNum);
                startInfo.put("userName", userName);
                callback.video(VideoType.VIDEO_SESSION_START, startInfo);
                break;
        }
    }

    /**
     * 清理anychat
     */
    public void anychatRelease() {
        // The sdk field is not cleared, so a later initSdk reuses this released object.
        if (sdk != null) {
            Log.d("video", "清理anychat缓存");
            sdk.Logout();
            sdk.Release();
        }
    }

    /**
     * 查询队列信息
     */
    public void changeQueue() {
        Map<String, Object> queueInfo = new HashMap<String, Object>();

        if (queueState == 0) { // 不在队列中
            queueInfo.put("type", VideoType.QUEUE_NO);
            callback.queue(queueInfo);
        } else if (queueState == -1) { // 离开队列
            queueInfo.put("type", VideoType.QUEUE_LEAVE);
            callback.queue(queueInfo);
            queueState = -2;
            sdk.Logout();
            sdk.Release();
        } else if (queueState == -2) {

        } else { // 查询队列
            // The name, waiting count and rank are all read from the queue object identified by
            // queueId.
            String queueName = AnyChatCoreSDK
                    .ObjectGetStringValue(
                            5,
                            queueId,
                            8);
            int count = AnyChatCoreSDK
                    .ObjectGetIntValue(
                            5,
                            queueId,
                            504);
            int order = AnyChatCoreSDK
                    .ObjectGetIntValue(
                            5,
                            queueId,
                            502);
            queueInfo.put("queueId", queueId); // 队列ID
            queueInfo.put("name", queueName); // 队列名称
            queueInfo.put("number", count); // 前面排着的人数
            // With count 3 and order 1, morder is 2; with count 0, morder is 0 whatever order is.
            queueInfo.put("morder", count == 0 ? 0 : order + 1); // 我的排队顺序(如果前面排队人数为0,则排队序号为0),否则自己排的序号为返回的排名加一
            queueInfo.put("type", VideoType.QUEUE_QUARY);// 查询队列
            Log.d("tag", "查询队列："+ queueInfo.toString());
            callback.queue(queueInfo);
        }
    }

    /**
     * 进入营业厅
     */
    public void enterBroker() {
        Log.d("video", "进入营业厅");
        // 设置用户自己的优先级别
        AnyChatCoreSDK.SetSDKOptionInt(
                200,
                0);
        // The user's priority is written onto their own object before entering the hall numbered
        // serveNum, so this needs the userId from a successful login.
        AnyChatCoreSDK.ObjectSetIntValue(
                8, userId,
                9, priority);

        AnyChatCoreSDK.ObjectSetIntValue(
                8, userId,
                10, -1);

        AnyChatCoreSDK
                .ObjectControl(
                        4,
                        serveNum,
                        401, 0, 0,
                        0, 0, userName);
    }

    /**
     * 初始化功能调用的方法(Login->enterBroker)
     *
     * @param host
     * @param port
     * @param userNameStr
     * @param serveNumStr
     */
    public void loginVideo(String host, int port, String userNameStr,
                           String serveNumStr, String passwordStr, int mode, String info,
                           int queuePriority) {
        // These fields are stored before connecting because OnAnyChatConnectMessage reads them for
        // LoginEx.
        password = passwordStr;
        loginMode = mode;
        extraInfo = info;
        initSdk();
        AnyChatCoreSDK.SetSDKOptionString(
                300, password);
        userName = userNameStr;
        loginInProgress = false;
        priority = queuePriority;
        // A non-numeric serveNumStr throws NumberFormatException here, after the SDK has already
        // been initialized and the earlier fields set.
        serveNum = Integer.parseInt(serveNumStr);
        // If the hall was already entered and a login succeeded, the connect is skipped and the
        // hall is entered again.
        if (brokerEntered && userId != 0) { // 已经进入过营业厅
            enterBroker();
        } else {
            connectServer(host, port); // 连接服务器
        }
    }

    /**
     * 带房间密码的登录(Login->enterBroker)
     */
    public void loginVideo(String host, int port, String userNameStr,
                           String serveNumStr, String passwordStr, int mode, String info,
                           int queuePriority, String roomPasswordStr) {
        // The room password is only forwarded to VideoActivity; the shorter overload does not
        // reset it, so an earlier value persists.
        roomPassword = roomPasswordStr;
        loginVideo(host, port, userNameStr, serveNumStr, passwordStr, mode, info, queuePriority);
    }

    /**
     * 队列查询
     */
    public void qryQueue() {
        // State 2 makes changeQueue query the current queueId.
        queueState = 2;
        changeQueue();
    }

    /**
     * 加入业务队列
     *
     */
    public void queue(int queueIdIns) {
        Log.d("tag", "进入队列："+queueIdIns);
        // The id and state 1 are set before sending 501, so the resulting queue event is answered
        // by the query branch of changeQueue.
        queueId = queueIdIns;
        queueState = 1;
        AnyChatCoreSDK
                .ObjectControl(
                        5,
                        queueId,
                        501, 0, 0, 0,
                        0, "");
    }

    /**
     * 离开业务队列
     */
    public void queueLeave() {
        Log.d("tag", "离开队列："+queueId);
        AnyChatCoreSDK
                .ObjectControl(
                        5,
                        queueId,
                        502, 0, 0, 0,
                        0, "");
        // Going through state -1 makes changeQueue report the leave and then log out and release
        // the SDK, so the user must call loginVideo again before queueing.
        queueState = -1;
        this.changeQueue();
    }
}
