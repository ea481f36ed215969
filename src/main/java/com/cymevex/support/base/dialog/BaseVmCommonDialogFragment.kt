/*
 * A DialogFragment base that inflates the subclass's layoutId() and then builds a view model. Its
 * class comes from the type argument the subclass passes. onViewCreated runs in a fixed order:
 * cancelable flag, view model, initView, initData. So both hooks may use mViewModel, and initView
 * always runs before initData.
 */
package com.cymevex.support.base.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.cymevex.qhkh.model.BaseViewModel
import java.lang.reflect.ParameterizedType

/**
 * A DialogFragment with a view model of the type its subclass names.
 */
abstract class BaseVmCommonDialogFragment<VM : BaseViewModel>(
    private val layoutId: Int = 0, private val cancelable: Boolean = true
) : DialogFragment() {

    /**
     * Set in onViewCreated; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var mViewModel: VM

    abstract fun layoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initData()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(layoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the constructor flag each time a view is created.
        isCancelable = cancelable
        mViewModel = createViewModel()
        initView(savedInstanceState)
        initData()
    }

    @Suppress("UNCHECKED_CAST")
    private fun createViewModel(): VM {
        // Reads the type argument from the direct superclass. Each concrete dialog must therefore
        // extend this class directly with a concrete VM, or the cast throws.
        val type = javaClass.genericSuperclass as ParameterizedType
        // ViewModelProvider(this) scopes the model to this fragment's ViewModelStore.
        return ViewModelProvider(this).get(type.actualTypeArguments[0] as Class<VM>)
    }
}
