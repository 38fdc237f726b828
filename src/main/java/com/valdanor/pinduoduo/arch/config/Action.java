/*
 * Single no-argument callback, run by its holder for side effects.
 */
package com.valdanor.pinduoduo.arch.config;

public interface Action {
    void execute();
}
