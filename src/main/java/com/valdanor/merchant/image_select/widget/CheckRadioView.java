package com.valdanor.merchant.image_select.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round "original image" radio: filled when checked, a ring when not.
 */
public class CheckRadioView extends View {
    private final GradientDrawable circle = new GradientDrawable();
    private boolean checked;

    public CheckRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setShape(GradientDrawable.OVAL);
        setBackground(circle);
        setChecked(false);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        circle.setColor(checked ? Color.parseColor("#E02E24") : Color.TRANSPARENT);
        circle.setStroke(3, checked ? Color.parseColor("#E02E24") : Color.WHITE);
    }

    public boolean isChecked() {
        return checked;
    }
}
