package com.valdanor.pinduoduo.arch.foundation.internal;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Loggers;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

public class LoggersImpl implements Loggers {
    private final Environment environment;
    private final Supplier<Gson> gson;

    public LoggersImpl(Environment environment, Supplier<Gson> gson) {
        this.environment = environment;
        this.gson = gson;
    }

    @Override
    public Gson gson() {
        return gson.get();
    }
}
