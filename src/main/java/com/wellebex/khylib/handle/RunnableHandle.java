/*
 * A Handler bound to the main looper, so work posted to it runs on the main thread.
 */
package com.wellebex.khylib.handle;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程执行任务的handle
 */
public class RunnableHandle extends Handler {

    public RunnableHandle() {
        super(Looper.getMainLooper());
    }
}
