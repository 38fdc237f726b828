/*
 * Checked exception that wraps an IOException as its cause and records the entry name, offset,
 * error code and detail text in public fields.
 */
package com.valdanor.pinduoduo.vita.patch.b;

import java.io.IOException;

public class PatchReadException extends Exception {
    public String entryName;
    public long offset;
    public int errorCode;
    public String detail;

    public PatchReadException(IOException exception, String entryName, long offset,
                              int errorCode, String detail) {
        super(exception);
        this.entryName = entryName;
        this.offset = offset;
        this.errorCode = errorCode;
        this.detail = detail;
    }
}
