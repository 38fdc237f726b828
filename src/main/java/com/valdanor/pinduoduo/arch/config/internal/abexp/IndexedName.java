/*
 * Pairs an index with a name, both set once through the constructor.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

public class IndexedName {
    private int index = -1;

    private String name;

    public IndexedName(int index, String name) {
        this.index = index;
        this.name = name;
    }
}
