package com.valdanor.pinduoduo.secure;

import com.valdanor.pinduoduo.secure.callback.SecureLogger;
import com.valdanor.pinduoduo.secure.callback.SecureStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's services for the secure module: storage, logging, the processes it may read, and the
 * host's switches and facts.
 */
public final class SecureDelegate {
    private static volatile SecureStorage.Listener storage;
    private static volatile SecureLogger.Listener logger;
    private static volatile List<String> processList = Collections.emptyList();
    private static volatile Host host;

    private SecureDelegate() {
    }

    public static void setEventListener(SecureStorage.Listener listener) {
        storage = listener;
    }

    public static void setLoggerListener(SecureLogger.Listener listener) {
        logger = listener;
    }

    public static void setProcessList(List<String> processes) {
        processList = processes == null ? Collections.<String>emptyList() : new ArrayList<>(processes);
    }

    public static void setHost(Host newHost) {
        host = newHost;
    }

    public interface Host {
        boolean getSwitch(String key, boolean defaultValue);

        boolean isInMainProcess();

        String getPlatformValue();

        int getIntConfig(String soName);
    }
}
