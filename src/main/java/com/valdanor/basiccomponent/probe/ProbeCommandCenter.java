/*
 * Contract for a command hub that hands commands registered under a key to listeners, and accepts
 * a result string back for the object a listener received with its command.
 */
package com.valdanor.basiccomponent.probe;

public interface ProbeCommandCenter {
    void registerCommandListener(String commandKey, ProbeCommandListener probeCommandListener);

    void registerStickyCommandListener(String commandKey, ProbeCommandListener probeCommandListener);

    void reportCommandResult(Object obj, String result);

    void unregisterCommandListener(ProbeCommandListener probeCommandListener);

    interface ProbeCommandListener {
        boolean onProcessCommand(Object obj, String data);
    }
}
