/*
 * Captures what an Android activity shows and feeds it to AnyChatCoreSDK as raw pixel frames for a
 * video input stream. A lazily created singleton routes the public calls to one of two helpers.
 * AnyChatScreenHelper mirrors the display through MediaProjection, a VirtualDisplay and an
 * ImageReader. AnyChatScreenHelperInApp draws the activity's own views, and can also draw its
 * dialogs and other windows through AnyChatScreenShotUtils. Each helper first announces the
 * stream's video format in initScreenHelper, then open() starts a loop: a capture task turns one
 * frame into bytes, a cached thread pool passes them to InputVideoDataEx, and a weak-reference
 * Handler re-posts the capture after a fixed delay. Closing removes pending messages and shuts
 * down both executors.
 */
package com.soltetra.anychat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one helper per capture mode, so the system-recording state and the in-app state live side
 * by side and can be opened or closed independently.
 */
public class AnyChatShareScreenHelper {

    /**
     * volatile is required for the double-checked locking in getInstance; without it another
     * thread could see a reference to an instance whose constructor has not finished.
     */
    private volatile static AnyChatShareScreenHelper anyChatShareScreenHelper;


    /**
     * The first null check avoids taking the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both passed the first check from creating two
     * instances.
     */
    public static AnyChatShareScreenHelper getInstance() {
        if (null == anyChatShareScreenHelper) {
            synchronized (AnyChatShareScreenHelper.class) {
                if (null == anyChatShareScreenHelper) {
                    anyChatShareScreenHelper = new AnyChatShareScreenHelper();
                }
            }
        }

        return anyChatShareScreenHelper;
    }

    /**
     * Created eagerly, so onRequestResult and UserScreenCameraControl can use it before any other
     * setup has run.
     */
    public AnyChatScreenHelper mScreenHelper = new AnyChatScreenHelper();
    /**
     * Created on the first UserScreenShareInApp call; until then UpdateViewScreenShareInApp does
     * nothing.
     */
    private AnyChatScreenHelperInApp mInAppScreenHelper; // 应用内使用

    /**
     * Pairs each share mode with an integer code: InApp is 1 and InSystem is 2.
     */
    public enum ScreenShareType {
        InApp(1), InSystem(2);
        private int value = 0;

        ScreenShareType(int value) {
            this.value = value;
        }
    }

    /**
     * Android平台录屏解决方案, 安卓版本需不低于5.0(API 21).
     *
     * @param control     0 关闭, 1 开启
     * @param mContext    Activity 活动实例
     */
    public void UserScreenCameraControl(int control, Activity mContext) {
        // Passing null json keeps the defaults of stream index 1 and scale 1.0.
        UserScreenCameraControl(control, null, mContext);
    }

    /**
     * 应用内屏幕共享接口.
     *
     * @param control     0 关闭, 1 开启
     * @param mContext    Activity 活动实例
     */
    public void UserScreenShareInApp(int control, Activity mContext) {
        // Passing null json keeps stream index 1 with window capture and full screen both off.
        UserScreenShareInApp(control, null, mContext);
    }

    /**
     * The hosting activity must forward its onActivityResult here, or a granted projection never
     * reaches the helper. Returns true only when the request code is the projection request, the
     * result is RESULT_OK and the data is non-null; capture then opens. A matching request that
     * was refused shows the retry dialog and returns false.
     */
    public boolean onRequestResult(int requestCode, int resultCode, Intent data) {
        if (null != mScreenHelper) {
            return mScreenHelper.onActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    /**
     * @param control     0 关闭, 1 开启
     * @param json        json or null, 支持字段 streamIndex, scale.
     * @param mContext    Activity 活动实例
     */
    public void UserScreenCameraControl(int control, String json,
                                        Activity mContext) {
        // MediaProjection needs API 21, so older systems get a toast and a status string sent to
        // the SDK, and the helper is never touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String reason = "当前手机系统版本过低";
            Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
            AnyChatCoreSDK.SetSDKOptionString(135, "UserScreenShare The current system version is too low");
            return;
        }

        // Any control value other than 0 or 1 is ignored.
        if (control == 0) {
            //关闭
            AnyChatCoreSDK.SetSDKOptionString(135, "UserScreenShare close " + mContext.getClass().getName());
            mScreenHelper.closeCapture();
        } else if (control == 1) {
            int streamIndex = 1;
            double scale = 1.0;

            // optInt and optDouble fall back to the defaults for missing or non-numeric fields.
            // Malformed JSON makes the JSONObject constructor throw before any field is read, so
            // both defaults stay in place.
            if (null != json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    streamIndex = jsonObject.optInt("streamIndex", 1);
                    scale = jsonObject.optDouble("scale", 1.0f);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            AnyChatCoreSDK.SetSDKOptionString(135, "UserScreenShare open " + mContext.getClass().getName() +
                    " streamIndex:" + streamIndex + " json:" + json + "  ");
            // Both setters must run before initScreenHelper, which uses the scale for the capture
            // size and the stream index for SetInputVideoFormatEx. Example: scale 0.5 on a
            // 1080×2340 display gives a half size of 540×1170, then 270×585, which is aligned down
            // to multiples of 4 as 268×584.
            mScreenHelper.setStreamIndex(streamIndex);
            mScreenHelper.setScale((float) scale);
            mScreenHelper.initScreenHelper(mContext);
            // open() starts capturing at once only if a projection or a stored grant exists.
            // Otherwise it launches the consent screen, and capture starts later from
            // onRequestResult.
            mScreenHelper.open();
        }
    }

    /**
     * 应用内屏幕共享
     *
     * @param control     0 关闭, 1 开启
     * @param json        json or null, 支持字段 streamIndex, isCaptureWindow, isFullScreen.
     * @param mContext    Activity 活动实例
     */
    public void UserScreenShareInApp(int control, String json, Activity mContext) {
        // A single in-app helper is kept and reused across open and close calls.
        if (null == mInAppScreenHelper) {
            mInAppScreenHelper = new AnyChatScreenHelperInApp();
        }

        if (control == 0) {
            //关闭
            AnyChatCoreSDK.SetSDKOptionString(135, "UserScreenShareInApp close " + mContext.getClass().getName());
            mInAppScreenHelper.close();
        } else if (control == 1) {
            int streamIndex = 1;
            boolean isCaptureWindow = false;
            boolean isFullScreen = false;

            // TextUtils.isEmpty is true for null as well, so null or empty json keeps the
            // defaults. The two flags become true only when their field holds exactly 1; a missing
            // field reads as 0.
            if (!TextUtils.isEmpty(json)) {
                if (null != json) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        streamIndex = jsonObject.optInt("streamIndex", 1);
                        isCaptureWindow = (jsonObject.optInt("isCaptureWindow") == 1);
                        isFullScreen = (jsonObject.optInt("isFullScreen") == 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            AnyChatCoreSDK.SetSDKOptionString(135, "UserScreenShareInApp open " + mContext.getClass().getName() +
                    " streamIndex:" + streamIndex + " json:" + json + "  ");
            // The stream index has to be set first, because initScreenHelper announces the video
            // format for that stream.
            mInAppScreenHelper.setStreamIndex(streamIndex);
            // isCaptureWindow selects the multi-window composition path. isFullScreen decides
            // whether the status bar height is left out of the output height that is computed once
            // here.
            mInAppScreenHelper.initScreenHelper(mContext, isCaptureWindow, isFullScreen);
            mInAppScreenHelper.open();
        }
    }


    /**
     * Changes which activity later frames are taken from, without recomputing the output size or
     * announcing a new format.
     */
    public void UpdateViewScreenShareInApp(Activity activity) {
        if (null == mInAppScreenHelper) {
            return;
        }

        mInAppScreenHelper.updateViewScreenShareInApp(activity);
    }

    /**
     * Renders every visible root view held by the window manager, such as an activity plus its
     * dialogs, into one bitmap. It reads the manager's private root and layout parameter lists
     * through reflection, normalises the window frames, puts each dialog after its parent activity
     * and then draws the roots in list order.
     */
    public static final class AnyChatScreenShotUtils {

        private AnyChatScreenShotUtils() {
            // Hide constructor
        }

        private static final String TAG = "AnyChatScreenShotUtils";

        /**
         * Unchecked wrapper for reflection, drawing and I/O failures, so callers need no checked
         * exception handling.
         */
        public static class UnableToTakeScreenshotException extends RuntimeException {
            /**
             * When the given exception is already this type, its cause is used instead, so
             * wrapping twice does not nest two layers of the same type.
             */
            private static Throwable extractException(Exception exception) {

                if (exception instanceof UnableToTakeScreenshotException) {
                    return exception.getCause();
                }

                return exception;
            }

            private UnableToTakeScreenshotException(String detailMessage) {
                super(detailMessage);
            }

            private UnableToTakeScreenshotException(String detailMessage, Exception exception) {
                super(detailMessage, extractException(exception));
            }

            private UnableToTakeScreenshotException(Exception exception) {
                super(extractException(exception));
            }
        }

        /**
         * 快照和组合切片 toBitmap
         */
        public static Bitmap takeScreenshotBitmap(final Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException("Parameter activity cannot be null.");
            }

            // Any failure, including an interrupt while waiting on the UI thread, is logged and
            // rethrown wrapped, so a caller never receives null from this method.
            try {
                return takeBitmapUnchecked(activity);
            } catch (Exception e) {

                String message = "Unable to take screenshot to bitmap of activity "
                        + activity.getClass().getName();

                Log.d(TAG, message, e);

                throw new UnableToTakeScreenshotException(message, e);
            }
        }

        /**
         * Swallows the IOException from close so that a failure while closing inside a finally
         * block cannot hide an earlier exception.
         */
        private void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // Ignore the exception
                }
            }
        }

        /**
         * Each call paints onto the same bitmap, so roots drawn later cover earlier ones.
         */
        private static void drawRootToBitmap(ViewRootData rootData, Bitmap bitmap) {
            if ((rootData._layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                // Windows that dim what is behind them first darken everything drawn so far with
                // black at alpha 255 × dimAmount; for example, dimAmount 0.6 gives alpha 153.
                int alpha = (int) (255 * rootData._layoutParams.dimAmount);
                new Canvas(bitmap).drawARGB(alpha, 0, 0, 0);
            }

            // The canvas is moved to the window's normalised top-left corner so the view, which
            // draws from its own origin, lands at its on-screen position.
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(rootData._winFrame.left, rootData._winFrame.top);
            rootData._view.draw(canvas);
        }

        /**
         * List order is drawing order, which ensureDialogsAreAfterItsParentActivities arranges.
         */
        private static void drawRootsToBitmap(final List<ViewRootData> viewRootDataList, Bitmap bitmap) {
            for (ViewRootData rootData : viewRootDataList) {
                drawRootToBitmap(rootData, bitmap);
            }
        }

        /**
         * Views must be drawn on the UI thread. This posts the drawing there and blocks the
         * calling thread until it finishes. Calling it from the UI thread itself would never
         * return, which is why takeBitmapUnchecked checks the looper first.
         */
        private static void drawRootsToBitmapOtherThread(final Activity activity,
                                                         final List<ViewRootData> viewRootDataList,
                                                         final Bitmap bitmap)
                throws InterruptedException {

            // An exception thrown on the UI thread is stored here and rethrown on the waiting
            // thread. countDown sits in finally so the waiter is released even when drawing fails.
            final AtomicReference<Exception> errorInMainThread = new AtomicReference<Exception>();
            final CountDownLatch latch = new CountDownLatch(1);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        drawRootsToBitmap(viewRootDataList, bitmap);
                    } catch (Exception e) {
                        errorInMainThread.set(e);
                    } finally {
                        latch.countDown();
                    }
                }
            });

            // Waits with no timeout until the UI thread has run the posted drawing.
            latch.await();
            final Exception exception = errorInMainThread.get();
            if (exception != null) {
                throw new UnableToTakeScreenshotException(exception);
            }
        }

        /**
         * For each dialog window, moves the activity window with the same token to just before it,
         * so the activity is drawn first and the dialog on top. Example: [dialog D with token T,
         * X, activity A with token T] becomes [A, D, X]. Only windows after the dialog are
         * searched, so a parent that already comes earlier is left where it is.
         */
        private static void ensureDialogsAreAfterItsParentActivities(List<ViewRootData> list) {
            if (list.size() <= 1) {
                // nothing to do because there is only one view
                return;
            }
            for (int i = 0; i < list.size() - 1; i++) {
                ViewRootData root = list.get(i);
                if (root.isDialogType()) {
                    // A dialog with a null token stops the whole pass, leaving the rest of the
                    // list in its current order.
                    if (root.getWindowToken() == null)
                    // if we don't know the parent window - it's too risky to process the list - return what we have
                    {
                        return;
                    }
                    // After the move, index i holds the parent and the dialog sits at i + 1, which
                    // the outer loop checks next and finds no further parent for.
                    for (int j = i + 1; j < list.size(); j++) {
                        ViewRootData popupParent = list.get(j);
                        if (popupParent.isActivityType()
                                && popupParent.getWindowToken() == root.getWindowToken()) {
                            list.remove(popupParent);
                            list.add(i, popupParent);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Walks from the runtime class up through the superclasses, stopping before Object, and
         * returns the first declared field with that name, private ones included.
         */
        private static Field findField(String name, Class clazz)
                throws NoSuchFieldException {
            Class current = clazz;
            while (current != Object.class) {
                for (Field field : current.getDeclaredFields()) {
                    if (name.equals(field.getName())) {
                        return field;
                    }
                }
                current = current.getSuperclass();
            }
            throw new NoSuchFieldException(
                    "Field " + name + " not found for class " + clazz);
        }

        /**
         * Turns the checked reflection exceptions into UnableToTakeScreenshotException.
         */
        private static Object getFieldValue(String fieldName, Object object) {
            try {
                return getFieldValueUnchecked(fieldName, object);
            } catch (Exception e) {
                throw new UnableToTakeScreenshotException(e);
            }
        }

        private static Object getFieldValueUnchecked(String fieldName, Object object)
                throws IllegalAccessException, NoSuchFieldException {
            // The lookup starts at the object's runtime class, not at a declared type.
            Field field = findField(fieldName, object.getClass());
            // The framework fields read here are not public, so access has to be forced before
            // reading.
            field.setAccessible(true);
            return field.get(object);
        }

        /**
         * Reads the window manager's internal list of roots and its list of layout parameters;
         * index i in one list belongs to index i in the other. Field names and container types
         * vary with the API level, which is why each step branches on SDK_INT.
         */
        static List<ViewRootData> getRootViews(Activity activity) {

            int currentApiVersion = Build.VERSION.SDK_INT;

            Object globalWindowManager;
            if (currentApiVersion <= Build.VERSION_CODES.JELLY_BEAN) {
                // up to api 16 the global window manager field is mWindowManager
                globalWindowManager = getFieldValue("mWindowManager", activity.getWindowManager());
            } else {
                // from api 17 the field is mGlobal
                globalWindowManager = getFieldValue("mGlobal", activity.getWindowManager());
            }

            // mRoots and mParams are read separately from the same object, so their pairing relies
            // on both holding the same order.
            Object rootObjects = getFieldValue("mRoots", globalWindowManager);
            Object paramsObject = getFieldValue("mParams", globalWindowManager);

            Object[] rootObjectArray;
            WindowManager.LayoutParams[] paramsArray;
            if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                // API level 19 onwards, rootObjects and paramsObject are Lists
                rootObjectArray = ((List) rootObjects).toArray();
                paramsArray = ((List<WindowManager.LayoutParams>) paramsObject)
                        .toArray(new WindowManager.LayoutParams[((List) paramsObject).size()]);
            } else {
                // Before API level 19, rootObjects and paramsObject are arrays
                rootObjectArray = ((Object[]) rootObjects);
                paramsArray = ((WindowManager.LayoutParams[]) paramsObject);
            }

            // Root i is always paired with params i, even when some roots are skipped as
            // invisible.
            List<ViewRootData> viewRootDataList = viewRootData(rootObjectArray, paramsArray);
            // With no visible roots there is nothing to offset or reorder; takeBitmapUnchecked
            // treats the empty list as a failure.
            if (viewRootDataList.isEmpty()) {
                return Collections.emptyList();
            }

            // Frames are normalised before reordering; the reordering only compares tokens and
            // types.
            offsetRootsTopLeft(viewRootDataList);

            ensureDialogsAreAfterItsParentActivities(viewRootDataList);

            return viewRootDataList;
        }

        /**
         * Shifts every frame by the smallest left and smallest top so the top-left-most window
         * starts at 0,0. Example: frames with top 63 and 500 and left 0 and 100 become top 0 and
         * 437, left 0 and 100. The Rects are changed in place.
         */
        private static void offsetRootsTopLeft(List<ViewRootData> list) {
            int gLeft = Integer.MAX_VALUE;
            int gTop = Integer.MAX_VALUE;
            for (ViewRootData root : list) {

                if (root._winFrame.top < gTop) {
                    gTop = root._winFrame.top;
                }

                if (root._winFrame.left < gLeft) {
                    gLeft = root._winFrame.left;
                }
            }

            // The offset is negative, so both edges of each frame move toward the origin by the
            // same amount.
            for (ViewRootData root : list) {
                root._winFrame.offset(-gLeft, -gTop);
            }
        }

        /**
         * screenshot internal unprotected implementation
         *
         * @param activity screenshot subject
         * @return screenshot bitmap
         */
        private static Bitmap takeBitmapUnchecked(final Activity activity)
                throws InterruptedException {

            // May throw the unchecked screenshot exception when a reflected field cannot be read.
            final List<ViewRootData> viewRootDataList = getRootViews(activity);

            // Drawing needs at least one root, otherwise the size below would stay at
            // Integer.MIN_VALUE.
            if (viewRootDataList.isEmpty()) {
                throw new UnableToTakeScreenshotException(
                        "Unable to capture any view data in " + activity);
            }

            // Because offsetRootsTopLeft put the smallest left and top at 0, the largest right and
            // bottom give the size of the bounding box of all windows. Example: frames
            // 0,0,1080,2214 and 90,700,990,1300 give a 1080×2214 bitmap.
            int gWidth = Integer.MIN_VALUE;
            int gHeight = Integer.MIN_VALUE;
            for (ViewRootData root : viewRootDataList) {

                if (root._winFrame.right > gWidth) {
                    gWidth = root._winFrame.right;
                }

                if (root._winFrame.bottom > gHeight) {
                    gHeight = root._winFrame.bottom;
                }
            }

            // ARGB_8888 uses 4 bytes per pixel.
            final Bitmap bitmap = Bitmap.createBitmap(gWidth, gHeight, Bitmap.Config.ARGB_8888);

            // On the main thread the roots are drawn directly; any other thread hands the drawing
            // to the UI thread and waits.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                drawRootsToBitmap(viewRootDataList, bitmap);
            } else {
                // views are drawn on the UI thread
                drawRootsToBitmapOtherThread(activity, viewRootDataList, bitmap);
            }

            return bitmap;
        }

        /**
         * Builds one ViewRootData for each root whose view is present and shown, using the view's
         * on-screen position and current size as its frame.
         */
        private static List<ViewRootData> viewRootData(Object[] rootObjectArray,
                                                       WindowManager.LayoutParams[] paramsArray) {
            List<ViewRootData> viewRootDataList = new ArrayList<ViewRootData>();
            // Iterate over all views, add valid views to the result set

            for (int i = 0; i < rootObjectArray.length; i++) {

                Object rootObject = rootObjectArray[i];

                // mView is the root view held by each root object; it can be null, for example
                // while a window is being removed.
                View view = (View) getFieldValue("mView", rootObject);

                if (view == null) {
                    Log.d(TAG,
                            "null View stored as root in Global window manager, skipping"
                    );
                    continue;
                }

                // Invisible windows are left out, so they add nothing to the bitmap size.
                if (!view.isShown()) {
                    // skip non-visible views
                    continue;
                }

                // Screen coordinates put every window in one coordinate space; the later offset
                // then removes the common top-left margin.
                int[] location = new int[2];
                view.getLocationOnScreen(location);

                int left = location[0];
                int top = location[1];

                Rect winFrame = new Rect(
                        left,
                        top,
                        left + view.getWidth(),
                        top + view.getHeight()
                );

                // paramsArray is indexed with the same i as the root, keeping each view paired
                // with its own layout parameters.
                ViewRootData vrd = new ViewRootData(view, winFrame, paramsArray[i]);
                viewRootDataList.add(vrd);
            }
            return viewRootDataList;
        }

        /**
         * A FileNotFoundException from opening the stream goes to the caller; the stream is closed
         * in every case.
         */
        private void writeBitmap(Bitmap bitmap, File toFile) throws FileNotFoundException {

            BufferedOutputStream bos = null;

            try {
                bos = new BufferedOutputStream(new FileOutputStream(toFile));
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            } finally {
                closeQuietly(bos);
            }
        }

        /**
         * 快照和组合切片 toBitmapFile
         */
        public void takeScreenshot(final Activity activity, File toFile) {

            // Both arguments are checked before the try so a null argument surfaces as
            // IllegalArgumentException rather than being wrapped.
            if (activity == null) {
                throw new IllegalArgumentException("Parameter activity cannot be null.");
            }
            if (toFile == null) {
                throw new IllegalArgumentException("Parameter toFile cannot be null.");
            }
            // Declared outside the try so the finally block can recycle the bitmap on both the
            // success and the failure path; only the written file is kept.
            Bitmap bitmap = null;
            try {
                bitmap = takeBitmapUnchecked(activity);

                writeBitmap(bitmap, toFile);

            } catch (Exception e) {
                // included: InterruptedException, FileNotFoundException

                String message = "Unable to take screenshot to file " + toFile.getAbsolutePath()
                        + " of activity " + activity.getClass().getName();

                Log.d(TAG, message, e);

                throw new UnableToTakeScreenshotException(message, e);
            } finally {
                if (bitmap != null) {
                    // The bitmap is recycled even after a successful write, so it must not be
                    // handed out from this method.
                    bitmap.recycle();
                }
            }

            Log.d(TAG, "Screenshot captured to " + toFile.getAbsolutePath());
        }

        /**
         * data wrapper
         */
        static class ViewRootData {
            /**
             * Frame and layout parameters of one root; _winFrame is changed later by
             * offsetRootsTopLeft.
             */
            final View _view;
            private final Rect _winFrame;
            private final WindowManager.LayoutParams _layoutParams;

            ViewRootData(View _view, Rect _winFrame, WindowManager.LayoutParams _layoutParams) {
                this._view = _view;
                this._winFrame = _winFrame;
                this._layoutParams = _layoutParams;
            }

            Context context() {
                return _view.getContext();
            }

            /**
             * Tokens are compared by reference to link a dialog with its parent activity window.
             */
            IBinder getWindowToken() {
                return _layoutParams.token;
            }

            /**
             * TYPE_BASE_APPLICATION is the type of an activity's main window.
             */
            boolean isActivityType() {
                return _layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            }

            /**
             * Only TYPE_APPLICATION counts as a dialog here; other window types are never moved by
             * the reordering.
             */
            boolean isDialogType() {
                return _layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION;
            }
        }
    }

    /**
     * 应用内共享, 支持组合切片
     */
    class AnyChatScreenHelperInApp {
        /**
         * Prefix for log messages from this helper.
         */
        private String TAG = "=== AnyChatScreenHelperInApp";

        /**
         * Message code for the capture loop on mHandler.
         */
        private int MSG_SCREEN_CAPTURE = 1;

        private Activity mActivity;
        private int mStreamIndex = 1;
        /**
         * Format code passed to SetInputVideoFormatEx; the frames that follow are the raw bytes of
         * ARGB_8888 bitmaps.
         */
        private int pixFmt = 10;
        /**
         * Flags value passed with every frame to InputVideoDataEx.
         */
        private int AnyChatInputMediaFlagsOtherVideo = 8;

        /**
         * Single-thread executor that runs the first capture and every multi-window capture.
         */
        private ExecutorService executor;
        /**
         * Pool that runs the InputVideoDataEx calls so sending a frame does not hold up the
         * capture loop.
         */
        private ExecutorService cachedThreadPool;
        /**
         * Frame sender created once and reused for every frame.
         */
        private PostRunnable mPostRunnable;
        /**
         * Output width is fixed; the height is derived from the screen ratio in initScreenHelper.
         */
        private final int mInputVideoWidth = 380;
        /** The frame height declared in initScreenHelper */
        private int mInputVideoHeight;
        /**
         * Runs the 200 ms capture timer; set to null in close, which ends the loop.
         */
        private WeakHandler mHandler;

        /** 核心屏幕共享的高度缩放与宽度缩放统一比例 */
        private float wScale;

        /**
         * Pixels cut from the top of each frame when the activity is not full screen.
         */
        private int mStatusBarHeight;

        /** 应用内截屏是否包含其他窗口(如对话框) */
        private boolean mIsContainOtherWindow = false;

        /** 是否全屏 */
        private boolean mIsFullScreen = false;

        AnyChatScreenHelperInApp() {
        }

        /**
         * 截取当前 Activity 的所有窗口并组合
         */
        private Bitmap getMultiScreenShot() {
            // Returns null while the activity is missing, finishing or not on top, so that frame
            // is skipped but the timer keeps running. If scaling fails after the screenshot
            // succeeded, the unscaled bitmap is returned, and handleScreenShot still resizes it.
            Bitmap bmp = null;
            if (mActivity == null || mActivity.isFinishing()) return null;

            if (!isForeground(mActivity, mActivity.getClass().getName())) {
                return null;
            }

            // The full screen flag is read again for every frame, so the crop follows changes in
            // the window flags.
            mIsFullScreen = isFullScreen(mActivity);

            try {
                bmp = AnyChatScreenShotUtils.takeScreenshotBitmap(mActivity);
                int width = bmp.getWidth();
                int height = bmp.getHeight();

                // Example: a 1080×2340 bitmap with a 63 px status bar is cropped to 1080×2277
                // starting at y = 63, then scaled by wScale = 380 / 1080 to about 380×801.
                height = height - (mIsFullScreen ? 0 : mStatusBarHeight);

                Matrix matrix = new Matrix();
                matrix.postScale(wScale, wScale);

                // Crop and scale happen in one createBitmap call through the matrix.
                bmp = Bitmap.createBitmap(bmp, 0, (mIsFullScreen ? 0 : mStatusBarHeight), width, height, matrix, true);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG + " GetScreenException ", e.toString());
            }

            return bmp;
        }

        /**
         * Display.getRealMetrics is called through reflection to get the full display size; any
         * failure returns 0.
         */
        private int getScreenRealHeight() {
            int height = 0;
            Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            Class<?> c;
            try {
                c = Class.forName("android.view.Display");
                @SuppressWarnings("unchecked")
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
                height = dm.heightPixels;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return height;
        }

        /**
         * Same lookup as getScreenRealHeight but returns the width, or 0 on failure.
         */
        private int getScreenRealWidth() {
            int width = 0;
            Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            Class<?> c;
            try {
                c = Class.forName("android.view.Display");
                @SuppressWarnings("unchecked")
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
                width = dm.widthPixels;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return width;
        }

        /**
         * 截取屏幕图像
         */
        private Bitmap getScreenShotBitmap() {
            // Draws only the activity's decor view through its drawing cache, so dialogs and other
            // windows are not included. Returns null under the same conditions as
            // getMultiScreenShot.
            Bitmap bmp = null;
            if (mActivity == null || mActivity.isFinishing()) return null;

            if (!isForeground(mActivity, mActivity.getClass().getName())) {
                return null;
            }

            mIsFullScreen = isFullScreen(mActivity);

            View view = null;
            try {
                // The decor view covers the whole window, including the status bar area that is
                // cropped below.
                view = mActivity.getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                bmp = view.getDrawingCache();
                // The drawing cache can be null, for example before the view has been laid out;
                // the frame is then skipped.
                if (bmp != null) {
                    int width = bmp.getWidth();
                    int height = bmp.getHeight();

                    height = height - (mIsFullScreen ? 0 : mStatusBarHeight);

                    Matrix matrix = new Matrix();
                    matrix.postScale(wScale, wScale);

                    bmp = Bitmap.createBitmap(bmp, 0, (mIsFullScreen ? 0 : mStatusBarHeight), width, height, matrix, true);
                }

                // The cropped copy has already been made, so the cache can be dropped and is
                // rebuilt fresh for the next frame.
                view.destroyDrawingCache();
                view.setDrawingCacheEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG + " GetScreenException ", e.toString());
            }

            return bmp;
        }

        @SuppressWarnings("unused")
        private int getStatusBarHeight(View v) {
            Rect r = new Rect();
            v.getWindowVisibleDisplayFrame(r);
            return r.top;
        }

        /**
         * Reads the platform dimension named status_bar_height; returns 0 when it is absent or the
         * lookup fails, in which case nothing is cropped.
         */
        private int getStatusBarHeightSize(Activity activity) {
            try {
                Resources resources = activity.getResources();
                // getIdentifier returns 0 when the resource is not found, which the check below
                // treats as missing.
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) return resources.getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }

        /**
         * Only MSG_SCREEN_CAPTURE is handled; other message codes are ignored.
         */
        private void handMessage(Message msg) {
            if (msg.what == MSG_SCREEN_CAPTURE) {
                // The decor view is drawn on the handler's UI thread; the capture with other
                // windows posts its own drawing there and runs on the executor.
                if (!mIsContainOtherWindow) {
                    handleScreenShot();
                    return;
                }
                // Multi-window captures block on the UI thread for drawing, so running them on the
                // handler's own thread would wait on itself if that thread is the UI thread.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        handleScreenShot();
                    }
                });
            }
        }

        /**
         * Screen capture timer at regular intervals and pass it to the native<br> 周期性定时截屏并传递给native
         */
        private void handleScreenShot() {
            Bitmap bitmap = null;

            if (!mIsContainOtherWindow) {
                bitmap = getScreenShotBitmap();
            } else {
                bitmap = getMultiScreenShot();
            }

            // A skipped frame sends nothing, but the timer below is still rearmed.
            if (null != bitmap) {
                // Each frame takes the size declared in initScreenHelper.
                bitmap = Bitmap.createScaledBitmap(bitmap, mInputVideoWidth, mInputVideoHeight, true);
                // Size is width × height × 4; for 380×800 that is 1,216,000 bytes. A heap buffer
                // is used so array() returns its backing array.
                ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(buf);
                if (null != buf) {
                    byte[] byteArray = buf.array();
                    if (null == byteArray || byteArray.length == 0) {
                        return;
                    }

                    // The single sender receives each new frame through setDatas just before it is
                    // submitted.
                    if (null == mPostRunnable) {
                        mPostRunnable = new PostRunnable();
                    }

                    mPostRunnable.setDatas(byteArray);
                    if (null != cachedThreadPool) {
                        cachedThreadPool.submit(mPostRunnable);
                    }
                }
            }

            // The next capture is scheduled 200 ms after this one ends, so frames are at least 200
            // ms apart plus capture time. After close the handler is null and the loop stops.
            if (null != mHandler) {
                mHandler.sendEmptyMessageDelayed(MSG_SCREEN_CAPTURE, 200);
            }
        }

        /**
         * Compares the class name with the top activity of the first entry from
         * getRunningTasks(1). Any exception counts as not in the foreground.
         */
        private boolean isForeground(Context context, String className) {
            try {
                if (null != context && !TextUtils.isEmpty(className)) {
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                    // On recent Android versions getRunningTasks returns only the caller's own
                    // tasks, which still covers the caller's top activity.
                    List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);

                    if (null != runningTaskInfoList && runningTaskInfoList.size() > 0) {
                        if (className.equals(runningTaskInfoList.get(0).topActivity.getClassName()))
                            return true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Foreground Exc " + e.toString());
            }

            return false;
        }

        /**
         * True only when FLAG_FULLSCREEN is set on the window attributes; any exception gives
         * false.
         */
        private boolean isFullScreen(Activity activity) {
            try {
                if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "FullScreen Exc " + e.toString());
            }

            return false;
        }

        /**
         * Stops the loop and releases the threads; a later initScreenHelper and open create them
         * again.
         */
        public void close() {
            if (null != mHandler) {
                // Removing pending messages first stops a queued capture from running after close.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            if (null != executor) {
                // shutdownNow interrupts a capture that is already running.
                executor.shutdownNow();
                executor = null;
            }

            if (null != mPostRunnable) {
                mPostRunnable = null;
            }

            if (null != cachedThreadPool) {
                cachedThreadPool.shutdownNow();
                cachedThreadPool = null;
            }
        }

        /**
         * Computes the scale and output height once, announces the format to the SDK and creates
         * the handler and pool. Example: a 1080×2340 display with a 63 px status bar, not full
         * screen: wScale = 380 / 1080, height = 2277 × wScale = 801, aligned down to 800.
         */
        public void initScreenHelper(Activity activity, boolean isCaptureWindow, boolean isFullScreen) {
            this.mActivity = activity;
            this.mIsContainOtherWindow = isCaptureWindow;
            this.mIsFullScreen = isFullScreen;

            // The status bar height is read once and reused for every frame.
            this.mStatusBarHeight = getStatusBarHeightSize(activity);

            // One factor is used for both axes so the aspect ratio is kept.
            wScale = (float) mInputVideoWidth / (float) getScreenRealWidth();

            int height = (getScreenRealHeight() - (isFullScreen ? 0 : mStatusBarHeight));

            height = (int) (wScale * height);

            // 高度按 4 对齐
            height = height - height % 4;
            // This height is used for every frame, even if the activity later switches full screen
            // mode.
            mInputVideoHeight = height;

            // SetUserStreamInfoInt and SetInputVideoFormatEx must use the same mStreamIndex as the
            // later InputVideoDataEx calls.
            AnyChatCoreSDK anyChatCoreSDK = AnyChatCoreSDK.getInstance(null);
            anyChatCoreSDK.SetUserStreamInfoInt(-1, mStreamIndex, 26, 1);
            AnyChatCoreSDK.SetInputVideoFormatEx(mStreamIndex, 0, pixFmt, mInputVideoWidth, height, 10, 0);

            // Handler() binds to the calling thread's Looper, so this method must be called on a
            // thread that has one, such as the main thread.
            if (null == mHandler) {
                mHandler = new WeakHandler(this);
            }

            if (null == cachedThreadPool) {
                cachedThreadPool = Executors.newCachedThreadPool();
            }
        }

        /**
         * The first capture runs at once on the executor; later captures come from the handler
         * timer.
         */
        public void open() {
            if (null == executor) {
                executor = Executors.newSingleThreadExecutor();
            }

            // Requires initScreenHelper to have run, otherwise mActivity is null and no frame is
            // produced or scheduled.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    handleScreenShot();
                }
            });
        }

        /**
         * Must be set before initScreenHelper; the frame sender also reads it at send time.
         */
        public void setStreamIndex(int streamIndex) {
            this.mStreamIndex = streamIndex;
        }

        /**
         * Holds the helper weakly, so delayed messages do not keep it reachable; a message for a
         * collected helper is dropped.
         */
        private class WeakHandler extends Handler {
            private WeakReference<AnyChatScreenHelperInApp> mWeakReference = null;

            private WeakHandler(AnyChatScreenHelperInApp screenHelper) {
                mWeakReference = new WeakReference<AnyChatScreenHelperInApp>(screenHelper);
            }

            @Override
            public void handleMessage(Message msg) {
                // get() is called again below, so a collection between the two calls is possible
                // only in principle; the first check covers the usual case.
                if (null == mWeakReference.get()) {
                    return;
                }

                mWeakReference.get().handMessage(msg);
            }
        }

        /**
         * Sends the most recently set frame to the SDK on a pool thread.
         */
        class PostRunnable implements Runnable {
            private byte[] datas;

            private void setDatas(byte[] datas) {
                this.datas = datas;
            }

            /**
             * synchronized serialises sends when the pool runs this shared instance on several
             * threads at once.
             */
            @Override
            public synchronized void run() {
                if (null == datas || datas.length <= 0) return;

                try {
                    AnyChatCoreSDK.InputVideoDataEx(mStreamIndex, datas, datas.length, 0, AnyChatInputMediaFlagsOtherVideo);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "InputVideoData Exception " + e.toString());
                }
            }
        }

        /**
         * Only the activity changes; the output size and stream format set in initScreenHelper
         * stay as they are.
         */
        public void updateViewScreenShareInApp(Activity activity) {
            this.mActivity = activity;

            AnyChatCoreSDK.SetSDKOptionString(135, "updateViewScreenShareInApp " + activity.getClass().getName());
        }
    }

    /**
     * 用于系统录屏截屏
     */
    @TargetApi(19)
    class AnyChatScreenHelper {
        /**
         * Message code for the capture loop on mHandler.
         */
        private final static int MSG_SCREEN_CAPTURE = 1;
        /**
         * Request code for the consent intent; onActivityResult only reacts to this value.
         */
        private final static int REQUEST_CODE_PROJECTION = 2;

        private String TAG = "=== AnyChatScreenHelper";

        /**
         * Obtained in initScreenHelper; produces the consent intent and the projection.
         */
        private MediaProjectionManager mMediaManager;
        /**
         * Created from the stored grant and stopped in closeCapture.
         */
        private MediaProjection mMediaProjection;
        /**
         * Receives the mirrored display frames; null means capture is closed, which handleCapture
         * checks.
         */
        private ImageReader mImageReader;
        private VirtualDisplay mVirtualDisplay;
        private WeakHandler mHandler;
        private Bitmap mBitmap;

        private Activity mActivity; // 持有Activity的引用
        private int mWidth;
        private int mHeight;
        /**
         * mResultCode and mResultData store the granted consent so open() can build the projection
         * without asking again; closeCapture does not clear them.
         */
        private int mResultCode;
        private float mScale;

        /**
         * Stays null until consent is granted; startScreenCapture asks again while it is null.
         */
        private Intent mResultData;

        private int mStreamIndex = 1;
        private int pixFmt = 10;
        private int ANYCHAT_INPUTMEDIAFLAGS_OTHERVIDEO = 8;

        private ExecutorService executor;
        private ExecutorService cachedThreadPool;
        private PostRunable mPostRunable;

        /**
         * Created on demand and dropped after each dismiss, so the next denial builds a fresh
         * dialog.
         */
        private AlertDialog mCloseTipDialog;// 关闭屏幕提示对话框

        /**
         * Holds the helper weakly so pending capture messages do not keep it reachable.
         */
        private class WeakHandler extends Handler {
            private WeakReference<AnyChatScreenHelper> mWeakReference = null;

            private WeakHandler(AnyChatScreenHelper screenHelper) {
                mWeakReference = new WeakReference<AnyChatScreenHelper>(screenHelper);
            }

            @Override
            public void handleMessage(Message msg) {
                if (null == mWeakReference.get()) {
                    return;
                }

                mWeakReference.get().handMessage(msg);
            }
        }

        /**
         * Captures always run on the executor, never on the handler's own thread.
         */
        private void handMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCREEN_CAPTURE: {
                    // The handler removes its messages before the executor is shut down in
                    // closeCapture, so no message reaches a null executor through that path.
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            handleCapture();
                        }
                    });
                }
            }
        }

        /**
         * Turns the newest mirrored image into tightly packed RGBA bytes, sends them and schedules
         * the next capture after 300 ms.
         */
        private void handleCapture() {
            // A finishing activity tears the whole capture down from inside the loop.
            if (null != mActivity && mActivity.isFinishing()) {
                closeCapture();
                return;
            }

            // The reader is null after closeCapture, so a capture still queued returns here.
            if (null == mImageReader) {
                return;
            }

            // acquireLatestImage discards older buffered images and returns the newest, or null
            // when no new frame has arrived.
            Image image = mImageReader.acquireLatestImage();
            // With no frame yet, open() submits another attempt right away, so the loop keeps
            // polling until the display produces an image.
            if (image == null) {
                open();
                return;
            }

            int width = image.getWidth();
            int height = image.getHeight();

            final Image.Plane[] planes = image.getPlanes();
            if (null == planes) {
                image.close();
                return;
            }

            final ByteBuffer buffer = planes[0].getBuffer();

            if (null == buffer) {
                image.close();
                return;
            }

            // Rows can be wider than the image. Example: width 540, pixelStride 4, rowStride 2176
            // gives rowPadding 2176 − 2160 = 16 bytes, which is 4 extra pixels.
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            int rowPadding = rowStride - pixelStride * width;

            // The bitmap is made as wide as a padded row so copyPixelsFromBuffer reads the buffer
            // layout exactly; for the example above that is 544 pixels.
            mBitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            mBitmap.copyPixelsFromBuffer(buffer);

            // Crops away the padding columns, leaving width × height pixels.
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height);
            // Closing the image returns its buffer to the reader, which holds at most 5 images.
            image.close();

            if (null != mBitmap) {
                // The bitmap is now exactly width × height, so the buffer holds width × height × 4
                // bytes with no padding.
                ByteBuffer buf = ByteBuffer.allocate(mBitmap.getByteCount());

                mBitmap.copyPixelsToBuffer(buf);

                // The pixels are already in buf, so the bitmap can be recycled before sending.
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                    mBitmap = null;
                }

                if (null == buf) return;

                byte[] byteArray = buf.array();

                if (null == byteArray || byteArray.length == 0) {
                    return;
                }

                // The single sender receives each new frame through setDatas just before it is
                // submitted.
                if (null == mPostRunable) {
                    mPostRunable = new PostRunable();
                }

                mPostRunable.setDatas(byteArray);
                if (null != cachedThreadPool) {
                    cachedThreadPool.submit(mPostRunable);
                }

                // The timer is rearmed only after a successful frame; the no-image path relies on
                // open() instead.
                if (null != mHandler) {
                    mHandler.sendEmptyMessageDelayed(MSG_SCREEN_CAPTURE, 300);
                }
            }
        }

        /**
         * Only takes effect at the next initScreenHelper, where it resizes the capture.
         */
        public void setScale(float scale) {
            this.mScale = scale;
        }

        /**
         * @param scale 缩放比例, 取绝对值, 大于 1 时按 1 处理
         */

        private void reSizeWithScale(float scale) {
            // 按比例缩放分辨率, 并按 4 对齐
            scale = Math.abs(scale);
            if (scale > 1) scale = 1;

            // The sign of the scale is dropped and anything above 1 counts as 1, so the size never
            // grows; a scale of 0 gives 0×0.
            mWidth = (int) (mWidth * scale);
            mHeight = (int) (mHeight * scale);

            mWidth = mWidth - (mWidth % 4);
            mHeight = mHeight - (mHeight % 4);
        }

        /**
         * Releases the mirror so a new one can be created for a new reader.
         */
        private void releaseScreenVirtual() {
            if (null != mVirtualDisplay) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
        }

        @SuppressLint("NewApi")
        private void setUpMediaProjection() {
            // The projection is built from the stored grant only when none exists yet.
            if (null == mMediaProjection)
                mMediaProjection = mMediaManager.getMediaProjection(mResultCode, mResultData);
        }

        /**
         * Mirrors the display at mWidth × mHeight into the reader's surface; an existing display
         * is kept. mMediaProjection and mImageReader must both be set.
         */
        @SuppressLint("NewApi")
        private void setUpVirtualDisplay() {
            if (null == mVirtualDisplay) {
                // Default density, because only the pixel size matters for the captured frames.
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("AnyChatScreenHelper",
                        mWidth, mHeight, DisplayMetrics.DENSITY_DEFAULT, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mImageReader.getSurface(), null, null);
            }
        }

        /**
         * Shown after consent is refused. Confirm dismisses it and calls open(), which without a
         * stored grant launches the consent request again; cancel only dismisses. Back and outside
         * touches cannot close it.
         */
        private void showCloseTipDialog(Activity mActivity) {
            if (null == mActivity || mActivity.isFinishing())
                return;

            // The layout is built in code: a message, a divider line, then two equal-weight
            // buttons separated by a narrow divider.
            if (null == mCloseTipDialog) {
                LinearLayout contentBody = new LinearLayout(mActivity);
                LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                contentBody.setLayoutParams(bodyLp);
                contentBody.setOrientation(LinearLayout.VERTICAL);
                contentBody.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams contener_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView content = new TextView(mActivity);
                content.setText("权限被拒绝，是否重新开启？");
                content.setPadding(0, 60, 0, 60);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                content.setTextColor(Color.parseColor("#333333"));
                content.setGravity(Gravity.CENTER);
                content.setLayoutParams(contener_lp);
                contentBody.addView(content);

                LinearLayout line = new LinearLayout(mActivity);
                LinearLayout.LayoutParams line_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                line_lp.height = 3;
                line.setLayoutParams(line_lp);
                line.setBackgroundColor(Color.parseColor("#dddddd"));
                contentBody.addView(line);

                LinearLayout buttonBody = new LinearLayout(mActivity);
                LinearLayout.LayoutParams buttonBodyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonBody.setLayoutParams(buttonBodyLp);
                contentBody.addView(buttonBody);

                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLp.weight = 1;

                final TextView cancel = new TextView(mActivity);
                cancel.setText("取消");
                cancel.setPadding(0, 30, 0, 30);
                cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                cancel.setTextColor(Color.parseColor("#333333"));
                cancel.setGravity(Gravity.CENTER);
                cancel.setLayoutParams(buttonLp);
                buttonBody.addView(cancel);

                LinearLayout mid = new LinearLayout(mActivity);
                LinearLayout.LayoutParams mid_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mid_lp.width = 3;
                mid.setLayoutParams(mid_lp);
                mid.setBackgroundColor(Color.parseColor("#dddddd"));
                buttonBody.addView(mid);

                final TextView confirm = new TextView(mActivity);
                confirm.setText("确定");
                confirm.setPadding(0, 30, 0, 30);
                confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                confirm.setTextColor(Color.parseColor("#333333"));
                confirm.setGravity(Gravity.CENTER);
                confirm.setLayoutParams(buttonLp);
                buttonBody.addView(confirm);

                // The listeners are attached after the dialog exists because they refer to
                // mCloseTipDialog.
                mCloseTipDialog = new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT).setView(contentBody).create();
                mCloseTipDialog.setInverseBackgroundForced(true);
                mCloseTipDialog.setCancelable(false);
                mCloseTipDialog.setCanceledOnTouchOutside(false);

                // Nulling the field lets the next denial build a new dialog.
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCloseTipDialog.dismiss();
                        mCloseTipDialog = null;
                        open();
                    }
                });

                // Cancel leaves capture stopped until a control call opens it again.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCloseTipDialog.dismiss();
                        mCloseTipDialog = null;
                    }
                });
            } else {
                // An existing dialog that is showing is cancelled and then shown again below.
                if (mCloseTipDialog.isShowing())
                    mCloseTipDialog.cancel();
            }

            // Shows the new or reused dialog in either case.
            mCloseTipDialog.show();
        }

        /**
         * Returns true when capture can start now: an existing projection only needs the display,
         * and a stored grant builds both. Otherwise it launches the consent request and returns
         * false, so open() does not start the loop; onActivityResult later calls open() again.
         */
        @SuppressLint("NewApi")
        private boolean startScreenCapture() {
            // An existing projection is reused and only the virtual display is ensured.
            if (mMediaProjection != null) {
                setUpVirtualDisplay();
                return true;
            } else {
                // A stored grant requires a non-zero result code and non-null data.
                if (mResultCode != 0 && mResultData != null) {
                    setUpMediaProjection();
                    setUpVirtualDisplay();
                    return true;
                } else {
                    Log.e(TAG, "Screen Share Request confirm");

                    // mActivity and mMediaManager come from initScreenHelper, which must run
                    // before open().
                    mActivity.startActivityForResult(mMediaManager.createScreenCaptureIntent(), REQUEST_CODE_PROJECTION);
                    return false;
                }
            }
        }

        /**
         * Releases the dialog, reader, projection, display, bitmap, timer and threads; a later
         * initScreenHelper and open create them again.
         */
        @SuppressLint("NewApi")
        public void closeCapture() {
            if (null != mCloseTipDialog) {
                if (mCloseTipDialog.isShowing())
                    mCloseTipDialog.dismiss();

                mCloseTipDialog = null;
            }

            // Closing the reader first makes any capture still queued return early when it sees
            // the null reader.
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }

            // Stopping the projection ends mirroring; the virtual display is released right after.
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }

            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }

            if (null != mBitmap) {
                mBitmap.recycle();
                mBitmap = null;
            }

            if (null != mHandler) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            // shutdown, unlike shutdownNow, lets a capture that is already running finish.
            if (null != executor) {
                executor.shutdown();
                executor = null;
            }

            if (null != mPostRunable) {
                mPostRunable = null;
            }

            if (null != cachedThreadPool) {
                cachedThreadPool.shutdown();
                cachedThreadPool = null;
            }
        }

        /**
         * Sets the capture size, announces the format and prepares a new reader, the media
         * manager, the handler and the pool. Handler() binds to the calling thread's Looper, so
         * this must be called on a thread that has one.
         */
        @SuppressLint("NewApi")
        public void initScreenHelper(Activity activity) {
            this.mActivity = activity;

            AnyChatCoreSDK anyChatCoreSDK = AnyChatCoreSDK.getInstance(activity);

            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            mWidth = windowManager.getDefaultDisplay().getWidth() / 2;// 目前为屏幕尺寸的一半
            mHeight = windowManager.getDefaultDisplay().getHeight() / 2;

            // Example: a 1080×2340 display gives 540×1170, and scale 1.0 then aligns it to
            // 540×1168.
            reSizeWithScale(mScale);

            // The stream index must be set before this call and match the one used when frames are
            // sent.
            anyChatCoreSDK.SetUserStreamInfoInt(-1, mStreamIndex, 26, 1);
            AnyChatCoreSDK.SetInputVideoFormatEx(mStreamIndex, 0, pixFmt, mWidth, mHeight, 10, 0);

            // The reader's format, size and buffer count must match what the virtual display
            // renders into its surface. A share opened again drops the earlier reader and display,
            // so open() renders into the new reader.
            if (null != mImageReader) {
                mImageReader.close();
            }
            releaseScreenVirtual();
            // RGBA_8888 gives 4 bytes per pixel, which handleCapture relies on; up to 5 images can
            // be held.
            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 5);

            // mActivity was set at the top of this method, so the service lookup is done on the
            // current activity.
            mMediaManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            // The handler and pool are created only if missing, so calling initScreenHelper again
            // reuses them.
            if (null == mHandler) {
                mHandler = new WeakHandler(this);
            }

            if (null == cachedThreadPool) {
                cachedThreadPool = Executors.newCachedThreadPool();
            }
        }

        /**
         * Returns false for other request codes so the caller can handle its own results.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE_PROJECTION) {
                // The grant is stored before open() so startScreenCapture can build the projection
                // from it.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    mResultCode = resultCode;
                    mResultData = data;

                    open();
                    return true;
                } else
                    showCloseTipDialog(mActivity);
            }

            return false;
        }

        /**
         * Starts the loop only when startScreenCapture succeeds; otherwise the consent flow calls
         * open() again later.
         */
        public void open() {
            // Each successful call submits one more capture task to the executor.
            if (startScreenCapture()) {
                if (null == executor) {
                    executor = Executors.newSingleThreadExecutor();
                }

                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        handleCapture();
                    }
                });
            }
        }

        /**
         * Must be set before initScreenHelper; the frame sender also reads it at send time.
         */
        public void setStreamIndex(int streamIndex) {
            this.mStreamIndex = streamIndex;
        }

        /**
         * Sends the most recently set frame to the SDK on a pool thread.
         */
        class PostRunable implements Runnable {
            private byte[] datas;

            private void setDatas(byte[] datas) {
                this.datas = datas;
            }

            /**
             * synchronized serialises sends when the pool runs this shared instance on several
             * threads at once.
             */
            @Override
            public synchronized void run() {
                if (null == datas || datas.length <= 0) return;

                try {
                    AnyChatCoreSDK.InputVideoDataEx(mStreamIndex, datas, datas.length, 0, ANYCHAT_INPUTMEDIAFLAGS_OTHERVIDEO);
                } catch (Exception e) {
                    Log.e("TAG", "Exception ", e.fillInStackTrace());
                }
            }
        }
    }
}
