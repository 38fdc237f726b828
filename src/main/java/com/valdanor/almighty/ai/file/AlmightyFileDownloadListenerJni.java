/*
 * Forwards a download result to native code through one native callback, with the flag set for
 * success (carrying the file path) or clear for failure (carrying the error text); a zero pointer
 * drops the result.
 */
package com.valdanor.almighty.ai.file;

import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;

public class AlmightyFileDownloadListenerJni implements AlmightyFileDownloadListener {
    private final long native_ptr;

    public AlmightyFileDownloadListenerJni(long nativePtr) {
        native_ptr = nativePtr;
    }

    @Override
    public void onSuccess(String filePath) {
        if (native_ptr != 0) {
            onCallback(native_ptr, true, filePath);
        }
    }

    @Override
    public void onFailed(String error) {
        if (native_ptr != 0) {
            onCallback(native_ptr, false, error);
        }
    }

    private native void onCallback(long native_ptr, boolean successful, String filePath);
}
