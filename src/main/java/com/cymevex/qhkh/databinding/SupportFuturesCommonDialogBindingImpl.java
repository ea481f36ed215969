/*
 * Binds a dialog layout with a title, a content text inside a NestedScrollView and two text
 * buttons, by finding its views once and holding no bound variables. The static table gives each
 * view id a slot in the array that mapBindings fills from the inflated tree. The private
 * constructor casts those slots into the view fields of the parent class. The dirty-flag methods
 * only track whether a rebind is pending, since executeBindings has nothing to set.
 */
package com.cymevex.qhkh.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevex.qhkh.R;

public class SupportFuturesCommonDialogBindingImpl extends SupportFuturesCommonDialogBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Slots run 1 to 9 here; slot 0 holds the root LinearLayout, which is why mapBindings is asked
     * for 10 entries.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title, 1);
        sViewsWithIds.put(R.id.fakeSpaceWithTitle, 2);
        sViewsWithIds.put(R.id.fakeSpaceWithoutTitle, 3);
        sViewsWithIds.put(R.id.nestedScrollView, 4);
        sViewsWithIds.put(R.id.content, 5);
        sViewsWithIds.put(R.id.divider, 6);
        sViewsWithIds.put(R.id.negativeBtn, 7);
        sViewsWithIds.put(R.id.verticalDivider, 8);
        sViewsWithIds.put(R.id.positiveBtn, 9);
    }
    private final LinearLayout mboundView0;

    public SupportFuturesCommonDialogBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private SupportFuturesCommonDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's parameter order, not slot order: the content
        // view in slot 5 comes first and the title in slot 1 comes near the end, so reordering
        // them would cast a view into the wrong field.
        super(bindingComponent, root, 0
            , (TextView) bindings[5]
            , (View) bindings[6]
            , (Space) bindings[2]
            , (Space) bindings[3]
            , (TextView) bindings[7]
            , (NestedScrollView) bindings[4]
            , (TextView) bindings[9]
            , (TextView) bindings[1]
            , (View) bindings[8]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty so the first rebind runs executeBindings, which clears the flags
        // again.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the only flag in use, because there are no variables or observed fields
                // to give further bits.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
