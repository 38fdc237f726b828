package com.valdanor.merchant.image_select.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Selection badge: a ring when unselected, a filled circle with the selection number when
 * selected.
 */
public class CheckView extends AppCompatTextView {
    private static final int SELECTED = Color.parseColor("#E02E24");
    private final GradientDrawable circle = new GradientDrawable();

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setShape(GradientDrawable.OVAL);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackground(circle);
        clearNum();
    }

    public void setNum(int num) {
        setText(String.valueOf(num));
        circle.setColor(SELECTED);
        circle.setStroke(2, SELECTED);
    }

    public void clearNum() {
        setText("");
        circle.setColor(Color.TRANSPARENT);
        circle.setStroke(4, Color.WHITE);
    }

    public boolean isNumSet() {
        return getText().length() > 0;
    }
}
