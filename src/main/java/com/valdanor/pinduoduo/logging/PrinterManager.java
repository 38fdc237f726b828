package com.valdanor.pinduoduo.logging;

/**
 * Holds the printer that log lines are written to; null means none.
 */
public final class PrinterManager {
    private static volatile Printer printer;

    private PrinterManager() {
    }

    public static void setPrinter(Printer value) {
        printer = value;
    }
}
