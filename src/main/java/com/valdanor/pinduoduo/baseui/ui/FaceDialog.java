/*
 * Builds a dialog from the dialog_face layout that the user cannot dismiss by tapping outside or
 * pressing back. Its setters either fill in the title, message and two buttons or hide them. Every
 * click wired through wrapListener runs the caller's listener, if one was given, and then
 * dismisses the dialog. All views are looked up in the constructor, so the setters can be called
 * right after construction and before show.
 */
package com.valdanor.pinduoduo.baseui.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.baseui.R;

/**
 * Hiding one of the two bottom buttons also hides the divider and gives the remaining button the
 * single-button background.
 */
public class FaceDialog extends Dialog {
    private TextView titleView;
    private TextView messageText;
    private View actionButton;
    private View buttonDivider;
    private TextView positiveButton;
    private TextView negativeButton;
    private View messageContainer;

    public FaceDialog(Context context, int theme) {
        super(context, theme);
        initViews();
    }

    private void initViews() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.dialog_face);

        actionButton = findViewById(R.id.action_button);
        titleView = (TextView) findViewById(R.id.title_view);
        messageText = (TextView) findViewById(R.id.message_text);
        negativeButton = (TextView) findViewById(R.id.negative_button);
        positiveButton = (TextView) findViewById(R.id.positive_button);
        buttonDivider = findViewById(R.id.button_divider);
        messageContainer = findViewById(R.id.message_container);
    }

    /**
     * An empty or null title hides the title view, and a non-empty one replaces its text.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
    }

    /**
     * An empty or null message hides the whole message container, not only the text view.
     */
    public void setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            messageContainer.setVisibility(View.GONE);
        } else {
            messageText.setText(message);
        }
    }

    /**
     * When visible, the text is replaced only if non-empty, so the layout's default label stays
     * otherwise. When hidden, the negative button takes the single-button background and the
     * divider goes away.
     */
    public void setPositiveButton(boolean visible, String text, View.OnClickListener listener) {
        if (visible) {
            if (!TextUtils.isEmpty(text)) {
                positiveButton.setText(text);
            }
            positiveButton.setOnClickListener(wrapListener(listener));
        } else {
            negativeButton.setBackgroundResource(R.drawable.dialog_single_button_bg);
            positiveButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors setPositiveButton: hiding this button gives the positive button the single-button
     * background and hides the divider.
     */
    public void setNegativeButton(boolean visible, String text, View.OnClickListener listener) {
        if (visible) {
            if (!TextUtils.isEmpty(text)) {
                negativeButton.setText(text);
            }
            negativeButton.setOnClickListener(wrapListener(listener));
        } else {
            positiveButton.setBackgroundResource(R.drawable.dialog_single_button_bg);
            negativeButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
    }

    public void setActionButton(View.OnClickListener listener) {
        actionButton.setOnClickListener(wrapListener(listener));
    }

    /**
     * Wraps a possibly null listener so that every click also closes the dialog.
     */
    private View.OnClickListener wrapListener(View.OnClickListener listener) {
        return view -> handleClick(listener, view);
    }

    /**
     * The listener runs before dismiss, so it still sees the dialog as showing.
     */
    private void handleClick(View.OnClickListener listener, View view) {
        if (listener != null) {
            listener.onClick(view);
        }
        dismiss();
    }
}
