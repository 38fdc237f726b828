/*
 * Supplies the LogDelegate that Logger2 forwards to; Logger2 calls getLogDelegate once for every
 * log call.
 */
package com.valdanor.logger.impl;

import com.valdanor.logger.api.LogDelegate;

public interface LoggerProvider {
    LogDelegate getLogDelegate();
}
