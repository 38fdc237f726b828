/*
 * Enumerates push process types, currently only MAIN, whose label is also what toString returns
 * and what push registration matches against.
 */
package com.valdanor.pinduoduo.titan_annotations;

/**
 * 推送进程类型
 */
public enum ProcessType {
    /**
     * 主进程
     */
    MAIN("MAIN");

    private final String label;

    ProcessType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
