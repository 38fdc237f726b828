/*
 * Holds a mutable String with ValueHolder's change flag; getDefault returns one shared instance
 * starting at "0", so a setValue on it is seen by every caller of getDefault.
 */
package com.valdanor.pinduoduo.arch.config.internal.holder;

public class StringValue extends ValueHolder<String> {

    private static final StringValue DEFAULT = new StringValue("0");

    private StringValue(String value) {
        super(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static StringValue getDefault() {
        return DEFAULT;
    }
}
