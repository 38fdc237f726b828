/*
 * Handle that callers give back by calling release.
 */
package com.valdanor.almighty.service.ai;

public interface AiReleasable {
    void release();
}
