/*
 * Exposes four shared string suppliers, each wrapped with Functions.cache: three read trimmed
 * fields of the remote config provider's version info, and one maps the foundation environment to
 * a label.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

public class ConfigValueSuppliers {
    public static Supplier<String> primaryValue = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            // Calling trim means a null version field throws here instead of returning null.
            return RemoteConfig.getProvider().getVersionInfo().version.trim();
        }
    });
    public static Supplier<String> secondaryValue = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            return RemoteConfig.getProvider().getVersionInfo().versionCode.trim();
        }
    });
    public static Supplier<String> environment = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            // Only two labels come out: "prod" when isProd is true, otherwise "test".
            return Foundation.instance().environment().isProd() ? "prod" : "test";
        }
    });
    public static Supplier<String> tertiaryValue = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            return RemoteConfig.getProvider().getVersionInfo().signature.trim();
        }
    });
}
