/*
 * Plain Dialog subclass whose one addition is show(String key), which asks the
 * DialogToastMangerImp singleton before showing.
 */
package com.cymevex.qhkh.supportlib.widget.dialog;

import android.app.Dialog;
import android.content.Context;

import com.cymevex.qhkh.supportlib.util.DialogToastMangerImp;

public class JhDialog extends Dialog {

    public JhDialog(Context context) {
        super(context);
    }

    protected JhDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public JhDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    
    /**
     * 带管理的
     */

    public void show(String key) {
        // When isShow(key) is true, the dialog is shown and a push bean built from the key is
        // handed to the manager. When it is false, this call neither shows nor pushes anything.
        boolean isShow = DialogToastMangerImp.getInstance().isShow(key);
        if (isShow) {
            super.show();
            DialogToastMangerImp.getInstance().push(this.getContext(), DialogToastMangerImp.initDialogPushBean(key));
        }

    }
}
