/*
 * Base for batch download callers. Subclasses must supply attachListener and cancel, while
 * getDownloadInfo returns null and start returns an empty string unless overridden.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

public abstract class AbstractDownloadCaller implements DownloadCaller<DownloadResponse> {
    public abstract void attachListener(DownloadListener listener);

    @Override
    public DownloadInfo getDownloadInfo() {
        return null;
    }

    @Override
    public String start(DownloadCallback<DownloadResponse> callback) {
        return "";
    }
}
