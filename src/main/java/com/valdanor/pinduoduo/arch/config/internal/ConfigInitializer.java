/*
 * Builds the RemoteConfig used by the process. It stores the ConfigStore supplier, creates the
 * shared EventDispatcher over the ListenerManager singleton, and picks and initialises a delegate.
 * It then registers that delegate with ConfigDelegateHolder and wraps everything in
 * RemoteConfigInternal with default options. init must run before getProvider or getDispatcher
 * return usable values, because both static fields stay null until then.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.RemoteConfig.Options;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.trigger.MainTrigger;
import com.valdanor.pinduoduo.arch.config.internal.trigger.NoopTrigger;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

/**
 * initializer for {@link RemoteConfig}
 */
public class ConfigInitializer {

    /**
     * Set by init; getProvider calls get on it, so calling getProvider before init throws a
     * NullPointerException.
     */
    private static Supplier<ConfigStore> providerSupplier;

    private static EventDispatcher dispatcher;

    public static com.valdanor.pinduoduo.arch.config.mango.ConfigStore getProvider() {
        return providerSupplier.get();
    }

    public static EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public static RemoteConfig init(Supplier<com.valdanor.pinduoduo.arch.config.mango.ConfigStore> supplier) {
        providerSupplier = supplier;

        // Timestamps bracket the ListenerManager lookup and the dispatcher construction, and the
        // two differences are reported in milliseconds as separate cost metrics.
        long startTime = System.currentTimeMillis();
        ListenerManager listenerManager = ListenerManager.getInstance();
        long lmCostTime = System.currentTimeMillis();
        dispatcher = new EventDispatcher(listenerManager, Foundation.instance().app());
        long dispatcherCostTime = System.currentTimeMillis();
        ReportUtils.reportCostTime("lm-cost", (lmCostTime - startTime));
        ReportUtils.reportCostTime("event-dispatcher-cost", (dispatcherCostTime - lmCostTime));

        ConfigDelegate delegate;
        // The full MainTrigger is used only in the main or the titan process. Other
        // processes get NoopTrigger on the same dispatcher.
        if (ConfigUtils.isMainProcess() || ConfigUtils.isTitanProcess()) {
            delegate = new MainTrigger(dispatcher);
        } else {
            delegate = new NoopTrigger(dispatcher);
        }
        // init runs before the delegate is published to ConfigDelegateHolder, so the holder's
        // header object only ever forwards to an initialised delegate.
        delegate.init();

        try {
            ConfigDelegateHolder.setDelegate(delegate);
            // The holder is created on a background task, so its RemoteConfigManager reload does
            // not block init. Any Throwable from setting the delegate or posting the task is
            // logged, and initialisation continues.
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "RemoteConfig#ConfigDelegateInit",
                    new Runnable() {
                        @Override
                        public void run() {
                            ConfigDelegateHolder.getInstance();
                        }
                    });
        } catch (Throwable t) {
            Logger2.error("RemoteConfig.Initializer", "ConfigDelegate init error: " + t.getMessage());
        }

        UpdateToDate.registerBroadcast();
        // The returned config shares the ListenerManager and the delegate built above.
        RemoteConfig config = new RemoteConfigInternal(listenerManager, delegate);
        config.applyOptions(new Options.Builder().build());
        return config;
    }
}
