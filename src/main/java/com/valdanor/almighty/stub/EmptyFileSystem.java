/*
 * File system placeholder: every plugin has a null path and version, no update is ever running,
 * and the download and blacklist calls do nothing.
 */
package com.valdanor.almighty.stub;

import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;

import java.util.List;

/**
 * 文件管理占位
 */
public class EmptyFileSystem implements AlmightyFileSystem {
    @Override
    public String getPath(String pluginName) {
        // Callers must handle null because no plugin has a path here.
        return null;
    }

    @Override
    public String getVersion(String pluginName) {
        return null;
    }

    /**
     * The listener is never called, neither onSuccess nor onFailed, so code waiting on it gets no
     * result.
     */
    @Override
    public void download(String pluginName, AlmightyFileDownloadListener listener) {

    }

    @Override
    public void download(List<String> pluginNames, AlmightyFileDownloadListener listener, boolean isAbsoluteTimeout,
                         String logInfo) {

    }

    @Override
    public void addBlacklist(List<String> pluginList) {

    }

    @Override
    public void removeBlacklist(List<String> pluginList) {

    }

    @Override
    public void downloadAll(List<String> pluginNames, AlmightyFileDownloadListener listener, boolean isAbsoluteTimeout, String logInfo) {

    }

    @Override
    public boolean isUpdating(String pluginNames) {
        return false;
    }
}
