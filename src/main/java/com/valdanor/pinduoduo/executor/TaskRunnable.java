/*
 * Marker subtype of Task; it declares nothing beyond Runnable's run.
 */
package com.valdanor.pinduoduo.executor;

public interface TaskRunnable extends Task {

}
