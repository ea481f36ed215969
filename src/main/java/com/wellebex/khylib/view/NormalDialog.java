/*
 * A builder collects the title, message, button labels, listeners and type, then creates an
 * AlertDialog that cannot be cancelled. Only type 2 adds the cancel button. Any other type value
 * gives the OK button alone, and the cancel label and listener are then ignored.
 */
package com.wellebex.khylib.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框：type 1 一个按钮，2 确认和取消
 */
public class NormalDialog {

    public static class Builder {
        private final Context context;
        private String title;
        private String msg;
        private String ok;
        private String cancel;
        /**
         * Defaults to the one-button form.
         */
        private int type = 1;
        private DialogInterface.OnClickListener okListener;
        private DialogInterface.OnClickListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMsg(String msg) {
            this.msg = msg;
            return this;
        }

        public Builder setOk(String ok) {
            this.ok = ok;
            return this;
        }

        public Builder setCancel(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setOkListener(DialogInterface.OnClickListener okListener) {
            this.okListener = okListener;
            return this;
        }

        public Builder setCancelListener(DialogInterface.OnClickListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /**
         * create does not show the dialog; the caller still has to call show. Because the dialog
         * cannot be cancelled, the back key does nothing, and a button press is the only way to
         * close it. A null listener still lets its button close the dialog, since AlertDialog
         * buttons dismiss after their click.
         */
        public Dialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(ok, okListener);
            if (type == 2) {
                builder.setNegativeButton(cancel, cancelListener);
            }
            return builder.create();
        }
    }
}
