/*
 * Builds and holds the process-wide entry object that hands out app, device, resource, environment
 * and logger tools. The init overloads all funnel into the InitProvider variant, which builds the
 * object graph only on its first call and returns the same instance afterwards; instance() throws
 * until then. App tools, device tools and loggers are held as Functions.cache suppliers and
 * created on first access. Device tools pull in app tools first, and loggers take a Gson from the
 * resource supplier. App tools are built by reflection from the class passed to
 * setAppToolsImplClz, so that class must be set before appTools() is first used.
 */
package com.valdanor.pinduoduo.arch.foundation;

import android.app.Application;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.DeviceToolsImpl;
import com.valdanor.pinduoduo.arch.foundation.internal.EnvironmentImpl;
import com.valdanor.pinduoduo.arch.foundation.internal.LoggersImpl;
import com.valdanor.pinduoduo.arch.foundation.internal.ResourceSupplierImpl;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.lang.reflect.Constructor;

/**
 * 一个统一的入口，业务应该基于此开始。
 */

public class Foundation {
    private static final String TAG = "Pdd.Foundation";
    /**
     * Set by the first init call and never reset; later init calls return it and ignore their
     * arguments.
     */
    private static Foundation INSTANCE;
    private final Application app;

    private final Supplier<AppTools> appTools;
    private final Supplier<DeviceTools> deviceTools;
    private final ResourceSupplier supplier;
    private final Environment environment;
    private final Supplier<Loggers> loggers;

    private static volatile AppTools appToolsImplInstance;
    private static Class<? extends AppTools> appToolsImplClz;

    /**
     * Builds an AppTools by calling the (InitCallback, Application, InitProvider) constructor of
     * appToolsImplClz, made accessible so a non-public constructor also works. Returns null, after
     * logging, when no class is set or when the lookup or the construction throws.
     */
    public static AppTools newAppToolsImplInstance(InitCallback callback, Application app, InitProvider provider) {
        AppTools instance = appToolsImplInstance;
        if (instance == null) {
            Class<? extends AppTools> clz = appToolsImplClz;
            if (clz != null) {
                try {
                    Constructor<? extends AppTools> constructor = clz.getDeclaredConstructor(InitCallback.class, Application.class, InitProvider.class);
                    constructor.setAccessible(true);
                    instance = constructor.newInstance(callback, app, provider);
                } catch (Exception e) {
                    Log.e(TAG, "app tools init error: " + e);
                }
            } else {
                Log.e(TAG, "app tools impl clz is null");
            }
        }
        return instance;
    }

    public static synchronized void setAppToolsImplClz(Class<? extends AppTools> clz) {
        appToolsImplClz = clz;
    }

    public static synchronized Foundation init(Application context, final Supplier<String> deviceIdSupplier) {
        // Uses a callback that only logs each reported exception as a warning.
        return init((msg, exc) -> Log.w("InitCallback", msg, exc), context, deviceIdSupplier);
    }

    public static synchronized Foundation init(final InitCallback callback, final Application context, final Supplier<String> deviceIdSupplier) {
        // Adapts the device id supplier into an InitProvider whose other values keep their
        // defaults.
        return init(callback, context, new InitProvider() {
            @Override
            public String pddId() {
                return deviceIdSupplier.get();
            }
        });
    }

    public static synchronized Foundation init(final InitCallback callback, final Application app, final InitProvider provider) {
        // These checks run on every call, even after the instance already exists.
        Objects.requireNonNull(callback);
        Objects.requireNonNull(provider);
        if (INSTANCE == null) {
            final Supplier<AppTools> appTools = Functions.cache(new Supplier<AppTools>() {
                @Override
                public AppTools get() {
                    // A null app fails only here, when app tools are first requested, not during
                    // init.
                    return newAppToolsImplInstance(callback, Objects.requireNonNull(app), provider);
                }
            });
            final Environment environment = new EnvironmentImpl(app);
            Supplier<DeviceTools> deviceTools = Functions.cache(() -> new DeviceToolsImpl(appTools, provider));
            ResourceSupplierImpl supplier = new ResourceSupplierImpl(deviceTools, appTools, environment);
            Supplier<Loggers> loggers = Functions.cache(new Supplier<Loggers>() {
                @Override
                public Loggers get() {
                    // The incoming Gson is ignored; loggers get a fresh Gson that writes null
                    // fields and leaves HTML characters unescaped.
                    return new LoggersImpl(environment, supplier.gsonWith(gson -> new GsonBuilder().serializeNulls().disableHtmlEscaping().create()));
                }
            });
            INSTANCE = new Foundation(app, appTools, deviceTools, supplier, environment, loggers);
        }
        return INSTANCE;
    }

    public static boolean isInited() {
        return INSTANCE != null;
    }

    public static Foundation instance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Need init first.");
        }
        return INSTANCE;
    }

    private Foundation(Application app, Supplier<AppTools> appTools, Supplier<DeviceTools> deviceTools, ResourceSupplier supplier, Environment environment, Supplier<Loggers> loggers) {
        this.app = app;
        this.appTools = appTools;
        this.deviceTools = deviceTools;
        this.supplier = supplier;
        this.environment = environment;
        this.loggers = loggers;
    }

    public Application app() {
        return app;
    }

    public AppTools appTools() {
        return appTools.get();
    }

    public DeviceTools deviceTools() {
        return deviceTools.get();
    }

    public ResourceSupplier resourceSupplier() {
        return supplier;
    }

    public Environment environment() {
        return environment;
    }

    public Loggers logger() {
        return loggers.get();
    }

    public abstract static class InitProvider {

        /**
         * appId, versionCode and versionName return null, -1 and null by default; AppToolsImpl and
         * DeviceToolsImpl treat these as unset and fall back to package data.
         */
        public abstract String pddId();

        public String appId() {
            return null;
        }

        public int versionCode() {
            return -1;
        }

        public String versionName() {
            return null;
        }
    }

    public interface InitCallback {
        void onException(String msg, Exception exc);
    }
}
