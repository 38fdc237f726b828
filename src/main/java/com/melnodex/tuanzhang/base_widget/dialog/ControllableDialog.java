/*
 * Declares the operations a configurable dialog with a title, message, icon and up to two buttons
 * must support, so a builder can set one up without knowing its layout.
 * DialogFactory.DialogBuilder.create drives these methods on a StandardDialog and returns it under
 * this type. Only setContentPadding has a body, and that body does nothing unless a subclass
 * overrides it.
 */
package com.melnodex.tuanzhang.base_widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public abstract class ControllableDialog extends Dialog {

    /**
     * themeResId goes straight to Dialog, and no content view is set here; StandardDialog inflates
     * its layout in its own constructor.
     */
    public ControllableDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * 设置对话框标题
     */
    @Override
    public abstract void setTitle(CharSequence title);

    /**
     * 设置对话框主文本，居中或者居左
     */
    public abstract void setMessage(CharSequence message, boolean centered);

    /**
     * 设置对话框取消按钮文本，文本为空则不显示
     */
    public abstract void setNegativeText(CharSequence negativeText);

    /**
     * 默认空实现，子类可覆盖
     */
   public void setContentPadding(int padding){
    
   }
    /**
     * 设置对话框确定按钮文本，文本为空则不显示
     */
    public abstract void setPositiveText(String positiveText);

    /**
     * 设置对话框标题是否可见
     */
    public abstract void setTitleVisible(boolean visible);

    /**
     * 设置对话框标题文本颜色
     */
    public abstract void setTitleColor(int color);

    /**
     * 设置对话框标题字体
     */
    public abstract void setTitleTypeface(Typeface typeface);

    /**
     * 设置对话框文本颜色
     */
    public abstract void setMessageColor(int color);

    /**
     * 设置对话框确定按钮点击事件
     */
    public abstract void setPositiveListener(final View.OnClickListener listener);

    /**
     * 设置对话框取消按钮点击事件
     */
    public abstract void setNegativeListener(final View.OnClickListener listener);

    /**
     * 设置对话框底部按钮栏是否可见
     */
    public abstract void setButtonBarVisible(boolean visible);

    /**
     * 设置对话框标题下划线是否可见
     */
    public abstract void setTitleDividerVisible(boolean visible);

    /**
     * 设置对话框设置图标是否可见
     */
    public abstract void setIconVisible(boolean visible);

    /**
     * 设置对话框设置图标
     */
    public abstract void setIconResource(int resId);

    /**
     * 设置取消按钮是否可见
     */
    public abstract void setNegativeVisible(boolean visible);

    /**
     * 设置确定按钮是否可见
     */
    public abstract void setPositiveVisible(boolean visible);

    /**
     * 获取message的TextView
     */
    public abstract TextView getMessageView();
}
