/*
 * Runs a full-screen video call with one customer-service agent on the AnyChat SDK. onCreate reads
 * the ids, names and an optional VideoCallback from the intent and fills the labels. It then
 * registers this activity as the SDK's event listener, picks a front camera, binds the agent's
 * video to the small window and enters the room. The enter-room event reports the room to the
 * callback and opens camera and microphone for both sides. A call event of type 4 reports the
 * session end and closes the screen, and onDestroy closes the streams, leaves the room, logs out
 * and releases the SDK.
 */
package com.beldavia.video.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soltetra.anychat.AnyChatBaseEvent;
import com.soltetra.anychat.AnyChatCoreSDK;
import com.soltetra.anychat.AnyChatObjectEvent;
import com.soltetra.anychat.AnyChatTextMsgEvent;
import com.soltetra.anychat.AnyChatVideoCallEvent;
import com.beldavia.video.R;
import com.beldavia.video.common.VideoCallback;
import com.beldavia.video.common.VideoConfig;
import com.beldavia.video.common.VideoType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频通话界面，基于AnyChat SDK
 *
 */

public class VideoActivity extends Activity implements View.OnClickListener, AnyChatBaseEvent,
        AnyChatObjectEvent, AnyChatTextMsgEvent, AnyChatVideoCallEvent {

    // 本方用户ID
    private int userId = 0;
    // 房间ID
    private int roomId;
    // 用户名
    private String userName;
    // 大分辨率画面
    private SurfaceView screenView;
    // 小窗口画面
    private SurfaceView localView;
    // 绑定到小窗口的视频序号
    int videoIndex = 0;
    // 切换摄像头
    private ImageButton switchButton;
    /**
     * Shared SDK instance, fetched lazily in initSdk and onRestart and released in onDestroy.
     */
    private AnyChatCoreSDK sdk;
    /**
     * Set only when the intent's "callback" extra is a VideoCallback; each notification checks it
     * for null first.
     */
    VideoCallback callback;
    /**
     * Read from the intent and passed to ObjectControl in onDestroy.
     */
    private int serveNum;

    /**
     * Becomes true once the user confirms leaving in the back-key dialog, and then suppresses the
     * session-end notification.
     */
    private boolean exiting;

    /**
     * Agent's user id from the intent, defaulting to 0; its camera and microphone are opened and
     * closed along with the local ones, and call events are matched against it.
     */
    private int empId;

    /**
     * 初始化SDK
     */
    private void initSdk() {
        // An existing instance is reused, but the listeners below are set on every call so that
        // events reach this activity.
        if (sdk == null) {
            sdk = AnyChatCoreSDK.getInstance(this);
        }

        sdk.SetBaseEvent(this);
        sdk.SetVideoCallEvent(this);
        sdk.SetObjectEvent(this);

        // 激活Sensor传感器处理模块
        sdk.mSensorHelper.InitSensor(getApplicationContext());
        // 初始化Camera
        AnyChatCoreSDK.mCameraHelper.SetContext(getApplicationContext());

        // 设置视频参数
        VideoConfig.setVideoConfig();
    }




    private void closeVideo(){
        Log.d("video", "关闭视频");
        // Ends the video call with userId, then stops camera and microphone for the local user
        // (-1) and for empId.
        sdk.VideoCallControl(4,userId,0,0,0,"");
        sdk.UserCameraControl(-1, 0);
        sdk.UserSpeakControl(-1, 0);
        sdk.UserCameraControl(empId, 0);
        sdk.UserSpeakControl(empId, 0);
    }



    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {


    }

    @Override
    public void OnAnyChatEnterRoomMessage(int roomId, int errorCode) {
        // The room id sent is this activity's field, not the event's argument, and the streams are
        // opened whatever errorCode is.
        Map<String, Object> param = new HashMap<>();
        param.put("roomId", this.roomId);
        if (callback != null) {
            callback.video(VideoType.VIDEO_ENTER_ROOM, param);
        }
        this.openCameras();
    }

    @Override
    public void OnAnyChatLinkCloseMessage(int errorCode) {

    }

    @Override
    public void OnAnyChatLoginMessage(int userId, int errorCode) {

    }

    @Override
    public void OnAnyChatObjectEvent(int dwObjectType, int dwObjectId, int dwEventType,
            int dwParam1, int dwParam2, int dwParam3, int dwParam4, String strParam) {

    }

    @Override
    public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {

    }

    @Override
    public void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid, boolean bSecret,
            String message) {
        // 收到视频開始連接
        if ("RemoteVideoOpening".equals(message)) {

        } else if ("RemoteVideoCloseing".equals(message)) {

        }
    }

    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {

    }

    /**
     * 视频呼叫事件：通话结束时通知回调并关闭界面
     */
    @Override
    public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode,
            int dwFlags, int dwParam, String userStr) {
            // Only type 4 is handled; finish() runs for any user, but the toast or callback fires
            // only when the event comes from empId.
            if (dwEventType == 4) {
                if(dwUserId == empId){
                    if(callback == null){
                        Toast.makeText(this,"视频结束",Toast.LENGTH_LONG).show();
                    }else{
                        Map<String,Object> param = new HashMap<>();
                        param.put("empId", empId);
                        param.put("userId", userId);
                        // Status is dwParam on success and 2 otherwise; for example, error 0 with
                        // dwParam 1 gives 1, and any nonzero error gives 2.
                        param.put("status",dwErrorCode == 0  ? dwParam:2);
                        if(!exiting) {
                            callback.video(VideoType.VIDEO_SESSION_END,param);
                        }
                    }
                }
                finish();
            }


    }


    /**
     * 选择视频采集设备
     */
    public void selectCamera() {
        // 激活Sensor传感器处理模块
        sdk.mSensorHelper.InitSensor(this);
        // 初始化Camera
        AnyChatCoreSDK.mCameraHelper.SetContext(this);
        // 设置本地视频的显示
        screenView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        screenView.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);

        // When SDK option 95 equals 3, the camera helper takes capture index 1 if more than one
        // camera exists; otherwise device names are searched.
        if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
            if (AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1) {
                AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(1);
            }
        } else {
            // 选择名称含"Front"的采集设备
            String[] strVideoCaptures = sdk.EnumVideoCapture();
            // With one device or none, nothing is selected; with ["Back", "Front"] the loop stops
            // at "Front".
            if (strVideoCaptures != null && strVideoCaptures.length > 1) {
                for (int i = 0; i < strVideoCaptures.length; i++) {
                    final String strVideoCapture = strVideoCaptures[i];
                    if (strVideoCapture.indexOf("Front") >= 0) {
                        sdk.SelectVideoCapture(strVideoCapture);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 将客服视频绑定到小窗口
     */
    public void bindLocalVideo() {
        // Binding happens only when SDK option 83 equals 5; videoIndex keeps the slot so that this
        // window shows empId's stream.
        if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
            videoIndex = sdk.mVideoHelper.bindVideo(localView.getHolder());
            sdk.mVideoHelper.SetVideoUser(videoIndex, empId);
        }
    }

    /**
     * 打开摄像头
     */
    public void openCameras() {

        // 打開流
        sdk.UserCameraControl(-1, 1);
        // -1 addresses the local user, as in switchCamera, and the same pair of calls for empId
        // requests the agent's stream.
        sdk.UserSpeakControl(-1, 1);
        sdk.UserCameraControl(empId, 1);
        sdk.UserSpeakControl(empId, 1);
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        // Same option check as selectCamera: either the helper toggles cameras itself, or the
        // first device name that differs from the current one is chosen.
        if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
            AnyChatCoreSDK.mCameraHelper.SwitchCamera();
        } else {
            // 切换到当前设备以外的第一个采集设备
            String[] strVideoCaptures = sdk.EnumVideoCapture();
            String strCurVideoCapture = sdk.GetCurVideoCapture();
            // An empty device list leaves the loop with no change, and the break limits it to a
            // single switch.
            for (int i = 0; i < strVideoCaptures.length; i++) {
                if (!strCurVideoCapture.equals(strVideoCaptures[i])) {
                    // 关闭之前打开的本地视频
                    sdk.UserCameraControl(-1, 0);
                    sdk.SelectVideoCapture(strVideoCaptures[i]);
                    // 打开新采集的本地视频
                    sdk.UserCameraControl(-1, 1);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bScreen) {
            // Tapping the large video toggles the switch button, which onCreate hides at start.
            if (switchButton.getVisibility() == View.VISIBLE) {
                switchButton.setVisibility(View.GONE);
            } else {
                switchButton.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.switchVideo) {
            switchCamera();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video);
        exiting = false;
        screenView = (SurfaceView) findViewById(R.id.bScreen);
        localView = (SurfaceView) findViewById(R.id.lScreen);
        // Keeps the small window drawn above the large one.
        localView.setZOrderOnTop(true);
        switchButton = (ImageButton) findViewById(R.id.switchVideo);
        TextView tv_welcom = (TextView) findViewById(R.id.user_name);
        TextView tv_name = (TextView) findViewById(R.id.emp_name);
        TextView tv_no = (TextView) findViewById(R.id.emp_no);
        TextView tv_certNo = (TextView) findViewById(R.id.cert_no);
        TextView tv_end_tip = (TextView) findViewById(R.id.end_tip);
        screenView.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        switchButton.setVisibility(View.GONE);

        // Missing int extras default to 0.
        empId = getIntent().getIntExtra("empId",0);
        userId = getIntent().getIntExtra("userId",0);
        roomId = getIntent().getIntExtra("roomId",0);
        userName = getIntent().getStringExtra("userName");
        String empName = getIntent().getStringExtra("empName");
        String empNo = getIntent().getStringExtra("empNo");
        String orgName = getIntent().getStringExtra("orgName");
        String certNo = getIntent().getStringExtra("certNo");
        serveNum = getIntent().getIntExtra("serveNum",0);
        Log.d("tag","开始视频  客服："+empName+"   房间号："+ roomId +"  用户："+userName);
        tv_welcom.setText(orgName + "  欢迎您\n");

        tv_name.setText("客服：" + empName);
        tv_no.setText("工号：" + empNo);
        tv_certNo.setText("执行编号：" + certNo);
        tv_end_tip.setText("\n很高兴为您服务");

        // Any other or missing value leaves callback null, so the call end falls back to a toast.
        Serializable cb = getIntent().getSerializableExtra("callback");
        if(cb instanceof VideoCallback){
            callback = (VideoCallback) cb;
        }
        // The SDK must be set before selectCamera and bindLocalVideo dereference it, and the room
        // is entered last, after camera and window are set up.
        initSdk();

        selectCamera();

        bindLocalVideo();

        sdk.EnterRoom(roomId, getIntent().getStringExtra("roomPassword"));
    }

    protected void onDestroy() {
        // Teardown runs before super in this order: the object control message, closing the
        // streams, leaving the room, logout and release.
        AnyChatCoreSDK.ObjectControl(4,serveNum,401,0,0,0,0,userName);
        this.closeVideo();
        sdk.LeaveRoom(roomId);
        sdk.Logout();
        sdk.Release();
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Choosing yes sets exiting before finish, so no session-end notification is sent;
            // choosing no just dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("是否退出视频");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    exiting = true;
                    finish();

                }
            });
            builder.setNegativeButton("否", null);
            builder.show();
        }

        // Returns false for every key, back included.
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    protected void onRestart() {
        // Registers the listeners again as initSdk does; rebinding the small window and
        // openCameras run only when option 83 equals 5.
        if (sdk == null) {
            sdk = AnyChatCoreSDK.getInstance(this);
        }

        sdk.SetBaseEvent(this);
        sdk.SetVideoCallEvent(this);
        sdk.SetObjectEvent(this);
        super.onRestart();
        if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
            videoIndex = sdk.mVideoHelper.bindVideo(localView.getHolder());
            sdk.mVideoHelper.SetVideoUser(videoIndex, empId);
            this.openCameras();
        }
}
}
