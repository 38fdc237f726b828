/*
 * Delegate for processes that do not update config. init does nothing, and each update or login
 * entry point only logs a warning with the current process name. getConfig returns a "PDD-CONFIG"
 * header with an empty value that ignores responses. The stores inherited from ContextTrigger
 * still work for reads.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.GatewayHeaders;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.util.List;

public class NoopTrigger extends ContextTrigger {
    private static final String LOG_TAG = "RemoteConfig.NoopTrigger";

    /**
     * Used only to put the process name into the warnings.
     */
    private final AppTools appTools = Foundation.instance().appTools();

    public NoopTrigger(EventDispatcher eventDispatcher) {
        super(eventDispatcher);
    }

    @Override
    public void init() {
    }

    @Override
    public void putString(String key) {
        Logger2.warn(LOG_TAG, "Just support 'RemoteConfig.instance().onLoggingStateChanged()' "
                + "on main process, cur %s, uid: %s", appTools.processName(), key);
    }

    @Override
    public GatewayHeaders getConfig() {
        // Builds a new header object on every call; setResponse discards its argument.
        return new GatewayHeaders() {
            @Override
            public void setResponse(String name) {

            }

            @Override
            public String getKey() {
                return "PDD-CONFIG";
            }

            @Override
            public String getValue() {
                return "";
            }
        };
    }

    @Override
    public void setFlag(String versionInfo, boolean module) {
        Logger2.warn(LOG_TAG, "Just support return header on main process, cur: %s, "
                + "PDD-CONFIG: %s", appTools.processName(), versionInfo);
    }

    @Override
    public void updateAbManual() {
        Logger2.warn(LOG_TAG, "Just support updateABManually on main process, cur: %s", appTools.processName());
    }

    @Override
    public void updateExpManual(List<String> keys, Long version, String force) {
        Logger2.warn(LOG_TAG, "Just support updateABExpManual on main process, cur: %s", appTools.processName());
    }

    @Override
    public void updateConfigManual(String key) {
        Logger2.warn(LOG_TAG, "Just support updateConfigManually on main process, cur: %s", appTools.processName());
    }


}
