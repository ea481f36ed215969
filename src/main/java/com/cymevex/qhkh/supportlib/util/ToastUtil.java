/*
 * Shows short system toasts, either at once on the calling thread or posted to the main thread.
 */
package com.cymevex.qhkh.supportlib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    /**
     * 系统原生Toast
     */
    public static void showOriginalToast(Context context, String msg) {
        // Runs on the calling thread, which needs a looper, unlike show.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 在主线程显示Toast，可在任意线程调用
     */
    public static void show(Context context, String msg, int duration) {
        // A new main-looper handler is made on each call, and the toast appears only once the main
        // thread runs the posted task.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, duration).show());
    }
}
