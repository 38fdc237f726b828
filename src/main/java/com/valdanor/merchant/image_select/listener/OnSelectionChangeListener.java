package com.valdanor.merchant.image_select.listener;

/**
 * Host of the preview pages: a tap on a page shows or hides the bars.
 */
public interface OnSelectionChangeListener {
    void toggleBars();
}
