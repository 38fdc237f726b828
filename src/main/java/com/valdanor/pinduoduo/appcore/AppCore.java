/*
 * Records a one-time startup configuration and delegate in static fields. init accepts only the
 * first builder it is given; later calls are logged and ignored. The builder's setters each return
 * the same instance, so calls can be chained before the builder is passed to init.
 */
package com.valdanor.pinduoduo.appcore;

import com.valdanor.logger.Logger2;

public class AppCore {
    /**
     * Starts as the shared DEFAULT instance, and init compares against it by reference to tell
     * whether configuration has already happened.
     */
    private static AppCoreBuilder config = AppCoreBuilder.DEFAULT;
    private static AppDelegate delegate;

    public interface AppDelegate {
    }

    /**
     * Synchronized so that two concurrent first calls cannot both pass the check and overwrite
     * each other.
     */
    public synchronized static void init(AppCore.AppCoreBuilder builder, final AppCore.AppDelegate configuration) {
        if (config != AppCoreBuilder.DEFAULT) {
            Logger2.info("SDK.AppCore", "already inited.");
            return;
        }
        config = builder;
        delegate = configuration;
    }

    public static final class AppCoreBuilder {
        private String name;
        private String prefix;
        private String suffix;
        private String path;
        private int priority;
        private String label;

        private static AppCoreBuilder DEFAULT = new AppCoreBuilder();

        public AppCoreBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public AppCoreBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public AppCoreBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        public AppCoreBuilder setLabel(String l) {
            this.label = l;
            return this;
        }

        public AppCoreBuilder setSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public AppCoreBuilder setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

    }
}
