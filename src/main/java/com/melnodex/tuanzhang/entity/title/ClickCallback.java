/*
 * Receives the callback ID string when a click is reported.
 */
package com.melnodex.tuanzhang.entity.title;

public interface ClickCallback {
    void onClick(String callbackId);
}
