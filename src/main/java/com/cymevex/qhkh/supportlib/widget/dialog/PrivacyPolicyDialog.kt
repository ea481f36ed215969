/*
 * Shows the privacy-policy prompt as a data-bound dialog fragment and records the user's consent.
 * initData hands the binding a ClickProxy and the view model and posts the display style. initView
 * rewires the links in the policy text to open ProtocolActivity. Agreeing stores the flag that
 * getShowPrivacyPolicyDialogStyle reads, then notifies onAgreeClickListener and dismisses;
 * disagreeing only posts to the view model.
 */
package com.cymevex.qhkh.supportlib.widget.dialog

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import com.cymevex.qhkh.R
import com.cymevex.qhkh.databinding.MainDialogPrivacyPolicyBinding
import com.cymevex.qhkh.model.PrivacyPolicyViewModel
import com.cymevex.qhkh.provider.KtxActivityManger
import com.cymevex.qhkh.supportlib.util.DataStoreUtil
import com.cymevex.qhkh.view.ProtocolActivity

class PrivacyPolicyDialog(val style: Int) :
    BaseVmDbCommonDialogFragment<PrivacyPolicyViewModel, MainDialogPrivacyPolicyBinding>(
        1, false
    ) {

    var onAgreeClickListener: (() -> Unit)? = null

    /**
     * onCreateView in BaseVmDbCommonDialogFragment inflates from this method, not from the
     * constructor's layoutId argument.
     */
    override fun layoutId(): Int = R.layout.main_dialog_privacy_policy

    override fun initData() {
        mDatabind.apply {
            clickProxy = ClickProxy()

            mViewModel.apply {
                // postValue delivers on the main thread later, so observers see the style after
                // this call returns.
                showStyle.postValue(style)
            }
            viewModel = mViewModel
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.privacyPolicyContent.apply {
            // A transparent highlight keeps a tapped link from showing a coloured selection
            // background, and LinkMovementMethod is what makes the spans respond to taps.
            highlightColor = Color.TRANSPARENT
            movementMethod = LinkMovementMethod.getInstance()
            // Each link opens ProtocolActivity with its title and address.
            val titles = mapOf(ProtocolActivity.USER_AGREEMENT_URL to "用户协议", ProtocolActivity.PRIVACY_POLICY_URL to "隐私政策")
            text = SpannableString(text).apply {
                // getSpans returns an array, so spans can be added and removed while iterating.
                // Each URLSpan is replaced by a ClickableSpan over the same range and flags, and
                // removing it stops the URLSpan's own click action. A URL missing from titles
                // sends a null title.
                getSpans(0, length, URLSpan::class.java).forEach { link ->
                    setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) = widget.context.startActivity(
                            Intent(widget.context, ProtocolActivity::class.java)
                                .putExtra(ProtocolActivity.PROTOCOL_TITLE, titles[link.url])
                                .putExtra(ProtocolActivity.PROTOCOL_URL, link.url))
                    }, getSpanStart(link), getSpanEnd(link), getSpanFlags(link))
                    removeSpan(link)
                }
            }
        }
    }

    inner class ClickProxy {
        /* 同意并继续 */
        fun agreeAndContinue() {
            // Saved synchronously before the listener runs, so a style check made from inside the
            // listener already returns STYLE_NONE.
            DataStoreUtil.saveDataSync("agree_privacy_policy", true)
            onAgreeClickListener?.invoke()
            // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss can raise
            // after the host's state has been saved.
            this@PrivacyPolicyDialog.dismissAllowingStateLoss()
        }

        /* 不同意 */
        fun disAgree() {
            mDatabind.apply {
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
        fun getShowPrivacyPolicyDialogStyle(): Int {
            // Returns STYLE_NONE (-1) once agreement has been stored and STYLE_DEFAULT (0)
            // otherwise; a missing key reads as false.
            return if (DataStoreUtil.readDataSync(
                    "agree_privacy_policy", false
                )
            ) STYLE_NONE else {
                STYLE_DEFAULT
            }
        }
    }

}
