/*
 * Declares one no-argument callback, which AbTestService.addAbChangeListener accepts.
 */
package com.valdanor.abtest.api;

public interface AbChangeListener {

    void onABChanged();

}
