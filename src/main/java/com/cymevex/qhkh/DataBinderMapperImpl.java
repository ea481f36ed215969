/*
 * Picks a binding class by layout resource id and builds it over an already inflated view.
 */
package com.cymevex.qhkh;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevex.qhkh.databinding.MainDialogPrivacyPolicyBindingImpl;
import com.cymevex.qhkh.databinding.SupportFuturesCommonDialogBindingImpl;

/**
 * Makes the binding class of each data-binding layout.
 */
public class DataBinderMapperImpl {

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.support_futures_common_dialog) {
            return new SupportFuturesCommonDialogBindingImpl(component, view);
        } else if (layoutId == R.layout.main_dialog_privacy_policy) {
            return new MainDialogPrivacyPolicyBindingImpl(component, view);
        }
        // Any other layout id yields null, so a caller must handle layouts that have no binding
        // here.
        return null;
    }
}
