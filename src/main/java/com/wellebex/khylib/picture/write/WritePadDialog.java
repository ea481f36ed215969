/*
 * Builds a full-width signature dialog around a WritePadView and three buttons. Clear wipes the
 * pad, cancel closes the dialog with no result, and OK exports the pad and hands the base64 JPEG
 * to the WritePadResult. Touches outside the dialog do not close it.
 */
package com.wellebex.khylib.picture.write;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.beldavia.picture.R;

/**
 * 手写签名对话框：确定时把签名（base64 JPEG）交给 WritePadResult
 */
public class WritePadDialog extends Dialog {

    private final WritePadView pad;

    public WritePadDialog(final Activity activity, final WritePadResult result) {
        super(activity, R.style.transparentFrameWindowStyle);
        // The layout must be set before the findViewById calls below, because the pad and the
        // buttons come from it.
        setContentView(R.layout.write_pad);
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.main_menu_animstyle);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(false);
        pad = findViewById(R.id.write_pad);
        Button clear = findViewById(R.id.write_pad_clear);
        Button ok = findViewById(R.id.write_pad_ok);
        Button cancel = findViewById(R.id.write_pad_cancel);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pad.clear();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toBase64 gives null until a stroke has been started. An empty pad therefore
                // shows a toast and keeps the dialog open.
                String data = pad.toBase64();
                if (data == null) {
                    Toast.makeText(activity, "请先签名", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is closed first, so anything the result handler opens appears after
                // it is gone.
                dismiss();
                result.result(data);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Lets callers reach the pad directly, for example to send touch events into it.
     */
    public WritePadView getPad() {
        return pad;
    }
}
