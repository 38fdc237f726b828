/*
 * Concrete ControllableDialog that inflates the standard dialog layout and maps each builder
 * operation onto one of its views. The constructor looks up the title, message, buttons, dividers,
 * icon and button bar once. Every setter after that only changes text, colour, typeface,
 * visibility, gravity, background or listeners on those views. DialogFactory.DialogBuilder.create
 * is the caller shown here, and it fixes the order of calls.
 */
package com.melnodex.tuanzhang.base_widget.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnodex.tuanzhang.base_widget.AppResources;

public class StandardDialog extends ControllableDialog {

    private TextView titleView;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView messageView;
    private LinearLayout buttonBar;
    private View buttonDivider;
    private View titleDivider;
    private ImageView iconView;
    private Context context;

    public StandardDialog(Context context, int themeId) {
        super(context, themeId);
        initViews(context);
    }

    /**
     * Views are found once here. The setters assume the layout has each id, except the button bar,
     * which is null-checked.
     */
    private void initViews(Context context) {
        this.context = context;
        setContentView(AppResources.LayoutIds.standardDialog);
        titleView = findViewById(AppResources.IdRes.titleText);
        buttonBar = findViewById(AppResources.IdRes.buttonBar);
        messageView = findViewById(AppResources.IdRes.messageText);
        positiveButton = findViewById(AppResources.IdRes.positiveButton);
        negativeButton = findViewById(AppResources.IdRes.negativeButton);
        buttonDivider = findViewById(AppResources.IdRes.buttonDivider);
        iconView = findViewById(AppResources.IdRes.dialogIcon);
        titleDivider = findViewById(AppResources.IdRes.titleDivider);
    }

    @Override
    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitleDividerVisible(boolean visible) {
        titleDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setIconVisible(boolean visible) {
        iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * Hiding the negative button gives the positive one the single-button background, and showing
     * it again does not restore the earlier background. The divider is shared with
     * setPositiveVisible, so the later call wins.
     */
    @Override
    public void setNegativeVisible(boolean visible) {
        buttonDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        negativeButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (!visible)
            positiveButton.setBackgroundResource(AppResources.DrawableIds.singleButtonBackground);
    }

    /**
     * Mirror rule: hiding the positive button switches the negative one to the single-button
     * background.
     */
    @Override
    public void setPositiveVisible(boolean visible) {
        buttonDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
        positiveButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (!visible)
            negativeButton.setBackgroundResource(AppResources.DrawableIds.singleButtonBackground);
    }

    /**
     * An empty or null title hides the view rather than setting blank text.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    /**
     * centered picks centred text; otherwise the text is left-aligned and vertically centred.
     */
    @Override
    public void setMessage(CharSequence message, boolean centered) {
        messageView.setText(message);
        messageView.setGravity(centered ? Gravity.CENTER : (Gravity.CENTER_VERTICAL | Gravity.LEFT));
    }

    /**
     * Returns the live view, so callers such as DialogFactory can set text size and movement
     * method directly.
     */
    @Override
    public TextView getMessageView() {
        return messageView;
    }

    /**
     * Empty text hides the button, and a later visibility call can override this.
     */
    @Override
    public void setNegativeText(CharSequence negativeText) {
        if (TextUtils.isEmpty(negativeText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
        }
    }

    @Override
    public void setPositiveText(String positiveText) {
        if (TextUtils.isEmpty(positiveText)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveText);
        }
    }

    @Override
    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    @Override
    public void setMessageColor(int color) {
        messageView.setTextColor(color);
    }

    @Override
    public void setPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    @Override
    public void setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }

    @Override
    public void setTitleTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
    }

    /**
     * Null-checked because the field is null when the layout has no view with the button bar id.
     */
    @Override
    public void setButtonBarVisible(boolean visible) {
        if (buttonBar != null) {
            buttonBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }
}
