/*
 * Binds the privacy dialog layout to a PrivacyPolicyViewModel and a click proxy using three dirty
 * bits. 0x1 marks a change in the observed clickDisagree live data, 0x2 a new click proxy and 0x4
 * a new view model. Setters and live-data changes set bits and request a rebind. executeBindings
 * then takes and clears the bits under the lock, and redoes only the parts they cover. Clicks go
 * through four numbered callbacks into _internalCallbackOnClick.
 */
package com.cymevex.qhkh.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevex.qhkh.BR;
import com.cymevex.qhkh.R;
import com.cymevex.qhkh.model.PrivacyPolicyViewModel;
import com.cymevex.qhkh.supportlib.livedata.BooleanLiveData;
import com.cymevex.qhkh.supportlib.widget.dialog.PrivacyPolicyDialog;

/**
 * Bindings of main_dialog_privacy_policy: the three buttons call clickProxy; the agree and
 * disagree buttons show until viewModel.clickDisagree, then the disagree panel (agree again or
 * exit) takes their place.
 */
public class MainDialogPrivacyPolicyBindingImpl extends MainDialogPrivacyPolicyBinding
        implements com.cymevex.qhkh.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each value is the view's slot in the array that mapBindings fills; slot 0 is the root,
        // so seven slots are asked for.
        sViewsWithIds.put(R.id.privacy_policy_content, 1);
        sViewsWithIds.put(R.id.agree_btn, 2);
        sViewsWithIds.put(R.id.disagree_btn, 3);
        sViewsWithIds.put(R.id.disagree_layout, 4);
        sViewsWithIds.put(R.id.re_agree_btn, 5);
        sViewsWithIds.put(R.id.exit_btn, 6);
    }

    private final LinearLayout mboundView0;
    private final View.OnClickListener mCallback1;
    private final View.OnClickListener mCallback2;
    private final View.OnClickListener mCallback3;
    private final View.OnClickListener mCallback4;

    public MainDialogPrivacyPolicyBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private MainDialogPrivacyPolicyBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The array slots are reordered to match the base constructor's parameters: agree 2,
        // disagree 3, layout 4, exit 6, content 1, reAgree 5. The 1 reserves one observable field,
        // which is clickDisagree.
        super(bindingComponent, root, 1
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            , (LinearLayout) bindings[4]
            , (TextView) bindings[6]
            , (TextView) bindings[1]
            , (TextView) bindings[5]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // The ids given here are the sourceId values that _internalCallbackOnClick switches on.
        mCallback1 = new com.cymevex.qhkh.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.cymevex.qhkh.generated.callback.OnClickListener(this, 2);
        mCallback3 = new com.cymevex.qhkh.generated.callback.OnClickListener(this, 3);
        mCallback4 = new com.cymevex.qhkh.generated.callback.OnClickListener(this, 4);
        // Sets all three bits, so the first pass both sets visibility and attaches the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x7L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.clickProxy == variableId) {
            setClickProxy((PrivacyPolicyDialog.ClickProxy) variable);
        } else if (BR.viewModel == variableId) {
            setViewModel((PrivacyPolicyViewModel) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setClickProxy(PrivacyPolicyDialog.ClickProxy clickProxy) {
        this.mClickProxy = clickProxy;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        requestRebind();
    }

    @Override
    public void setViewModel(PrivacyPolicyViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is viewModel.clickDisagree.
        if (localFieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Copying and clearing under the lock means a change that arrives during binding sets
            // fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PrivacyPolicyViewModel viewModel = mViewModel;
        // 0x5 covers both a new view model and a live-data change. For example, setViewModel sets
        // 0x4, and 0x4 & 0x5 is nonzero, so the observation moves to the new model's live data
        // while the listeners are left alone.
        if ((dirtyFlags & 0x5L) != 0) {
            BooleanLiveData clickDisagree = viewModel != null ? viewModel.getClickDisagree() : null;
            updateLiveDataRegistration(0, clickDisagree);
            // With no view model or no live data, disagreed is false, so the agree and disagree
            // buttons show and the panel stays hidden.
            boolean disagreed = clickDisagree != null && clickDisagree.getValue();
            agreeBtn.setVisibility(disagreed ? View.GONE : View.VISIBLE);
            disagreeBtn.setVisibility(disagreed ? View.GONE : View.VISIBLE);
            disagreeLayout.setVisibility(disagreed ? View.VISIBLE : View.GONE);
        }
        if ((dirtyFlags & 0x2L) != 0) {
            agreeBtn.setOnClickListener(mCallback1);
            disagreeBtn.setOnClickListener(mCallback2);
            reAgreeBtn.setOnClickListener(mCallback3);
            exitBtn.setOnClickListener(mCallback4);
        }
    }

    @Override
    public void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        PrivacyPolicyDialog.ClickProxy clickProxy = mClickProxy;
        // Clicks before a proxy is set are dropped.
        if (clickProxy == null) {
            return;
        }
        switch (sourceId) {
            case 1:
            // The agree button and the agree-again button in the disagree panel both lead to the
            // same action.
            case 3:
                clickProxy.agreeAndContinue();
                break;
            case 2:
                clickProxy.disAgree();
                break;
            case 4:
                clickProxy.exitApp();
                break;
        }
    }

    private long mDirtyFlags = 0xffffffffffffffffL;
}
