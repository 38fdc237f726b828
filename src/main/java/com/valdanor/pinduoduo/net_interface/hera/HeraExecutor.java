/*
 * Lazily builds a Network SafeHandler on the looper of the QuickCall thread from
 * ThreadPoolManager, doing so once under a class lock. Every later call returns that same handler.
 */
package com.valdanor.pinduoduo.net_interface.hera;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class HeraExecutor {

  private static SafeHandler executor;

  public static SafeHandler getExecutor() {
    if (executor == null) {
      synchronized (HeraExecutor.class) {
        if (executor == null) {
          HandlerThread thread = ThreadPoolManager.getInstance().getTypeThreadAlways(ThreadName.QuickCall);

          executor = HandlerBuilder.forLooper(ThreadBiz.Network, thread.getLooper()).build();
        }
      }
    }
    return executor;
  }
}
