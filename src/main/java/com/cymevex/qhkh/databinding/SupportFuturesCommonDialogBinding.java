/*
 * Abstract binding for the common dialog layout, holding its nine views as public final fields.
 * inflate builds that layout through DataBindingUtil and returns it typed as this class.
 */
package com.cymevex.qhkh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevex.qhkh.R;

public abstract class SupportFuturesCommonDialogBinding extends ViewDataBinding {
    public final TextView content;
    public final View divider;
    public final Space fakeSpaceWithTitle;
    public final Space fakeSpaceWithoutTitle;
    public final TextView negativeBtn;
    public final NestedScrollView nestedScrollView;
    public final TextView positiveBtn;
    public final TextView title;
    public final View verticalDivider;

    /**
     * Receives views already looked up from the layout; each field is set once here and never
     * reassigned.
     */
    protected SupportFuturesCommonDialogBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
                                                TextView content, View divider, Space fakeSpaceWithTitle, Space fakeSpaceWithoutTitle,
                                                TextView negativeBtn, NestedScrollView nestedScrollView, TextView positiveBtn,
                                                TextView title, View verticalDivider) {
        super(_bindingComponent, _root, _localFieldCount);
        this.content = content;
        this.divider = divider;
        this.fakeSpaceWithTitle = fakeSpaceWithTitle;
        this.fakeSpaceWithoutTitle = fakeSpaceWithoutTitle;
        this.negativeBtn = negativeBtn;
        this.nestedScrollView = nestedScrollView;
        this.positiveBtn = positiveBtn;
        this.title = title;
        this.verticalDivider = verticalDivider;
    }

    /**
     * Inflates with no parent and with attachToParent false, so the caller must place the root
     * view itself. The result is typed by the generic return of DataBindingUtil.inflate.
     */
    public static SupportFuturesCommonDialogBinding inflate(LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.support_futures_common_dialog, null, false);
    }
}
