/*
 * Wraps config changes, key events, cv changes and update-check outcomes in consumer objects and
 * broadcasts them through the EventDispatcher taken from ConfigInitializer. One lazily created
 * instance is shared. dispatchCvChange is the only stateful path: it remembers the last cv it
 * broadcast so that stale cv notices are dropped.
 */
package com.valdanor.pinduoduo.arch.config.mango.dispatch;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.CheckUpdateConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.GlobalVersionConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.MangoConfigConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.StringPairConsumer;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.gray.CvParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigEventDispatcher {

    private static final String TAG = "RemoteConfig.Dispatcher";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile ConfigEventDispatcher instance;
    private final Object dispatchLock = new Object();
    /**
     * The last cv that dispatchCvChange actually broadcast; it is read and written only inside
     * dispatchLock.
     */
    private volatile CvParser lastCv = null;


    public static ConfigEventDispatcher getInstance() {
        if(instance == null) {
            synchronized (ConfigEventDispatcher.class) {
                if(instance == null) {
                    instance = new ConfigEventDispatcher();
                }
            }
        }

        return instance;
    }

    /**
     * Captured once when the singleton is constructed, so the first getInstance call fixes which
     * dispatcher receives every broadcast.
     */
    private final EventDispatcher dispatcher = ConfigInitializer.getDispatcher();
    private final ConfigStore core = ConfigInitializer.getProvider();


    private ConfigEventDispatcher() {

    }

    //cv 变化时，对Dispatcher的操作
    public void dispatchConfigChange(Set<String> keys) {
        Logger2.info(TAG, "dispatch MangoConfig Change event");
        dispatcher.sendConsumerBroadcast(new MangoConfigConsumer(keys));
    }

    public void dispatchKeyEvent(String key) {
        dispatcher.sendConsumerBroadcast(new GlobalVersionConsumer(key, 2));
    }

    public void dispatchCvChange(final CvParser newCv, final CvParser localCv) {
        synchronized (dispatchLock) {
            // Broadcasts when nothing valid was sent before or when newCv is newer. For example,
            // if lastCv is valid and newCv is not newer, nothing is sent and lastCv stays. newCv
            // must be non-null because it is dereferenced here.
            boolean newOne = (lastCv == null || !lastCv.isValid() || newCv.isNewerThan(lastCv));
            if(newOne) {
                Logger2.info(TAG, "dispatchCvvChangeEvent. newCv: %s, localCv: %s, lastCv: %s",
                        newCv.getCv(),
                        localCv != null ? localCv.getCv() : "0",
                        lastCv != null ? lastCv.getCv() : "0");

                // A missing localCv is reported as "0" for the old value.
                dispatcher.sendConsumerBroadcast(new StringPairConsumer(localCv != null ? localCv.getCv() : "0",
                        newCv.getCv()));
                //只记录发出的才记录
                lastCv = newCv;
            }
        }

    }

    //cv 检查更新的时候，对Dispatcher的操作
    public void dispatchCheckResult(String checkResult, String updateResult) {

        // Null results become empty strings under two fixed keys. UpdateChecker passes null as the
        // update result, so a failed check arrives with an empty key_update_result.
        Map<String, String> pairs = new HashMap<>();
        pairs.put("key_check_update", checkResult == null ? "":checkResult);
        pairs.put("key_update_result",
                updateResult == null ? "" : updateResult);

        dispatcher.sendConsumerBroadcast(new CheckUpdateConsumer(pairs));

    }
}
