/*
 * Abstract binding for the privacy policy dialog. It holds the six views of that layout and the
 * two bound variables. The setters are left to the implementation, which stores the value and
 * schedules a rebind, while the getters here only read the stored field.
 */
package com.cymevex.qhkh.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevex.qhkh.model.PrivacyPolicyViewModel;
import com.cymevex.qhkh.supportlib.widget.dialog.PrivacyPolicyDialog;

public abstract class MainDialogPrivacyPolicyBinding extends ViewDataBinding {
    public final TextView agreeBtn;
    public final TextView disagreeBtn;
    public final LinearLayout disagreeLayout;
    public final TextView exitBtn;
    public final TextView privacyPolicyContent;
    public final TextView reAgreeBtn;

    /**
     * Written by the implementation's setClickProxy and read each time a button click is
     * dispatched, so it may still be null when the first click arrives.
     */
    protected PrivacyPolicyDialog.ClickProxy mClickProxy;
    protected PrivacyPolicyViewModel mViewModel;

    /**
     * The views arrive already resolved from the layout, so each field is set once here.
     * _localFieldCount tells the base class how many observable fields the bindings may watch; the
     * implementation passes 1.
     */
    protected MainDialogPrivacyPolicyBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
                                             TextView agreeBtn, TextView disagreeBtn, LinearLayout disagreeLayout,
                                             TextView exitBtn, TextView privacyPolicyContent, TextView reAgreeBtn) {
        super(_bindingComponent, _root, _localFieldCount);
        this.agreeBtn = agreeBtn;
        this.disagreeBtn = disagreeBtn;
        this.disagreeLayout = disagreeLayout;
        this.exitBtn = exitBtn;
        this.privacyPolicyContent = privacyPolicyContent;
        this.reAgreeBtn = reAgreeBtn;
    }

    public abstract void setClickProxy(PrivacyPolicyDialog.ClickProxy clickProxy);

    public PrivacyPolicyDialog.ClickProxy getClickProxy() {
        return mClickProxy;
    }

    public abstract void setViewModel(PrivacyPolicyViewModel viewModel);

    public PrivacyPolicyViewModel getViewModel() {
        return mViewModel;
    }
}
