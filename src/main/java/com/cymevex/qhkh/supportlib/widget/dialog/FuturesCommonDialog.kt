/*
 * Builds a modal dialog with an optional title, either text content or a caller-supplied view, and
 * up to two buttons. The Builder's setters only store values and return the builder for chaining.
 * create() turns those values into a FuturesCommonDialog backed by
 * SupportFuturesCommonDialogBinding, and show() creates and shows one in a single call. Button,
 * cancel and dismiss handlers read the builder's callback fields when they fire, not when create()
 * runs, so later builder changes still reach dialogs it already made. Width follows the
 * orientation at create time, while the fullscreen flag is decided after the dialog is shown.
 */
package com.cymevex.qhkh.supportlib.widget.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.cymevex.qhkh.R
import com.cymevex.qhkh.databinding.SupportFuturesCommonDialogBinding
import com.cymevex.qhkh.supportlib.ext.getScreenWidth
import com.cymevex.qhkh.supportlib.ext.gone
import com.cymevex.qhkh.supportlib.ext.isLandScape
import com.cymevex.qhkh.supportlib.ext.visible

open class FuturesCommonDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    class Builder(private val mContext: Context) {
        private var onPositiveClick: ((FuturesCommonDialog) -> Unit)? = null
        private var onNegativeClick: ((FuturesCommonDialog) -> Unit)? = null
        private var onCancelListener: ((FuturesCommonDialog) -> Unit)? = null
        private var onDismissListener: ((FuturesCommonDialog) -> Unit)? = null

        private var title: String = ""
        private var titleGravity: Int = Gravity.CENTER
        private var contentView: View? = null
        private var content: CharSequence = ""
        private var contentGravity: Int = Gravity.CENTER
        private var showPositiveBtn: Boolean = true
        private var positiveText: String = "\u786e\u5b9a"
        private var showNegativeBtn: Boolean = true
        private var negativeText: String = "\u53d6\u6d88"
        private var clickAutoDismiss: Boolean = true

        private var cancelable: Boolean = false
        private var canceledOnTouchOutside: Boolean = true

        fun setTitle(@StringRes stringRes: Int): Builder {
            this.title = mContext.getString(stringRes)
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setTitleGravity(titleGravity: Int): Builder {
            this.titleGravity = titleGravity
            return this
        }

        /**
         * Inflated with no parent, so the layout's root layout_ attributes are dropped; a fresh
         * view is inflated on each call.
         */
        fun setContentView(@LayoutRes layoutId: Int): Builder {
            this.contentView = LayoutInflater.from(mContext).inflate(layoutId, null)
            return this
        }

        fun setContentView(contentView: View): Builder {
            this.contentView = contentView
            return this
        }

        fun setContent(@StringRes id: Int): Builder {
            this.content = mContext.getString(id)
            return this
        }

        fun setContent(content: CharSequence): Builder {
            this.content = content
            return this
        }

        fun setContentGravity(contentGravity: Int): Builder {
            this.contentGravity = contentGravity
            return this
        }

        fun showPositiveBtn(showPositiveBtn: Boolean = true): Builder {
            this.showPositiveBtn = showPositiveBtn
            return this
        }

        fun setPositiveText(@StringRes id: Int): Builder {
            this.positiveText = mContext.getString(id)
            return this
        }

        fun setPositiveText(positiveText: String): Builder {
            this.positiveText = positiveText
            return this
        }

        fun showNegativeBtn(showNegativeBtn: Boolean = true): Builder {
            this.showNegativeBtn = showNegativeBtn
            return this
        }

        fun setNegativeText(@StringRes id: Int): Builder {
            this.negativeText = mContext.getString(id)
            return this
        }

        fun setNegativeText(negativeText: String): Builder {
            this.negativeText = negativeText
            return this
        }

        fun setCancelable(cancelable: Boolean = true): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean = true): Builder {
            this.canceledOnTouchOutside = canceledOnTouchOutside
            return this
        }

        /**
         * 设置点击后是否自动消失,默认是true
         */
        fun setClickAutoDismiss(clickAutoDismiss: Boolean = true): Builder {
            this.clickAutoDismiss = clickAutoDismiss
            return this
        }

        /**
         * 点击确定的回调
         */
        fun setOnPositiveClick(onPositiveClick: ((dialog: FuturesCommonDialog) -> Unit)? = null): Builder {
            // The dialog is passed in so that, with clickAutoDismiss off, the callback can dismiss
            // it itself.
            this.onPositiveClick = onPositiveClick
            return this
        }

        /**
         * 点击取消的回调
         */
        fun setOnNegativeClick(onNegativeClick: ((dialog: FuturesCommonDialog) -> Unit)? = null): Builder {
            this.onNegativeClick = onNegativeClick
            return this
        }

        fun setOnCancelListener(onCancelListener: ((dialog: FuturesCommonDialog) -> Unit)? = null): Builder {
            this.onCancelListener = onCancelListener
            return this
        }

        fun setOnDismissListener(onDismissListener: ((dialog: FuturesCommonDialog) -> Unit)? = null): Builder {
            this.onDismissListener = onDismissListener
            return this
        }

        fun create(): FuturesCommonDialog {
            val dialog = FuturesCommonDialog(mContext, R.style.CommonDialog)
            val binding = SupportFuturesCommonDialogBinding.inflate(LayoutInflater.from(mContext))
            dialog.window?.setWindowAnimations(android.R.style.Animation_Dialog)

            binding.title.apply {
                // An empty title hides the title view and swaps the spacers, showing
                // fakeSpaceWithoutTitle in place of fakeSpaceWithTitle.
                if (title.isEmpty()) {
                    visibility = View.GONE
                    binding.fakeSpaceWithTitle.gone()
                    binding.fakeSpaceWithoutTitle.visible()
                } else {
                    visibility = View.VISIBLE
                    binding.fakeSpaceWithTitle.visible()
                    binding.fakeSpaceWithoutTitle.gone()
                }
                gravity = titleGravity
                text = title
            }

            // apply returns the non-null view, so the run branch executes only when no content
            // view was set; a custom view therefore ignores content and contentGravity.
            contentView?.apply {
                // Clears whatever the scroll view holds, since a NestedScrollView accepts only one
                // direct child.
                binding.nestedScrollView.removeAllViews()
                (parent as? ViewGroup)?.removeView(this)
                // The view is detached from any earlier parent first, because addView throws if
                // the child already has one, for example when the same view is reused across two
                // create() calls.
                binding.nestedScrollView.addView(this)
            } ?: kotlin.run {
                binding.content.apply {
                    gravity = contentGravity
                    text = content
                }
            }

            binding.apply {
                positiveBtn.apply {
                    visibility = if (showPositiveBtn) View.VISIBLE else View.GONE
                    text = positiveText
                    setOnClickListener {
                        // onPositiveClick and clickAutoDismiss are read from the builder at click
                        // time, and the callback runs before the dismiss.
                        onPositiveClick?.invoke(dialog)
                        if (clickAutoDismiss) dialog.dismiss()
                    }
                }

                negativeBtn.apply {
                    visibility = if (showNegativeBtn) View.VISIBLE else View.GONE
                    text = negativeText
                    setOnClickListener {
                        onNegativeClick?.invoke(dialog)
                        if (clickAutoDismiss) dialog.dismiss()
                    }
                }

                // The divider shows only when both buttons are visible; for example,
                // showNegativeBtn(false) hides it.
                verticalDivider.visibility =
                    if (positiveBtn.visibility == View.GONE || negativeBtn.visibility == View.GONE) View.GONE else View.VISIBLE
            }

            // cancelable defaults to false, so back-press cancel is off unless enabled.
            // canceledOnTouchOutside defaults to true, but it can only act once the dialog is
            // cancelable; it is set first because setting it true also makes the dialog cancelable.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            dialog.setCancelable(cancelable)

            // Fires on cancel (back press, outside touch or cancel()); a cancel also dismisses, so
            // it reaches the dismiss callback below as well.
            dialog.setOnCancelListener {
                onCancelListener?.invoke(dialog)
            }
            dialog.setOnDismissListener {
                onDismissListener?.invoke(dialog)
            }

            // 横屏时显示后设置全屏标志
            dialog.setOnShowListener {
                // Posting to the decor view defers the orientation check to a later pass of the
                // main thread's queue, after the dialog has been shown.
                dialog.window?.decorView?.post {
                    if (isLandScape) {
                        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    }
                }
            }

            dialog.setContentView(
                binding.root, ViewGroup.LayoutParams(
                    if (mContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    } else (getScreenWidth(mContext) * 0.8f).toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )

            return dialog
        }

        fun show() {
            // Any Exception thrown while creating or showing, such as a BadTokenException when the
            // context's window is gone, is only printed. No dialog reference is returned.
            try {
                create().show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

}
