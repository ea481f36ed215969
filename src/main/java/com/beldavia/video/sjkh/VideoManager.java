/*
 * Runs a two-party AnyChat video session inside a VideoActivity: it lays out a local preview, a
 * remote view, a camera-switch button and a cover image, then drives the SDK from connect through
 * login, room entry and opening streams. start stores the session parameters, initialises the SDK
 * and views once, and calls connect; later steps happen in the SDK callbacks, each of which calls
 * the next SDK step. The paused flag and the two opened flags are shared by CheckVideoStatus, the
 * lifecycle methods and the callbacks. Any of several end paths leads to onDestroy and shut, and
 * quitCount lets the result callback report once per session.
 */
package com.beldavia.video.sjkh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.soltetra.anychat.AnyChatBaseEvent;
import com.soltetra.anychat.AnyChatCoreSDK;
import com.soltetra.anychat.AnyChatStateChgEvent;
import com.soltetra.anychat.AnyChatTextMsgEvent;
import com.soltetra.anychat.AnyChatTransDataEvent;
import com.beldavia.video.R;
import com.beldavia.video.common.VideoConfig;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("deprecation")
public class VideoManager implements View.OnClickListener, AnyChatBaseEvent, AnyChatStateChgEvent, AnyChatTextMsgEvent, AnyChatTransDataEvent {

	public Context context;
	public View view;
	public VideoActivity activity;
	public AnyChatCoreSDK anychat = null;
	private SurfaceView remoteView;
	private SurfaceView localView;
	/**
	 * When true, CheckVideoStatus does nothing; onPause sets it and onRestart and start clear it.
	 */
	boolean paused = false;
	private boolean localVideoOpened = false;//是否已经打开本地视频
	private boolean remoteVideoOpened = false;//是否已经打开远程视频
	private Button statusButton;
	private ImageView switchButton;
	private ImageView overlayView;
	public int _width;
	public int _height;
	private int loginId;
	/**
	 * Peer user id used for every remote camera, mic and surface call; -1 in those calls addresses
	 * the local side instead.
	 */
	private int userId;
	private String serverAddress;
	private int serverPort;
	private int roomId;
	private String roomPassword;
	/**
	 * Guard so callback.call fires once per session; each quit path increments it before calling
	 * onDestroy, so onDestroy skips its own code-2 report; start resets it to 0.
	 */
	public int quitCount = 0;

	private VideoCallbackOld callback;

	/**
	 * Leaves activity and callback null, while getDisplaySize, createViews, shut and the quit
	 * paths use them, so start needs the three-argument constructor.
	 */
	public VideoManager(Context context, View view) {
		this.context = context;
		this.view = view;
	}

	public VideoManager(Context context, VideoActivity activity, VideoCallbackOld callback) {
		this(context, activity.relativeLayout);

		this.activity = activity;
		this.callback = callback;
		// Fills _width and _height here, before start, because createViews sizes every view from
		// them.
		getDisplaySize();
	}

	/**
	 * Registers this object for all four event interfaces before InitSDK, so the connect, login,
	 * room and text callbacks come back here.
	 */
	private void initSdk() {
		anychat = AnyChatCoreSDK.getInstance(context);
		anychat.SetBaseEvent(this);
		anychat.SetTextMessageEvent(this);
		anychat.SetTransDataEvent(this);
		anychat.SetStateChgEvent(this);
		anychat.InitSDK(android.os.Build.VERSION.SDK_INT, 0);
		VideoConfig.setVideoConfig();
		anychat.mSensorHelper.InitSensor(context);//初始化重力感应
		AnyChatCoreSDK.mCameraHelper.SetContext(activity);//初始化摄像头
	}

	@SuppressLint("NewApi")
	private void createViews() {
		int version = Build.VERSION.SDK_INT;
		boolean isPortrait;//远程视频是否放在本地视频下方
		int localY;

		int localWidth;
		int localHeight;
		// Fits a 3:4 local view inside the screen less a 10 px margin per side; e.g. 720x1200
		// gives 1180/700 ≈ 1.69 > 1.33, so localWidth 700 and localHeight 700/3*4 = 932, with
		// integer division applied before the multiply.
		if ((_height * 1.0f - 20) / (_width * 1.0f - 20) > (4 / 3f)) {
			localWidth = (int) (_width * 1.0f - 20 * 1);
			localHeight = localWidth / 3 * 4;
		} else {
			localHeight = _height - 20;
			localWidth = localHeight / 4 * 3;
		}

		// Remote view starts at a third of the local width, scaled by 1.2 with a 4:3 ratio; for
		// 700 that is 233, then 279 wide and 209 high.
		int width = localWidth / 3;//这个根据所能展示的范围自己计算

		width = (int) (width * 1.2);//横屏加大显示效果
		int height = width * 3 / 4;
		if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {//API 15 及以上底部多留出50
			// With the example, 1200-50-932-209 = 9 is under 30, so the remote view cannot fit
			// below the local one and goes at the bottom right over it.
			if ((_height - 50 - localHeight - height) < 30) {//第一行下方留出30空余，要不难看
				//显示不了两行，则远程在右边放置
				isPortrait = false;
			} else {
				//显示两行，计算出远程的合适的大小
				isPortrait = true;
				// Fills the space left below the local view, minus the 50 px bottom reserve and 30
				// px gap, and derives a 4:3 width from that height.
				height = _height - 50 - localHeight - 30;
				width = height / 3 * 4;
			}
		} else {
			isPortrait = true;
		}

		//创建本地视频图
		localView = new SurfaceView(context);
		ViewGroup.LayoutParams localParams = new ViewGroup.LayoutParams(localWidth, localHeight);
		localView.setLayoutParams(localParams);
		localView.setX(10);//给一个与边界的距离，要不看不见的
		localView.setY(localY = 10);

		//创建远程视频图
		remoteView = new SurfaceView(context);
		ViewGroup.LayoutParams remoteParams = new ViewGroup.LayoutParams(width, height);
		remoteView.setLayoutParams(remoteParams);

		// Side-by-side layout shifts the view 10 px further left.
		remoteView.setX(isPortrait ? (_width - 10 - width) : (_width - 10 - width - 10));
		if (isPortrait) {
			remoteView.setY(localY + localHeight + 10);
		} else {
			if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				// For the example this is 1200-209-10-50+30 = 961.
				remoteView.setY(_height - height - 10 - 50 + 30);
			} else {
				remoteView.setY(_height - height - 10);
			}
		}

		////创建switchVideo
		switchButton = new ImageView(context);
		switchButton.setX(localWidth - 20 - 178);
		switchButton.setY(20);
		switchButton.setImageResource(R.drawable.switchvideo);
		switchButton.setOnClickListener(this);

		this.remoteView.getHolder().setKeepScreenOn(true);

		localView.setOnClickListener(this);
		localView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// When SDK option 95 reads 3 the camera helper receives the local surface and the switch
		// button uses it; otherwise the SDK's capture list is used and the first device whose name
		// contains "Front" is selected.
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
			localView.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
			if (AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1) {
				switchButton.setVisibility(View.VISIBLE);
			}
		} else {
			String[] videolist = anychat.EnumVideoCapture();
			if (videolist != null && videolist.length > 1) {
				switchButton.setVisibility(View.VISIBLE);
				for (int i = 0; i < videolist.length; i++) {
					String dev = videolist[i];
					if (dev.indexOf("Front") >= 0) {
						anychat.SelectVideoCapture(dev);
						break;
					}
				}
			}
		}

		// When SDK option 83 reads 5 the remote holder is bound to the video helper for userId;
		// onRestart repeats this binding.
		if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
			//开启阻塞模式视频线程
			int index = anychat.mVideoHelper.bindVideo(remoteView.getHolder());
			anychat.mVideoHelper.SetVideoUser(index, userId);
		}

		//状态显示,平铺
		statusButton = new Button(context);
		statusButton.setWidth(localWidth);
		statusButton.setHeight(_height / 10);
		statusButton.setText("正在连接 . . .");
		statusButton.setX(10);
		statusButton.setY(_height - 5);
		statusButton.setClickable(false);
		statusButton.setTextColor(Color.WHITE);
		// Children are drawn in the order they are added, so the overlay, added last, draws over
		// the remote view.
		activity.relativeLayout.addView(localView);
		activity.relativeLayout.addView(remoteView);
		activity.relativeLayout.addView(switchButton);
		overlayView = new ImageView(context);
		overlayView.setVisibility(View.INVISIBLE);
		// Four pixels wider than the remote view and shifted left by 2, so it covers 2 px past
		// each side.
		ViewGroup.LayoutParams overlayParams = new ViewGroup.LayoutParams(width + 4, height);
		overlayView.setLayoutParams(overlayParams);
		overlayView.setX(remoteView.getX() - 2);
		overlayView.setY(remoteView.getY());
		overlayView.setScaleType(ImageView.ScaleType.FIT_XY);
		overlayView.setImageResource(R.drawable.otherview_bg);
		activity.relativeLayout.addView(overlayView);
	}

	/**
	 * Requests camera and mic for both peer and local side, then clears both opened flags so the
	 * next CheckVideoStatus attaches the surfaces again.
	 */
	private void enableStreams() {
		anychat.UserCameraControl(userId, 1);
		anychat.UserSpeakControl(userId, 1);
		anychat.UserCameraControl(-1, 1);
		anychat.UserSpeakControl(-1, 1);
		remoteVideoOpened = false;
		localVideoOpened = false;
	}

	/**
	 * Attaches each surface at most once per opening, only after the SDK reports that camera's
	 * state as 2 with a nonzero frame width; a call made earlier changes nothing and must be
	 * repeated later.
	 */
	public void CheckVideoStatus() {
		if (paused)
			return;
		if (anychat == null)
			return;
		if (!remoteVideoOpened) {//远程视频未打开
			if ((anychat.GetCameraState(userId) == 2)
					&& (anychat.GetUserVideoWidth(userId) != 0)) {//远程视频已打开，且可获取到视频大小
				SurfaceHolder holder = remoteView.getHolder();
				if (AnyChatCoreSDK.GetSDKOptionInt(83) != 5)
				{//使用阻塞模式视频，不能调用该接口
					holder.setFormat(PixelFormat.RGB_565);
					holder.setFixedSize(anychat.GetUserVideoWidth(userId), anychat.GetUserVideoHeight(userId));
				}
				Surface surface = holder.getSurface();
				// Hands the surface to the SDK for rendering this user's video; the zero rectangle
				// is passed unchanged.
				anychat.SetVideoPos(userId, surface, 0, 0, 0, 0);
				remoteVideoOpened = true;
			}
		}
		if (!localVideoOpened) {//本地视频未打开
			if ((anychat.GetCameraState(-1) == 2)
					&& (anychat.GetUserVideoWidth(-1) != 0)) {//本地视频已经打开
				SurfaceHolder holder = localView.getHolder();
				if (AnyChatCoreSDK.GetSDKOptionInt(83) != 5)
				{//使用阻塞模式视频，不能调用该接口
					holder.setFormat(PixelFormat.RGB_565);
					holder.setFixedSize(anychat.GetUserVideoWidth(-1), anychat.GetUserVideoHeight(-1));
				}
				Surface surface = holder.getSurface();
				//本地视频显示
				anychat.SetVideoPos(-1, surface, 0, 0, 0, 0);
				localVideoOpened = true;
			}
		}
	}

	public void connect() {
		anychat.Connect(serverAddress, serverPort);
	}

	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		if (bSuccess) {
			anychat.Login("user" + loginId, "123456");
		} else {
			VideoManager.this.onDestroy();
		}
	}

	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		// Errors other than 0 are ignored, so the session waits with no further step.
		if (dwErrorCode == 0) {
			anychat.EnterRoom(roomId, roomPassword);
			AnyChatCoreSDK.mCameraHelper.SelectCamera(1);
		}
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
		// Receiving the room's user list is what opens the streams, through onRestart.
		onRestart();
	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
		// Events for users other than the peer are ignored; a peer re-entering has its camera and
		// mic requested again.
		if (dwUserId == userId) {
			if (!bEnter) {
				anychat.UserCameraControl(dwUserId, 0);
				anychat.UserSpeakControl(dwUserId, 0);
				remoteVideoOpened = false;
				if (quitCount == 0) {
					quitCount++;
					onDestroy();
					callback.call(2);
				}
			} else {
				anychat.UserCameraControl(dwUserId, 1);
				anychat.UserSpeakControl(dwUserId, 1);
			}
		}
	}

	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
		// Closes only the streams that were attached, then ends the session with code 2 unless
		// another path already did.
		if (remoteVideoOpened) {
			anychat.UserCameraControl(userId, 0);
			anychat.UserSpeakControl(userId, 0);
			remoteVideoOpened = false;
		}
		if (localVideoOpened) {
			anychat.UserCameraControl(-1, 0);
			anychat.UserSpeakControl(-1, 0);
			localVideoOpened = false;
		}
		if(quitCount == 0) {
			quitCount++;
			onDestroy();
			callback.call(2);
		}
	}

	@Override
	public void OnAnyChatActiveStateChgMessage(int dwErrorCode, int dwActiveStatus) {
	}

	@Override
	public void OnAnyChatCameraStateChgMessage(int dwUserId, int dwState) {
	}

	@Override
	public void OnAnyChatChatModeChgMessage(int dwUserId, boolean bPublicChat) {
	}

	@Override
	public void OnAnyChatMicStateChgMessage(int dwUserId, boolean bOpenMic) {
	}

	@Override
	public void OnAnyChatP2PConnectStateMessage(int dwUserId, int dwState) {
	}

	@Override
	public void OnAnyChatSDKFilterData(byte[] lpBuf, int dwLen) {
	}

	@Override
	public void OnAnyChatTextMessage(int dwFromUserId, int dwToUserId, boolean bSecret, String message) {
		// Only messages from the peer count; "verified" and "unverified" end the session and
		// report 1 and 3, the other two toggle the cover over the remote view.
		if (dwFromUserId != userId) {
			return;
		}
		if ("verified".equals(message)) {
			if (quitCount == 0) {
				quitCount++;
				onDestroy();
			}
			// Runs even when quitCount was already nonzero, so this report can follow an earlier
			// one.
			callback.call(1);
		}
		else if("unverified".equals(message)) {
			if(quitCount == 0) {
				quitCount++;
				onDestroy();
			}
			callback.call(3);
		}
		else if("RemoteVideoOpening".equals(message)) {
			overlayView.setVisibility(View.INVISIBLE);
		}
		else if("RemoteVideoCloseing".equals(message)) {
			overlayView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void OnAnyChatTransBuffer(int dwUserId, byte[] lpBuf, int dwLen) {
		// Decodes the whole array as UTF-8, without using dwLen, and forwards it to the peer as a
		// text message.
		String text;
		try {
			text = new String(lpBuf, "utf-8");
			anychat.SendTextMessage(userId, 1, text);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void OnAnyChatTransBufferEx(int dwUserId, byte[] lpBuf, int dwLen, int wParam, int lParam, int dwTaskId) {
	}

	@Override
	public void OnAnyChatTransFile(int dwUserId, String FileName, String TempFilePath, int dwFileLength, int wParam, int lParam, int dwTaskId) {
	}

	@Override
	public void onClick(View v) {
		if (v == switchButton) {
			if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
				AnyChatCoreSDK.mCameraHelper.SwitchCamera();
			} else {
				String[] videolist = anychat.EnumVideoCapture();
				String curvideo = anychat.GetCurVideoCapture();
				for (int i = 0; i < videolist.length; i++) {
					// Picks the first capture device whose name differs from the current one;
					// clearing localVideoOpened lets CheckVideoStatus rebind the preview once the
					// camera reopens.
					if (!curvideo.equals(videolist[i])) {
						anychat.UserCameraControl(-1, 0);
						localVideoOpened = false;
						anychat.SelectVideoCapture(videolist[i]);
						anychat.UserCameraControl(-1, 1);
						break;
					}
				}
			}
		}
	}

	public void getDisplaySize() {
		Rect frame = new Rect();
		activity.relativeLayout.getWindowVisibleDisplayFrame(frame);
		// The visible frame starts below the status bar, so its height already leaves the bar out.
		_height = frame.height();
		_width = frame.width();
	}

	/**
	 * Reports code 2 only when no quit path has reported yet, then always calls shut.
	 */
	public void onDestroy() {
		if(quitCount == 0) {
			quitCount++;
			callback.call(2);
		}
		shut();
	}

	/**
	 * Stops camera and mic on both sides without clearing the opened flags, which stay set until
	 * enableStreams or a close path resets them.
	 */
	public void onPause() {
		if (anychat != null) {
			paused = true;
			anychat.UserCameraControl(userId, 0);
			anychat.UserSpeakControl(userId, 0);
			anychat.UserCameraControl(-1, 0);
			anychat.UserSpeakControl(-1, 0);
		}
	}

	/**
	 * Does nothing before initSdk has run; otherwise rebinds the remote holder in the option-83
	 * case and reopens streams.
	 */
	public void onRestart() {
		if (anychat == null) {
			return;
		}
		if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
			//开启阻塞模式视频线程
			int index = anychat.mVideoHelper.bindVideo(remoteView.getHolder());
			anychat.mVideoHelper.SetVideoUser(index, userId);
		}
		enableStreams();
		paused = false;
	}

	public void onResume() {
	}

	/**
	 * Pauses the streams, leaves the room, logs out and finishes the activity; nothing happens if
	 * the SDK was never initialised.
	 */
	public void shut() {
		if (anychat != null) {
			onPause();
			anychat.mSensorHelper.DestroySensor();
			anychat.LeaveRoom(roomId);
			anychat.Logout();
			activity.finish();
		}
	}

	@SuppressLint("HandlerLeak")
	public void start(int loginId, int userId, String address, int port, int roomId, String roomPassword) {
		this.loginId = loginId;
		this.userId = userId;
		serverAddress = address;
		serverPort = port;
		this.roomId = roomId;
		this.roomPassword = roomPassword;
		// Resets per-session state so a later start begins a fresh session.
		quitCount = 0;
		paused = false;
		localVideoOpened = false;
		remoteVideoOpened = false;
		// The SDK and views are created on the first start only; later starts reuse them and just
		// reconnect.
		if (anychat == null) {
			initSdk();
			createViews();
		}
		connect();
		CheckVideoStatus();
	}
}
