package com.valdanor.ipc.ipcinvoker.service;

import android.content.Context;

import cc.suitalk.ipcinvoker.BaseIPCService;

/**
 * The invoker's service of the main process, whose name is the package name.
 */
public class MainProcessIPCService extends BaseIPCService {
    @Override
    public String a() {
        return getProcessName(this);
    }

    public static String getProcessName(Context context) {
        return context.getPackageName();
    }
}
