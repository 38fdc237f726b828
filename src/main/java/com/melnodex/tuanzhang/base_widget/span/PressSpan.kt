/*
 * Lets PressMovementMethod set a span's pressed look and deliver taps.
 */
package com.melnodex.tuanzhang.base_widget.span

import android.view.View

/**
 * 实现此接口的 Span 支持按下的样式和监听点击事件
 */
interface PressSpan {
    fun setPressed(pressed: Boolean);
    fun onClick(view: View);
}
