package com.valdanor.basiccomponent.probe;

/**
 * Commands are routed by key string. The object handed to a listener is what gets passed back to
 * reportCommandResult with the result.
 */
public interface ProbeCommandCenter {
    void registerCommandListener(String str, ProbeCommandListener probeCommandListener);

    void registerStickyCommandListener(String str, ProbeCommandListener probeCommandListener);

    void reportCommandResult(Object obj, String str);

    void unregisterCommandListener(ProbeCommandListener probeCommandListener);

    interface ProbeCommandListener {
        boolean onProcessCommand(Object obj, String str);
    }
}
