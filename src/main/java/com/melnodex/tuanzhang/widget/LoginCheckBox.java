/*
 * Image view that works as a two-state checkbox whose drawable follows an internal state. The
 * starting state comes from an A/B flow-control check at construction, each click flips it, and
 * isChecked reports it.
 */
package com.melnodex.tuanzhang.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.melnodex.tuanzhang.webframe.R;
import com.valdanor.core.ab.AbTestManager;

public class LoginCheckBox extends AppCompatImageView {
    private int checkState = 0; /*0 checked 1 unchecked*/

    public LoginCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        initCheckState();
    }

    private void initCheckState() {
        // A true result from the experiment check starts the box unchecked; otherwise it starts
        // checked.
        if (AbTestManager.getInstance().isFlowControl("ab_login_checkbox_force_uncheck_10730", true)) {
            checkState = 1;
        } else {
            checkState = 0;
        }
        // Sets the first drawable, which otherwise stays unset until a click.
        updateCheckImage();
    }

    public boolean isChecked() {
        return checkState == 0;
    }

    private void updateCheckImage() {
        setImageResource(checkState == 0 ? R.drawable.app_webframe_login_protocol_checkd : R.drawable.app_webframe_login_protocol_uncheckd);
    }

    @Override
    public boolean performClick() {
        // Flips on every click, so a press later cancelled or dragged away leaves the state.
        checkState = checkState == 0 ? 1 : 0;
        updateCheckImage();
        // The state is flipped before listeners run, so a click listener already sees the new
        // isChecked value.
        return super.performClick();
    }
}
