package com.cymevex.qhkh.supportlib.widget.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import com.cymevex.qhkh.R
import com.cymevex.qhkh.databinding.MainDialogPrivacyPolicyBinding
import com.cymevex.qhkh.model.PrivacyPolicyViewModel
import com.cymevex.qhkh.provider.KtxActivityManger
import com.cymevex.qhkh.supportlib.util.DataStoreUtil

/**
 * The style value is passed to the view model in initData. STYLE_NONE marks that the policy was
 * already agreed to.
 */
class PrivacyPolicyDialog(val style: Int) :
    BaseVmDbCommonDialogFragment<PrivacyPolicyViewModel, MainDialogPrivacyPolicyBinding>(
        1, false
    ) {

    var onAgreeClickListener: (() -> Unit)? = null

    override fun layoutId(): Int = R.layout.main_dialog_privacy_policy

    override fun initData() {
        mDatabind.apply {
            clickProxy = ClickProxy()

            mViewModel.apply {
                // postValue delivers asynchronously, so observers see the style on a later
                // main-thread pass, not during initData.
                showStyle.postValue(style)
            }
            viewModel = mViewModel
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.privacyPolicyContent.apply {
            highlightColor = Color.TRANSPARENT
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    inner class ClickProxy {
        /* 同意并继续 */
        fun agreeAndContinue() {
            // The flag is saved synchronously before the listener runs, so code in the listener
            // already reads the agreed state.
            DataStoreUtil.saveDataSync("agree_privacy_policy", true)
            onAgreeClickListener?.invoke()
            // The state-loss variant avoids a crash when the user taps after the host has saved
            // its state.
            this@PrivacyPolicyDialog.dismissAllowingStateLoss()
        }

        /* 不同意 */
        fun disAgree() {
            mDatabind.apply {
                // The view model decides how to react to a disagree. The dialog itself stays open.
                mViewModel.clickDisagree.postValue(true)
            }
        }

        /* 退出应用 */
        fun exitApp() {
            KtxActivityManger.exitApp()
        }
    }

    companion object {
        private const val STYLE_DEFAULT = 0
        const val STYLE_NONE = -1
        /**
         * Reads the same key that agreeAndContinue writes, so after agreeing this returns
         * STYLE_NONE.
         */
        fun getShowPrivacyPolicyDialogStyle(): Int {
            return if (DataStoreUtil.readDataSync(
                    "agree_privacy_policy", false
                )
            ) STYLE_NONE else {
                STYLE_DEFAULT
            }
        }
    }

}
