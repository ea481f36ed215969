package com.cymevex.qhkh.supportlib.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * 系统原生Toast
     */
    public static void showOriginalToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
