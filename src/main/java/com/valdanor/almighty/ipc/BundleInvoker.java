package com.valdanor.almighty.ipc;

import android.os.Bundle;

import cc.suitalk.ipcinvoker.d.a_2;

/**
 * 附带 Bundle 参数的 IPC 调用
 */
public class BundleInvoker extends a_2<Bundle> {

    /**
     * Eagerly created single instance, kept for the class's own use.
     */
    private static final BundleInvoker INSTANCE = new BundleInvoker();
}
