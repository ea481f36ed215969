/*
 * Reports a bitmap on success, or an error code and message.
 */
package com.cymevex.qhkh.supportlib.listener;

import android.graphics.Bitmap;

public interface BitmapCallBack {

    void onResultSuccess(Bitmap bitmap);

    void onResultFailed(String code, String msg);
}
