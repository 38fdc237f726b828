package com.valdanor.almighty.file.listener;

/**
 * 插件文件下载回调
 */
public interface AlmightyFileDownloadListener {

    /**
     * 下载文件成功
     *
     * @param pluginName 插件名
     */
    void onSuccess(String pluginName);

    /**
     * 下载文件失败
     *
     * @param pluginName 插件名
     */
    void onFailed(String pluginName);

}
