/*
 * Holds a mutable Long with ValueHolder's change flag; getDefault returns one shared instance
 * starting at 0, so a setValue on it is seen by every caller of getDefault.
 */
package com.valdanor.pinduoduo.arch.config.internal.holder;

public class LongValue extends ValueHolder<Long> {

    private static final LongValue DEFAULT = new LongValue(0L);

    private LongValue(Long value) {
        super(value);
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    public static LongValue getDefault() {
        return DEFAULT;
    }
}
