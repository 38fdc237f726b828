package com.valdanor.pinduoduo.arch.foundation;

import com.google.gson.Gson;

/**
 * Logging resources shared by the foundation's users.
 */
public interface Loggers {

    /**
     * The Gson that log payloads are written with.
     */
    Gson gson();
}
