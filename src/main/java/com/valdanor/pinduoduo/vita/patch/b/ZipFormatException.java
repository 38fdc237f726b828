/*
 * Checked exception whose only constructor fixes its message to a zip format error.
 */
package com.valdanor.pinduoduo.vita.patch.b;

public class ZipFormatException extends Exception {
    public ZipFormatException() {
        super("Zip format is illegal");
    }
}
