/*
 * Base listener whose update, error and completion hooks do nothing; subclasses override only
 * those they need.
 */
package com.valdanor.pinduoduo.arch.config;

public abstract class ConfigListener {
    public void onUpdate() {
    }

    public void onError(int errorCode, String message) {
    }

    public void onComplete() {
    }
}
