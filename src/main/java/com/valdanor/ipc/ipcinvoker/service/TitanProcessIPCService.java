/*
 * IPC service for the process named after the package plus ":titan". The name is built once and
 * kept in a static field shared by all instances.
 */
package com.valdanor.ipc.ipcinvoker.service;

import android.content.Context;
import android.text.TextUtils;

import cc.suitalk.ipcinvoker.BaseIPCService;

public class TitanProcessIPCService extends BaseIPCService {
    private static String processName;

    @Override
    public String a() {
        return getProcessName(this);
    }

    public static String getProcessName(Context context) {
        if (TextUtils.isEmpty(processName)) {
            processName = context.getPackageName() + ":titan";
        }
        return processName;
    }
}
