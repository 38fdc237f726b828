/*
 * Turns touches on a TextView into press and click events for PressSpan spans, then passes the
 * same event to LinkMovementMethod. Each down, up or cancel is mapped from view coordinates to a
 * text offset. Down marks the spans at that offset as pressed, up clicks the first of them, and up
 * or cancel clears pressed on every PressSpan in the text. A single lazily created instance is
 * shared.
 */
package com.melnodex.tuanzhang.base_widget.span

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.view.MotionEvent
import android.widget.TextView

/**
 * 监听 TextView 的点击事件，将点击事件分发给实现 PressSpan 接口的 Span
 */
class PressMovementMethod : LinkMovementMethod() {
    companion object {
        private var instance: PressMovementMethod? = null
        /**
         * Every TextView that installs this movement method reuses the same instance.
         */
        fun getInstance(): MovementMethod {
            if (instance == null) {
                instance = PressMovementMethod()
            }

            return instance!!
        }
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL -> {
                var x = event.x.toInt()
                var y = event.y.toInt()

                // Removing padding and adding scroll turns x and y into layout coordinates; for
                // example, touch x=50 with 10 left padding and scrollX 0 gives 40.
                x -= widget.totalPaddingLeft
                y -= widget.totalPaddingTop

                x += widget.scrollX
                y += widget.scrollY

                val layout = widget.layout
                val line = layout.getLineForVertical(y)
                val off = layout.getOffsetForHorizontal(line, x.toFloat())

                val spans = buffer.getSpans(off, off, PressSpan::class.java)
                // The click fires before pressed is cleared below, and only for the first span
                // found.
                if (spans.isNotEmpty() && event.action == MotionEvent.ACTION_UP) {
                    spans[0].onClick(widget)
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        val ps = buffer.getSpans(off, off, PressSpan::class.java)
                        if (ps != null && ps.isNotEmpty()) {
                            ps.forEach{
                                it.setPressed(true)
                                widget.invalidate()
                            }
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Release clears every PressSpan in the buffer, not just the one under the
                        // finger, so a finger that slid away still unpresses it.
                        val ps = buffer.getSpans(0, buffer.length, PressSpan::class.java)
                        if (ps != null && ps.isNotEmpty()) {
                            ps.forEach{
                                it.setPressed(false)
                                widget.invalidate()
                            }
                        }
                    }
                }
            }
            else -> {
            }
        }

        // Passing the event through keeps ClickableSpan links and selection working.
        return super.onTouchEvent(widget, buffer, event);
    }
}
