/*
 * Keeps one process-wide list of pushed keys, each tied to the context that showed it. isShow and
 * push both lock on the shared instance, so a scan and an add cannot interleave.
 */
package com.cymevex.qhkh.supportlib.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps dialogs with the same key from stacking up: a key that was pushed is refused while the
 * screen that showed it is still open.
 */
public class DialogToastMangerImp {

    private static final DialogToastMangerImp instance = new DialogToastMangerImp();

    private final List<DialogPushBean> pushed = new ArrayList<>();

    public static DialogToastMangerImp getInstance() {
        return instance;
    }

    public static DialogPushBean initDialogPushBean(String key) {
        return new DialogPushBean(key);
    }

    public synchronized boolean isShow(String key) {
        Iterator<DialogPushBean> iterator = pushed.iterator();
        while (iterator.hasNext()) {
            DialogPushBean bean = iterator.next();
            // An entry whose activity is finishing is pruned as the scan passes it; an entry with
            // a non-activity context is never pruned.
            if (bean.context instanceof Activity && ((Activity) bean.context).isFinishing()) {
                iterator.remove();
            } else if (bean.key.equals(key)) {
                // Returns on the first live match, so entries after it are not pruned in this
                // call. For example, with [A finishing, B live with key "x"], isShow("x") removes
                // A and returns false.
                return false;
            }
        }
        return true;
    }

    /**
     * There is no duplicate check here, so pushing the same key twice keeps two entries.
     */
    public synchronized void push(Context context, DialogPushBean bean) {
        bean.context = context;
        pushed.add(bean);
    }

    public static class DialogPushBean {
        final String key;
        Context context;

        DialogPushBean(String key) {
            this.key = key;
        }
    }
}
