/*
 * Shows a dialog with a title, message, two text buttons and two icons, inflated from the icon
 * dialog layout, together with a builder that records settings and applies them in show. The
 * builder first checks that the context is alive. It then creates the dialog, stores it in a
 * field, and applies message, colours, bold styles, title, button texts and visibility, listeners,
 * icons and cancel flags before showing it. Button clicks go through two private builder methods.
 * Each either hands the dialog and the clicked view's id to a DialogInterface.OnClickListener or
 * dismisses the dialog itself.
 */
package com.melnodex.tuanzhang.base_widget.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnodex.tuanzhang.base_widget.AppResources;
import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils;

public class IconDialog extends AbstractDialog {

    private TextView titleView;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView messageView;
    private View buttonDivider;
    private View titleDivider;
    private ImageView iconView;
    private ImageView secondaryIconView;
    private Context context;

    public IconDialog(Context context, int theme) {
        super(context, theme);
        initViews(context);
    }

    /**
     * Must run from the constructor, because every setter below dereferences the views found here;
     * a layout missing one of these ids leaves that field null.
     */
    private void initViews(Context context) {
        this.context = context;
        setContentView(AppResources.LayoutIds.iconDialog);
        titleView = findViewById(AppResources.IdRes.titleText);
        messageView = findViewById(AppResources.IdRes.messageText);
        positiveButton = findViewById(AppResources.IdRes.positiveButton);
        negativeButton = findViewById(AppResources.IdRes.negativeButton);
        buttonDivider = findViewById(AppResources.IdRes.buttonDivider);
        iconView = findViewById(AppResources.IdRes.primaryIcon);
        secondaryIconView = findViewById(AppResources.IdRes.secondaryIcon);
        titleDivider = findViewById(AppResources.IdRes.titleDivider);
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleDividerVisible(boolean visible) {
        titleDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setIconVisible(boolean visible) {
        iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    public void setSecondaryIconVisible(boolean visible) {
        secondaryIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSecondaryIconResource(int resId) {
        secondaryIconView.setImageResource(resId);
    }

    /**
     * The button divider is shared with setPositiveVisible, so whichever of the two is called last
     * decides whether it shows.
     */
    public void setNegativeVisible(boolean visible) {
        buttonDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        negativeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPositiveVisible(boolean visible) {
        buttonDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        positiveButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Empty or null text hides the title instead of setting it; non-empty text shows it.
     */
    public void setTitleText(String text) {
        if (TextUtils.isEmpty(text)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(text);
        }
    }

    public void setTitleBold(){
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    /**
     * Private, yet IconDialogBuilder can call it, because a nested class can reach its enclosing
     * class's private members.
     */
    private void setNegativeBold(){
        negativeButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    /**
     * centered true centres the text; false aligns it left and centres it vertically.
     */
    public void setMessage(CharSequence message, boolean centered) {
        messageView.setText(message);
        messageView.setGravity(centered ? Gravity.CENTER : (Gravity.CENTER_VERTICAL | Gravity.LEFT));
    }

    /**
     * Empty text hides the button, but any later setNegativeVisible call overrides that
     * visibility.
     */
    public void setNegativeText(String negativeText) {
        if (TextUtils.isEmpty(negativeText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
        }
    }

    public void setPositiveText(String positiveText) {
        if (TextUtils.isEmpty(positiveText)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveText);
        }
    }

    public void setMessageColor(int color) {
        messageView.setTextColor(color);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    /**
     * Mutable settings holder whose setters return the builder for chaining; nothing takes effect
     * until show runs.
     */
    public static class IconDialogBuilder {

        private String title;
        private CharSequence message;
        private String negativeText;
        private String positiveText;

        private OnDismissListener dismissListener;
        private OnShowListener showListener;
        /**
         * OnClickListener here resolves to DialogInterface.OnClickListener, inherited through
         * Dialog, so listeners receive the dialog and an int.
         */
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;

        private Context context;
        /**
         * Both icon ids use 0 to mean hidden.
         */
        private int iconResId = 0;
        private int secondaryIconResId = 0;
        private int spareResId = 0;
        private int spareIntValue = 0;
        private Boolean canceledOnTouchOutside = null;
        private Boolean cancelable = null;
        /**
         * Unboxed in show, so a null passed to the setters makes show throw NullPointerException.
         */
        private Boolean negativeVisible = true;
        private Boolean positiveVisible = true;
        /**
         * One-way flags: their setters can only turn bold on.
         */
        private boolean titleBold = false;
        private boolean negativeBold = false;

        public IconDialogBuilder(Context context) {
            this.context = context;
        }

        public IconDialogBuilder setPositiveVisible(Boolean positiveVisible) {
            this.positiveVisible = positiveVisible;
            return this;
        }

        public IconDialogBuilder setNegativeVisible(Boolean negativeVisible) {
            this.negativeVisible = negativeVisible;
            return this;
        }

        public IconDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public IconDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public IconDialogBuilder setIconResource(int resId) {
            this.secondaryIconResId = resId;
            return this;
        }


        public IconDialogBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public IconDialogBuilder setPositiveListener(OnClickListener click) {
            this.positiveListener = click;
            return this;
        }

        public IconDialogBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public IconDialogBuilder setNegativeListener(OnClickListener click) {
            this.negativeListener = click;
            return this;
        }

        public IconDialogBuilder setCancelable(boolean cancel) {
            this.cancelable = cancel;
            return this;
        }

        public IconDialogBuilder setTitleBold() {
            this.titleBold = true;
            return this;
        }

        public IconDialogBuilder setNegativeBold() {
            this.negativeBold = true;
            return this;
        }

        /**
         * Returns without creating or showing anything when LifecycleUtils reports the context as
         * not alive.
         */
        public void show() {
            if (!LifecycleUtils.isContextAlive(context))
                return;

            dialog = new IconDialog(context, AppResources.StyleIds.dialogTheme);
            // hasTitle is true when the message is empty. The message view then gets "" and the
            // title divider is hidden.
            boolean hasTitle = TextUtils.isEmpty(message);
            dialog.setMessage(hasTitle ? "" : message, true);
            dialog.setTitleDividerVisible(!hasTitle);
            // The message colour comes from one of two colour resources, picked by whether a title
            // is set.
            dialog.setMessageColor(!TextUtils.isEmpty(title) ? context.getResources().getColor(AppResources.ColorIds.messageColorWithTitle) :
                    context.getResources().getColor(AppResources.ColorIds.messageColorNoTitle));
            // Bold flags only ever add bold; without them the layout's typeface stays.
            if (titleBold)
                dialog.setTitleBold();

            if (negativeBold)
                dialog.setNegativeBold();

            // setTitleText already shows or hides by emptiness; setTitleVisible applies the same
            // test again.
            dialog.setTitleText(title);
            dialog.setTitleVisible(!TextUtils.isEmpty(title));
            dialog.setNegativeText(TextUtils.isEmpty(positiveText) ? context.getString(AppResources.StringIds.defaultNegativeText) : positiveText);
            // Each button text is non-empty after the fallback to a default string, so
            // setNegativeText always makes the button visible. The visibility flag applied right
            // after decides the final state, and the shared divider follows whichever visibility
            // call runs last.
            dialog.setNegativeVisible(negativeVisible);
            dialog.setPositiveText(TextUtils.isEmpty(negativeText) ? context.getString(AppResources.StringIds.defaultPositiveText) : negativeText);
            dialog.setPositiveVisible(positiveVisible);
            dialog.setNegativeListener((negativeView) -> onPositiveClicked(negativeView));

            dialog.setPositiveListener((positiveView) -> onNegativeClicked(positiveView));

            // A null listener leaves the new dialog without a dismiss listener.
            dialog.setOnDismissListener(dismissListener);
            if (showListener != null) {
                dialog.setOnShowListener(showListener);
            }

            // An id of 0 hides the primary icon; any other id shows it with that image.
            if (iconResId != 0) {
                dialog.setIconVisible(true);
                dialog.setIconResource(iconResId);
            } else {
                dialog.setIconVisible(false);
            }

            // The same rule applies to the secondary icon.
            if (secondaryIconResId != 0) {
                dialog.setSecondaryIconVisible(true);
                dialog.setSecondaryIconResource(secondaryIconResId);
            } else {
                dialog.setSecondaryIconVisible(false);
            }

            // Cancel flags are applied only when set; null keeps the theme and Dialog defaults.
            if (canceledOnTouchOutside != null) {
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            }

            if (cancelable != null) {
                dialog.setCancelable(cancelable);
            }

            dialog.show();
        }

        /**
         * With a listener, the dialog stays open unless the listener dismisses it, and the int
         * passed is the clicked view's id, not a DialogInterface button constant. Without a
         * listener the click just dismisses.
         */
        private void onPositiveClicked(View negativeView) {
            if (positiveListener != null) {
                positiveListener.onClick(dialog, negativeView.getId());
            } else {
                dialog.dismiss();
            }
        }

        /**
         * Same pattern for the other listener: delegate if one is set, otherwise dismiss.
         */
        private void onNegativeClicked(View positiveView) {
            if (negativeListener != null) {
                negativeListener.onClick(dialog, positiveView.getId());
            } else {
                dialog.dismiss();
            }
        }

        /**
         * Null until show runs, and each show replaces it; both click handlers read it at the
         * moment of the click.
         */
        private IconDialog dialog;
    }
}
