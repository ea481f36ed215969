// Stand-in for the AnyChat video-chat SDK's core class (a vendor library with native code, talking
// to its own video server, which cannot be had here): the members the app calls. It keeps the
// options and object values it is given, and answers connect, login and room entry with the events
// the code waits for (on the main thread, as the SDK does): Connect reaches the server over TCP.
package com.soltetra.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class AnyChatCoreSDK {

    public static AnyChatCameraHelper mCameraHelper = new AnyChatCameraHelper();

    public AnyChatSensorHelper mSensorHelper = new AnyChatSensorHelper();

    public AnyChatVideoHelper mVideoHelper = new AnyChatVideoHelper();

    private static AnyChatCoreSDK instance;

    private static final Map<Integer, Integer> intOptions = new HashMap<>();
    private static final Map<Integer, String> stringOptions = new HashMap<>();
    private static final Map<String, Integer> intValues = new HashMap<>();
    private static final Map<String, String> stringValues = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AnyChatBaseEvent baseEvent;
    private AnyChatObjectEvent objectEvent;
    private AnyChatVideoCallEvent videoCallEvent;
    private int userId = 0;
    private String videoCapture = "camera0";

    public static synchronized AnyChatCoreSDK getInstance(Context context) {
        if (instance == null) {
            instance = new AnyChatCoreSDK();
        }
        return instance;
    }

    public static int SetSDKOptionInt(int optName, int value) {
        intOptions.put(optName, value);
        return 0;
    }

    public static int SetSDKOptionString(int optName, String value) {
        stringOptions.put(optName, value);
        return 0;
    }

    public static int GetSDKOptionInt(int optName) {
        Integer value = intOptions.get(optName);
        return value == null ? 0 : value;
    }

    public static int ObjectControl(int objectType, int objectId, int ctrlCode, int param1, int param2,
                                    int param3, int param4, String strParam) {
        if (instance != null && instance.objectEvent != null) {
            final AnyChatObjectEvent event = instance.objectEvent;
            instance.handler.post(() -> event.OnAnyChatObjectEvent(objectType, objectId, ctrlCode, 0, 0, 0, 0, ""));
        }
        return 0;
    }

    public static String ObjectGetStringValue(int objectType, int objectId, int infoName) {
        String value = stringValues.get(objectType + ":" + objectId + ":" + infoName);
        return value == null ? "" : value;
    }

    public static int ObjectGetIntValue(int objectType, int objectId, int infoName) {
        Integer value = intValues.get(objectType + ":" + objectId + ":" + infoName);
        return value == null ? 0 : value;
    }

    public static int ObjectSetIntValue(int objectType, int objectId, int infoName, int value) {
        intValues.put(objectType + ":" + objectId + ":" + infoName, value);
        return 0;
    }

    public void SetBaseEvent(AnyChatBaseEvent e) {
        baseEvent = e;
    }

    public void SetObjectEvent(AnyChatObjectEvent e) {
        objectEvent = e;
    }

    public void SetVideoCallEvent(AnyChatVideoCallEvent e) {
        videoCallEvent = e;
    }

    public int InitSDK(int osVersion, int flags) {
        return 0;
    }

    public int Connect(String host, int port) {
        new Thread(() -> {
            boolean ok;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 5000);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            final boolean success = ok;
            handler.post(() -> {
                if (baseEvent != null) {
                    baseEvent.OnAnyChatConnectMessage(success);
                }
            });
        }).start();
        return 0;
    }

    public int LoginEx(String nickName, int userId, String strUserId, String appId, int timeStamp,
                       String sigStr, String strParam) {
        this.userId = userId > 0 ? userId : Math.abs(strUserId.hashCode() % 100000) + 1;
        final int id = this.userId;
        handler.post(() -> {
            if (baseEvent != null) {
                baseEvent.OnAnyChatLoginMessage(id, 0);
            }
        });
        return 0;
    }

    public int VideoCallControl(int eventType, int userId, int errorCode, int flags, int param, String userStr) {
        return 0;
    }

    public int EnterRoom(int roomId, String password) {
        handler.post(() -> {
            if (baseEvent != null) {
                baseEvent.OnAnyChatEnterRoomMessage(roomId, 0);
            }
        });
        return 0;
    }

    public int LeaveRoom(int roomId) {
        return 0;
    }

    public int Logout() {
        userId = 0;
        return 0;
    }

    public int Release() {
        baseEvent = null;
        objectEvent = null;
        videoCallEvent = null;
        return 0;
    }

    public int UserCameraControl(int userId, int open) {
        return 0;
    }

    public int UserSpeakControl(int userId, int open) {
        return 0;
    }

    public String[] EnumVideoCapture() {
        String[] captures = new String[Math.max(1, mCameraHelper.GetCameraNumber())];
        for (int i = 0; i < captures.length; i++) {
            captures[i] = "camera" + i;
        }
        return captures;
    }

    public int SelectVideoCapture(String capture) {
        videoCapture = capture;
        return 0;
    }

    public String GetCurVideoCapture() {
        return videoCapture;
    }
}
