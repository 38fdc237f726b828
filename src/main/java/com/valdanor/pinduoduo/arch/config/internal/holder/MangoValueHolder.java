/*
 * Holds a mutable LocalConfigVer with ValueHolder's change flag. The constructor is private and
 * getDefault returns one shared instance built from ("0", "0"), so a setValue on it is seen by
 * every caller of getDefault.
 */
package com.valdanor.pinduoduo.arch.config.internal.holder;

import com.valdanor.pinduoduo.arch.config.mango.model.LocalConfigVer;

public class MangoValueHolder extends ValueHolder<LocalConfigVer> {

    private static final MangoValueHolder DEFAULT = new MangoValueHolder(new LocalConfigVer("0", "0"));

    private MangoValueHolder(LocalConfigVer value) {
        super(value);
    }

    public void setValue(LocalConfigVer value) {
        this.value = value;
    }

    public LocalConfigVer getValue() {
        return value;
    }

    public static MangoValueHolder getDefault() {
        return DEFAULT;
    }

}
