package com.valdanor.pinduoduo.arch.quickcall.cookie;

/**
 * The module a call belongs to; its name selects the cookie jar and the web fast path.
 */
public enum ModuleType {
    WEB
}
