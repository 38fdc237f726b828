package com.valdanor.almighty.bean;

/**
 * One entry of the "component_update" config: a component to fetch when its local version differs,
 * after a delay in milliseconds.
 */
public class ComponentInfo {
    private final String name;
    private final String version;
    private long delay;

    public ComponentInfo(String name, String version, long delay) {
        this.name = name;
        this.version = version;
        this.delay = delay;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        return "ComponentInfo{" + name + ", " + version + ", " + delay + '}';
    }
}
