/*
 * Gives dialogs on the JhDialog base a transparent window background in each of the three
 * constructors. The window's default theme frame is then replaced, so only the inflated content
 * layout's own background is drawn.
 */
package com.cymevex.qhkh.supportlib.widget.dialog;

import android.content.Context;

import com.cymevex.qhkh.R;

public class BaseDialog extends JhDialog {
    public BaseDialog(Context context) {
        super(context);
        this.getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    protected BaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.getWindow().setBackgroundDrawableResource(R.color.transparent);
    }
}
