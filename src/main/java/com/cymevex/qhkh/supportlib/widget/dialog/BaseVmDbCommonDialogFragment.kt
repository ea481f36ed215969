/*
 * Inflates a data-bound dialog layout from layoutId(), ties the binding to the view's lifecycle,
 * and releases it when the view is destroyed; subclasses can use mDatabind between these two
 * calls.
 */
package com.cymevex.qhkh.supportlib.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.cymevex.qhkh.model.BaseViewModel
import com.cymevex.support.base.dialog.BaseVmCommonDialogFragment

abstract class BaseVmDbCommonDialogFragment<VM : BaseViewModel, DB : ViewDataBinding>(
    layoutId: Int = 0, cancelable: Boolean = true
) : BaseVmCommonDialogFragment<VM>(layoutId, cancelable) {
    /**
     * Assigned in onCreateView; as a lateinit property, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mDatabind: DB
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mDatabind = DataBindingUtil.inflate(inflater, layoutId(), container, false)
        mDatabind.lifecycleOwner = viewLifecycleOwner
        return mDatabind.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The guard skips unbind when onCreateView never ran or failed before the assignment.
        if (::mDatabind.isInitialized) mDatabind.unbind()
    }
}
