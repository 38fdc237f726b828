/*
 * Marker interface that adds no methods to TaskExecutor's posting contract.
 */
package com.valdanor.pinduoduo.executor;

public interface AsyncExecutor extends TaskExecutor {
}
