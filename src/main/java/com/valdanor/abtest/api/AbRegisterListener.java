/*
 * Declares one no-argument callback, passed with a key to
 * AbTestService.staticRegisterABChangeListener.
 */
package com.valdanor.abtest.api;

public interface AbRegisterListener {
    void onAbChanged();
}
