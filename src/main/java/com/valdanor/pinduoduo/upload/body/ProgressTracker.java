/*
 * Progress listener that keeps the latest reported byte count and forwards each report to an
 * optional next listener, so HttpUploadCaller can read the final count after the upload returns.
 */
package com.valdanor.pinduoduo.upload.body;

import com.valdanor.pinduoduo.upload.core.ProgressListener;

class ProgressTracker implements ProgressListener {

    private long currentBytes;
    private long totalBytes;
    private final ProgressListener next;

    public ProgressTracker(ProgressListener next) {
        this.next = next;
    }

    @Override
    public void onProgress(long current, long total) {
        this.currentBytes = current;
        this.totalBytes = total;
        if (next != null) {
            next.onProgress(current,total);
        }
    }

    public long getCurrentBytes() {
        return currentBytes;
    }
}
