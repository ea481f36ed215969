// Stand-in for the AnyChat video-chat SDK's core class (a vendor library with native code, talking
// to its own video server, which cannot be had here): the members the app calls. It keeps the
// options and object values it is given; Connect reaches the server (its stand-in is
// stubs/host/stubs/AnyChatServer) over TCP, one tab-separated line per request, and its answers
// (login, queue changes and values, the agent's call, room entry) come back as the events the code
// waits for, on the main thread as the SDK gives them; so do the room's users coming and going, their
// cameras, text messages, transparent data, and a link the server closes. It captures with its Java
// camera helper (the device's cameras) and renders with its Java video helper (options 95 and 83); a
// user's video has a size once the app opens that user's camera and the camera is on.
package com.soltetra.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
    private AnyChatTextMsgEvent textMsgEvent;
    private AnyChatTransDataEvent transDataEvent;
    private AnyChatStateChgEvent stateChgEvent;
    /** Users whose camera the app opened (-1: this device). */
    private final Set<Integer> openedCameras = new HashSet<>();
    /** Others' cameras as the server reports them: state, width, height. */
    private final Map<Integer, int[]> cameras = new HashMap<>();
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

    public void SetTextMessageEvent(AnyChatTextMsgEvent e) {
        textMsgEvent = e;
    }

    public void SetTransDataEvent(AnyChatTransDataEvent e) {
        transDataEvent = e;
    }

    public void SetStateChgEvent(AnyChatStateChgEvent e) {
        stateChgEvent = e;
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
                // logged out, or the server went away
            }
            synchronized (this) {
                if (socket != connection) {
                    return;
                }
                socket = null;
                out = null;
            }
            handler.post(() -> {
                if (baseEvent != null) {
                    baseEvent.OnAnyChatLinkCloseMessage(-1);
                }
            });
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
        } else if ("ONLINE".equals(f[0]) && baseEvent != null) {
            baseEvent.OnAnyChatOnlineUserMessage(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } else if ("ROOM".equals(f[0]) && baseEvent != null) {
            baseEvent.OnAnyChatUserAtRoomMessage(Integer.parseInt(f[1]), "1".equals(f[2]));
        } else if ("CAMERA".equals(f[0])) {
            int user = Integer.parseInt(f[1]);
            cameras.put(user, new int[]{Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])});
            if (stateChgEvent != null) {
                stateChgEvent.OnAnyChatCameraStateChgMessage(user, Integer.parseInt(f[2]));
            }
        } else if ("TEXT".equals(f[0]) && textMsgEvent != null) {
            textMsgEvent.OnAnyChatTextMessage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), "1".equals(f[3]), f[4]);
        } else if ("TRANS".equals(f[0]) && transDataEvent != null) {
            byte[] data = Base64.decode(f[2], Base64.NO_WRAP);
            transDataEvent.OnAnyChatTransBuffer(Integer.parseInt(f[1]), data, data.length);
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

    public int Login(String userName, String password) {
        send("LOGIN", userName, password);
        return 0;
    }

    public int SendTextMessage(int userId, int secret, String message) {
        send("TEXT", userId, secret, message);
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
        openedCameras.clear();
        cameras.clear();
        return 0;
    }

    public int Release() {
        baseEvent = null;
        objectEvent = null;
        videoCallEvent = null;
        textMsgEvent = null;
        transDataEvent = null;
        stateChgEvent = null;
        return 0;
    }

    public int UserCameraControl(int userId, int open) {
        if (open == 1) {
            openedCameras.add(userId);
        } else {
            openedCameras.remove(userId);
        }
        return 0;
    }

    /** 0: no camera, 1: a camera that is off, 2: on. */
    public int GetCameraState(int userId) {
        if (userId == -1) {
            return mCameraHelper.GetCameraNumber() == 0 ? 0 : openedCameras.contains(-1) ? 2 : 1;
        }
        int[] camera = cameras.get(userId);
        return camera == null ? 0 : camera[0];
    }

    public int GetUserVideoWidth(int userId) {
        return videoSize(userId, 1);
    }

    public int GetUserVideoHeight(int userId) {
        return videoSize(userId, 2);
    }

    private int videoSize(int userId, int which) {
        if (!openedCameras.contains(userId) || GetCameraState(userId) != 2) {
            return 0;
        }
        return userId == -1 ? GetSDKOptionInt(which == 1 ? 38 : 39) : cameras.get(userId)[which];
    }

    public int SetVideoPos(int userId, Surface surface, int left, int top, int right, int bottom) {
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
