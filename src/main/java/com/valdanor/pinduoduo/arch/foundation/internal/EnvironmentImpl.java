package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Application;

import com.valdanor.pinduoduo.arch.foundation.Environment;

/**
 * Holds the running environment; production until the app sets another.
 */
public class EnvironmentImpl implements Environment {
    private final Application app;
    private volatile Type current = Type.PROD;

    public EnvironmentImpl(Application app) {
        this.app = app;
    }

    @Override
    public Type current() {
        return current;
    }

    @Override
    public boolean isProd() {
        return current.isProd();
    }

    @Override
    public Environment setEnv(Type env) {
        if (env != null) {
            current = env;
        }
        return this;
    }
}
