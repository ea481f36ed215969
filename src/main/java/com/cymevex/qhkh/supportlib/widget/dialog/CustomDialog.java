/*
 * Builds a dialog from a single inflated material-style layout. The nested Builder records title,
 * icon, one message source, up to three buttons, an error code, listeners and flags through
 * chained setters. Nothing touches views until create(), which makes a new CustomDialog with the
 * support_custom_dialog theme, copies that configuration onto it, hides each part whose value is
 * empty, and wires button clicks to the caller's listener followed by an optional dismiss. show()
 * and show(String) both call create() first; the second displays through the keyed path inherited
 * from JhDialog.
 */
package com.cymevex.qhkh.supportlib.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cymevex.qhkh.R;

/**
 * Adds nothing to BaseDialog beyond its constructors; all configuration is done by Builder.
 */
public class CustomDialog extends BaseDialog {

    protected CustomDialog(Context context) {
        super(context);
    }

    protected CustomDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Each setter returns this for chaining, and calling a setter twice keeps the last value. The
     * String and int overloads of title, message and each button write the same field, so
     * whichever is called later wins.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String neutralButtonText;
        private String positiveButtonText;
        private String negativeButtonText;
        private String htmlMessage;
        private String errorCode;
        private boolean needShowClose;
        private boolean mStack;
        private boolean mCancelable;
        private boolean mCanceledOnTouchOutside;
        /**
         * Read when a button is clicked, not when create() runs, so changing it on this builder
         * afterwards also changes dialogs already built from it.
         */
        private boolean mClickAutoDismiss;
        private OnKeyListener mOnKeyListener;
        private OnCancelListener mOnCancelListener;
        private OnDismissListener mOnDismissListener;
        private View contentView;
        private Drawable icon;
        private DialogInterface.OnClickListener neutralButtonClickListener;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private View.OnClickListener errorCodeClickListener;
        private SpannableString spannableMessage;
        /**
         * A value of zero or less means the layout's own message gravity is kept; create() applies
         * it only when greater than zero.
         */
        private int gravity;
        /**
         * Holds a colour resource id, not an ARGB value, because create() resolves it with
         * ContextCompat.getColor.
         */
        private int mPositiveButtonTextColor;

        /**
         * Defaults: buttons dismiss the dialog on click, buttons sit in the horizontal row, back
         * and outside touch both cancel, no close icon, no message gravity override.
         */
        public Builder(Context context) {
            this.mClickAutoDismiss = true;
            this.mStack = false;
            this.mCancelable = true;
            this.mCanceledOnTouchOutside = true;
            this.needShowClose = false;
            this.gravity = -1;
            this.mPositiveButtonTextColor = R.color.material_dialog_positive_button_textcolor;
            this.context = context;
        }

        public CustomDialog.Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public CustomDialog.Builder setMessageGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * A null or empty code hides the error-code view in create(); the listener is optional and
         * runs after the code is written on tap.
         */
        public CustomDialog.Builder setErrorCode(String errorCode, View.OnClickListener listener) {
            this.errorCode = errorCode;
            this.errorCodeClickListener = listener;
            return this;
        }

        public CustomDialog.Builder setHtmlMessage(String htmlMessage) {
            this.htmlMessage = htmlMessage;
            return this;
        }

        public CustomDialog.Builder setSpannableMessage(SpannableString spannableMessage) {
            this.spannableMessage = spannableMessage;
            return this;
        }

        public CustomDialog.Builder setShowClose(boolean show) {
            this.needShowClose = show;
            return this;
        }

        public CustomDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public CustomDialog.Builder setCancelable(boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        public CustomDialog.Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public CustomDialog.Builder setButtonStack(boolean stack) {
            this.mStack = stack;
            return this;
        }

        public CustomDialog.Builder setClickAutoDismiss(boolean autoDismiss) {
            this.mClickAutoDismiss = autoDismiss;
            return this;
        }

        /**
         * Pass a colour resource id; a raw colour int would be looked up as a resource id.
         */
        public CustomDialog.Builder setPositiveButtonTextColor(int textColor) {
            this.mPositiveButtonTextColor = textColor;
            return this;
        }

        public CustomDialog.Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        public CustomDialog.Builder setIcon(int icon) {
            // Resolves the drawable immediately through the deprecated Resources.getDrawable,
            // hence the lint suppression; an id that does not exist makes this throw
            // Resources.NotFoundException.
            this.icon = this.context.getResources().getDrawable(icon);
            return this;
        }

        /**
         * Used only when message, HTML message and spannable message are all empty. It is added to
         * the content root, so like any Android view it must not already have a parent when
         * create() runs.
         */
        public CustomDialog.Builder setView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public CustomDialog.Builder setTitle(int titleId) {
            this.title = (String) this.context.getText(titleId);
            return this;
        }

        public CustomDialog.Builder setMessage(int messageId) {
            this.message = (String) this.context.getText(messageId);
            return this;
        }

        public CustomDialog.Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) this.context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public CustomDialog.Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public CustomDialog.Builder setNeutralButton(int neutralButtonText, DialogInterface.OnClickListener listener) {
            this.neutralButtonText = (String) this.context.getText(neutralButtonText);
            this.neutralButtonClickListener = listener;
            return this;
        }

        public CustomDialog.Builder setNeutralButton(String neutralButtonText, DialogInterface.OnClickListener listener) {
            this.neutralButtonText = neutralButtonText;
            this.neutralButtonClickListener = listener;
            return this;
        }

        public CustomDialog.Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) this.context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog.Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            this.mOnCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            this.mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setOnKeyListener(OnKeyListener onKeyListener) {
            this.mOnKeyListener = onKeyListener;
            return this;
        }


        /**
         * Each call inflates a new layout and makes a new dialog, so one builder can produce
         * several dialogs that share its settings and listeners.
         */
        @SuppressLint("InflateParams")
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The themed constructor is used, and BaseDialog's constructor then makes the window
            // background transparent.
            CustomDialog dialog = new CustomDialog(this.context, R.style.support_custom_dialog);
            dialog.setCancelable(this.mCancelable);
            dialog.setCanceledOnTouchOutside(this.mCanceledOnTouchOutside);
            // Only non-null listeners are passed on; unset ones leave the dialog's defaults in
            // place.
            if (this.mOnCancelListener != null) {
                dialog.setOnCancelListener(this.mOnCancelListener);
            }

            if (this.mOnDismissListener != null) {
                dialog.setOnDismissListener(this.mOnDismissListener);
            }

            if (this.mOnKeyListener != null) {
                dialog.setOnKeyListener(this.mOnKeyListener);
            }

            // Inflated with a null parent because setContentView later attaches it to the dialog
            // window; the InflateParams suppression covers this.
            View layout = inflater.inflate(R.layout.layout_material_dialog, null);
            TextView _title = (TextView) layout.findViewById(R.id.title);
            TextView _message = (TextView) layout.findViewById(R.id.message);
            // The close icon always dismisses, regardless of mClickAutoDismiss. When needShowClose
            // is false its visibility is left as the layout defines it.
            if (this.needShowClose) {
                ImageView _close = (ImageView) layout.findViewById(R.id.iv_close_dialog);
                _close.setVisibility(View.VISIBLE);
                _close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            TextView tv_error_code = (TextView) layout.findViewById(R.id.tv_error_code);

            // 设置按钮是否纵向显示
            LinearLayout buttonLayout;
            TextView _positiveButton;
            TextView _negativeButton;
            TextView _neutralButton;
            // The layout holds both a horizontal and a stacked button row. mStack decides which
            // row and which three TextViews are filled, and only the chosen row's visibility is
            // changed below.
            if (this.mStack) {
                buttonLayout = (LinearLayout) layout.findViewById(R.id.buttonLayout_stack);
                _positiveButton = (TextView) layout.findViewById(R.id.btn_p_stack);
                _negativeButton = (TextView) layout.findViewById(R.id.btn_n_stack);
                _neutralButton = (TextView) layout.findViewById(R.id.btn_m_stack);
            } else {
                buttonLayout = (LinearLayout) layout.findViewById(R.id.buttonLayout);
                _positiveButton = (TextView) layout.findViewById(R.id.btn_p);
                _negativeButton = (TextView) layout.findViewById(R.id.btn_n);
                _neutralButton = (TextView) layout.findViewById(R.id.btn_m);
            }
            // Resolves the stored colour resource id; it is applied even if the positive button
            // ends up hidden.
            _positiveButton.setTextColor(ContextCompat.getColor(context, mPositiveButtonTextColor));

            ImageView _icon = (ImageView) layout.findViewById(R.id.icon);
            View _layout_title = layout.findViewById(R.id.layout_title);

            // A null icon hides the icon view; otherwise the drawable is shown.
            if (this.icon == null) {
                _icon.setVisibility(View.GONE);
            } else {
                _icon.setImageDrawable(this.icon);
                _icon.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(this.title)) {
                _title.setVisibility(View.GONE);
            } else {
                _title.setText(this.title);
                _title.setVisibility(View.VISIBLE);
            }

            // The title row is hidden only when both icon and title are hidden. Example: icon set
            // and title empty gives a visible row showing just the icon.
            if (_icon.getVisibility() == View.GONE && _title.getVisibility() == View.GONE) {
                _layout_title.setVisibility(View.GONE);
            } else {
                _layout_title.setVisibility(View.VISIBLE);
            }

            // Null or empty text hides the button, and any listener given for it is then never
            // attached.
            if (TextUtils.isEmpty(this.positiveButtonText)) {
                _positiveButton.setVisibility(View.GONE);
            } else {
                _positiveButton.setVisibility(View.VISIBLE);
                _positiveButton.setText(this.positiveButtonText);
                // Without a listener the click only dismisses, and does nothing at all when
                // mClickAutoDismiss is false.
                if (this.positiveButtonClickListener == null) {
                    _positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (CustomDialog.Builder.this.mClickAutoDismiss) {
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    _positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The caller's listener runs before the dismiss and receives this
                            // dialog with BUTTON_POSITIVE, so it can still read the dialog's
                            // views.
                            CustomDialog.Builder.this.positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            if (CustomDialog.Builder.this.mClickAutoDismiss) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }

            // Same handling as the positive button, reporting BUTTON_NEGATIVE.
            if (TextUtils.isEmpty(this.negativeButtonText)) {
                _negativeButton.setVisibility(View.GONE);
            } else {
                _negativeButton.setVisibility(View.VISIBLE);
                _negativeButton.setText(this.negativeButtonText);
                if (this.negativeButtonClickListener == null) {
                    _negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (CustomDialog.Builder.this.mClickAutoDismiss) {
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    _negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomDialog.Builder.this.negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            if (CustomDialog.Builder.this.mClickAutoDismiss) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }

            // Same handling again, reporting BUTTON_NEUTRAL.
            if (TextUtils.isEmpty(this.neutralButtonText)) {
                _neutralButton.setVisibility(View.GONE);
            } else {
                _neutralButton.setVisibility(View.VISIBLE);
                _neutralButton.setText(this.neutralButtonText);
                if (this.neutralButtonClickListener == null) {
                    _neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (CustomDialog.Builder.this.mClickAutoDismiss) {
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    _neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomDialog.Builder.this.neutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                            if (CustomDialog.Builder.this.mClickAutoDismiss) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }

            // With no button text at all, the whole chosen button row is hidden.
            if (TextUtils.isEmpty(this.positiveButtonText) && TextUtils.isEmpty(this.negativeButtonText) && TextUtils.isEmpty(this.neutralButtonText)) {
                buttonLayout.setVisibility(View.GONE);
                View _background = layout.findViewById(R.id.material_background);
                // The bottom padding is replaced by the top padding, so the spacing stays even
                // once the button row is gone.
                _background.setPadding(_background.getPaddingLeft(), _background.getPaddingTop(), _background.getPaddingRight(), _background.getPaddingTop());
            } else {
                buttonLayout.setVisibility(View.VISIBLE);
                // In the stacked row, the first child, if present, gets a copy of its layout
                // params with all four margins set to zero.
                if (this.mStack) {
                    View view = buttonLayout.getChildAt(0);
                    if (view != null) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(view.getLayoutParams());
                        lp.setMargins(0, 0, 0, 0);
                        view.setLayoutParams(lp);
                    }
                }
            }

            // The error-code view is made visible here, but its text is set to errorCode only when
            // it is tapped, just before the optional listener runs.
            if (!TextUtils.isEmpty(this.errorCode)) {
                tv_error_code.setVisibility(View.VISIBLE);
                tv_error_code.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        tv_error_code.setText(CustomDialog.Builder.this.errorCode);
                        if (null != CustomDialog.Builder.this.errorCodeClickListener) {
                            CustomDialog.Builder.this.errorCodeClickListener.onClick(v);
                        }
                    }
                });
            } else {
                tv_error_code.setVisibility(View.GONE);
            }

            // Only one message source is used, in this priority: plain message, HTML message,
            // spannable message, content view. For example, if both setMessage and setView were
            // called, the content view is never added. The content view replaces everything in the
            // content root and fills it in both directions.
            if (!TextUtils.isEmpty(this.message)) {
                _message.setText(this.message);
            } else if (!TextUtils.isEmpty(this.htmlMessage)) {
                _message.setText(Html.fromHtml(this.htmlMessage));
            } else if (!TextUtils.isEmpty(this.spannableMessage)) {
                _message.setText(this.spannableMessage);
            } else if (this.contentView != null) {
                ((ViewGroup) layout.findViewById(R.id.message_content_root)).removeAllViews();
                ((ViewGroup) layout.findViewById(R.id.message_content_root)).addView(this.contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                // With no message source and no content view, the whole content area is hidden
                // rather than left empty.
                layout.findViewById(R.id.message_content_root).setVisibility(View.GONE);
            }

            // The default of -1 fails this test, so the layout's gravity stays unless a positive
            // value was set.
            if (this.gravity > 0) {
                _message.setGravity(this.gravity);
            }

            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Any exception from Dialog.show() is swallowed, for example a BadTokenException when the
         * window token is no longer valid. The returned dialog may therefore not be showing;
         * isShowing() tells.
         */
        public CustomDialog show() {
            CustomDialog dialog = this.create();

            try {
                dialog.show();
            } catch (Exception ignored) {
            }

            return dialog;
        }

        /**
         * Same as show(), but displays through JhDialog.show(key), so whether the dialog appears
         * depends on the manager's answer for that key.
         */
        public CustomDialog show(String key) {
            CustomDialog dialog = this.create();

            try {
                dialog.show(key);
            } catch (Exception ignored) {
            }

            return dialog;
        }
    }
}
