package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * Which engine carries a download; value is what the task config stores.
 */
public enum DownloadEngine {
    OKHTTP(0);

    public final int value;

    DownloadEngine(int value) {
        this.value = value;
    }
}
