// Stand-in for the AnyChat video-chat SDK's core class (a vendor library with native code, talking
// to its own video server, which cannot be had here): the members the app calls. It keeps the
// options and object values it is given; Connect reaches the server (its stand-in is
// stubs/host/stubs/AnyChatServer) over TCP, one tab-separated line per request, and its answers
// (login, queue changes and values, the agent's call, room entry) come back as the events the code
// waits for, on the main thread as the SDK gives them. It captures with its Java camera helper and
// renders with its Java video helper (options 95 and 83).
package com.soltetra.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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

    static {
        intOptions.put(95, 3);
        intOptions.put(83, 5);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AnyChatBaseEvent baseEvent;
    private AnyChatObjectEvent objectEvent;
    private AnyChatVideoCallEvent videoCallEvent;
    private String videoCapture = "camera0";
    private Socket socket;
    private PrintWriter out;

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
        if (instance != null) {
            instance.send("OBJECT", objectType, objectId, ctrlCode, strParam);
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
        Thread reader = new Thread(() -> {
            Socket connection = new Socket();
            BufferedReader in;
            try {
                connection.connect(new InetSocketAddress(host, port), 5000);
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                synchronized (this) {
                    socket = connection;
                    out = new PrintWriter(connection.getOutputStream(), true, StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                handler.post(() -> {
                    if (baseEvent != null) {
                        baseEvent.OnAnyChatConnectMessage(false);
                    }
                });
                return;
            }
            handler.post(() -> {
                if (baseEvent != null) {
                    baseEvent.OnAnyChatConnectMessage(true);
                }
            });
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.split("\t", -1);
                    handler.post(() -> dispatch(f));
                }
            } catch (Exception closed) {
                // logged out
            }
        }, "anychat");
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    private synchronized void send(Object... fields) {
        if (out == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (Object field : fields) {
            line.append(line.length() == 0 ? "" : "\t").append(field);
        }
        out.println(line);
    }

    /** A server message, turned into the stored values and the event it stands for. */
    private void dispatch(String[] f) {
        if ("INT".equals(f[0])) {
            intValues.put(f[1] + ":" + f[2] + ":" + f[3], Integer.parseInt(f[4]));
        } else if ("STR".equals(f[0])) {
            stringValues.put(f[1] + ":" + f[2] + ":" + f[3], f[4]);
        } else if ("LOGIN".equals(f[0]) && baseEvent != null) {
            baseEvent.OnAnyChatLoginMessage(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } else if ("ENTER".equals(f[0]) && baseEvent != null) {
            baseEvent.OnAnyChatEnterRoomMessage(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } else if ("OBJECT".equals(f[0]) && objectEvent != null) {
            objectEvent.OnAnyChatObjectEvent(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]), f[8]);
        } else if ("CALL".equals(f[0]) && videoCallEvent != null) {
            videoCallEvent.OnAnyChatVideoCallEvent(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]);
        }
    }

    public int LoginEx(String nickName, int userId, String strUserId, String appId, int timeStamp,
                       String sigStr, String strParam) {
        send("LOGIN", strUserId, appId, timeStamp, sigStr);
        return 0;
    }

    public int VideoCallControl(int eventType, int userId, int errorCode, int flags, int param, String userStr) {
        send("CALL", eventType, userId, errorCode, flags, param, userStr);
        return 0;
    }

    public int EnterRoom(int roomId, String password) {
        send("ENTER", roomId, password);
        return 0;
    }

    public int LeaveRoom(int roomId) {
        send("LEAVE", roomId);
        return 0;
    }

    public synchronized int Logout() {
        send("LOGOUT");
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
        }
        socket = null;
        out = null;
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
