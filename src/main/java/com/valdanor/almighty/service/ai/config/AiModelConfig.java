package com.valdanor.almighty.service.ai.config;

/**
 * The device and precision a session asks native code for; a null one falls back to CPU and HIGH
 * at the call sites.
 */
public class AiModelConfig {
    public enum Device {
        CPU(0),
        GPU(1);

        public final int value;

        Device(int value) {
            this.value = value;
        }
    }

    public enum Precision {
        HIGH(0);

        public final int value;

        Precision(int value) {
            this.value = value;
        }
    }

    private final Device device;
    private final Precision precision;

    public AiModelConfig(Device device, Precision precision) {
        this.device = device;
        this.precision = precision;
    }

    public Device getDevice() {
        return device;
    }

    public Precision getPrecision() {
        return precision;
    }
}
