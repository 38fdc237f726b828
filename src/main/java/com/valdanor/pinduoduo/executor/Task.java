package com.valdanor.pinduoduo.executor;

/**
 * Marker interface for runnable tasks.
 */
public interface Task extends Runnable {
}
