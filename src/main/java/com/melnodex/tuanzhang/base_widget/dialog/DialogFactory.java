/*
 * Builds a StandardDialog from settings gathered on a fluent builder. The setters only record
 * values, and no view is touched until create. create inflates the dialog and applies message,
 * title, buttons, listeners, icon and cancel behaviour in a fixed order. It also wraps both button
 * listeners so the dialog dismisses after a click. show is create followed by show on the result.
 */
package com.melnodex.tuanzhang.base_widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.melnodex.tuanzhang.base_widget.AppResources;

public class DialogFactory {
    /**
     * The builder's constructor is private, so this is the only way to obtain one.
     */
    public static DialogBuilder createBuilder(Context context) {
        return new DialogBuilder(context);
    }

    public static class DialogBuilder {
        private CharSequence title;
        private CharSequence message;
        private CharSequence negativeText;
        private String positiveText;
        /**
         * Defaults to true, so the button bar shows unless it is turned off.
         */
        private boolean buttonBarVisible = true;
        private DialogInterface.OnShowListener showListener;
        private DialogInterface.OnDismissListener dismissListener;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private Context context;
        private boolean linkifyMessage;
        /**
         * 0 means the title keeps the colour from the layout.
         */
        private int titleColor;
        private Typeface titleTypeface;
        private int contentPadding;
        /**
         * 0 makes create hide the icon.
         */
        private int iconResId = 0;
        /**
         * null leaves Dialog's own setting untouched; create applies these only when they are set.
         */
        private Boolean canceledOnTouchOutside = null;
        private Boolean cancelable = null;
        private int buttonColor;

        private DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setLinkifyMessage(boolean linkifyMessage) {
            this.linkifyMessage = linkifyMessage;
            return this;
        }

        public DialogBuilder setNegativeText(String negative) {
            this.negativeText = negative;
            return this;
        }

        public DialogBuilder setPositiveListener(View.OnClickListener click) {
            this.positiveListener = click;
            return this;
        }

        public DialogBuilder setPositiveText(String positive) {
            this.positiveText = positive;
            return this;
        }

        public DialogBuilder setNegativeListener(View.OnClickListener click) {
            this.negativeListener = click;
            return this;
        }

        /**
         * Shares the cancelable field with setCloseable, so whichever is called last wins.
         */
        public DialogBuilder setCancelable(boolean canCancel) {
            this.cancelable = canCancel;
            return this;
        }

        public DialogBuilder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public DialogBuilder setTitleTypeface(Typeface typeface) {
            this.titleTypeface = typeface;
            return this;
        }

        public DialogBuilder setButtonBarVisible(boolean buttonBarVisible) {
            this.buttonBarVisible = buttonBarVisible;
            return this;
        }

        /** Text colour of both buttons; 0 keeps the layout's colours. */
        public DialogBuilder setButtonColor(int buttonColor) {
            this.buttonColor = buttonColor;
            return this;
        }

        /** Typeface of the title. */
        public DialogBuilder setTypeface(Typeface typeface) {
            this.titleTypeface = typeface;
            return this;
        }

        /**
         * A later setCloseable(false) overrides this to false.
         */
        public DialogBuilder setOutsideCancelable(boolean outsideCancelable) {
            this.canceledOnTouchOutside = outsideCancelable;
            return this;
        }

        /** false keeps back and outside touches from closing the dialog. */
        public DialogBuilder setCloseable(boolean closeable) {
            this.cancelable = closeable;
            if (!closeable) {
                this.canceledOnTouchOutside = false;
            }
            return this;
        }

        public ControllableDialog create() {
            final ControllableDialog dialog = new StandardDialog(context, AppResources.StyleIds.dialogTheme);
            // hasTitle is true when the message is empty. The message view is then given "" and
            // the title divider is hidden; with a message the divider shows.
            boolean hasTitle = TextUtils.isEmpty(message);
            dialog.setMessage(hasTitle ? "" : message, true);
            dialog.setTitleDividerVisible(!hasTitle);
            // Message text is 14 dp under a title and 17 dp when it stands alone.
            dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, !TextUtils.isEmpty(title) ? 14.0F : 17.0F);

            if (linkifyMessage)
                dialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());

            // One of two fixed colours, chosen by the same title test as the text size.
            dialog.setMessageColor(!TextUtils.isEmpty(title) ? 0xFF58595B : 0xFF151516);
            // StandardDialog.setTitle already hides the view for empty text; setTitleVisible below
            // applies the same rule again.
            dialog.setTitle(title);

            if (titleColor != 0) {
                dialog.setTitleColor(titleColor);
            }

            if (titleTypeface != null) {
                dialog.setTitleTypeface(titleTypeface);
            }

            dialog.setButtonBarVisible(buttonBarVisible);
            dialog.setTitleVisible(!TextUtils.isEmpty(title));
            // Text is set before visibility. Both visibility calls write the shared button
            // divider, so the positive call, which runs last, decides whether the divider shows.
            // Hiding either button also gives the other one the single-button background.
            dialog.setNegativeText(negativeText);
            dialog.setNegativeVisible(!TextUtils.isEmpty(negativeText));
            dialog.setPositiveText(positiveText);
            dialog.setPositiveVisible(!TextUtils.isEmpty(positiveText));
            // Each wrapper runs the caller's listener, if any, then dismisses, so every button
            // click closes the dialog even when no listener was set.
            dialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null)
                        negativeListener.onClick(v);
                    dialog.dismiss();
                }
            });

            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null)
                        positiveListener.onClick(v);
                    dialog.dismiss();
                }
            });

            // Passed even when null, which leaves the dialog with no dismiss listener.
            dialog.setOnDismissListener(dismissListener);

            if (showListener != null) {
                dialog.setOnShowListener(showListener);
            }

            if (iconResId != 0) {
                dialog.setIconVisible(true);
                dialog.setIconResource(iconResId);
            } else {
                dialog.setIconVisible(false);
            }

            // When these are left null, the theme and Dialog defaults stay.
            if (canceledOnTouchOutside != null) {
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            }

            if (cancelable != null) {
                dialog.setCancelable(cancelable);
            }

            // Both button views are found by id and cast to TextView, so the layout must keep them
            // as TextViews.
            if (buttonColor != 0) {
                ((TextView) dialog.findViewById(AppResources.IdRes.positiveButton)).setTextColor(buttonColor);
                ((TextView) dialog.findViewById(AppResources.IdRes.negativeButton)).setTextColor(buttonColor);
            }

            // setContentPadding does nothing in ControllableDialog unless the concrete dialog
            // overrides it.
            if (contentPadding != 0){
                dialog.setContentPadding(contentPadding);
            }

            return dialog;
        }

        /**
         * Builds a new dialog on every call; the builder keeps no reference to it.
         */
        public void show() {
            create().show();
        }
    }
}
