/*
 * Declares one no-argument callback, accepted by
 * AbTestService.staticRegisterExpKeyChangedListener.
 */
package com.valdanor.abtest.api;

public interface ExpKeyListener {
    void onExpKeyChange();
}
