package com.valdanor.almighty.file;

import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;

import java.util.List;

/**
 * Plugin file access by plugin name: path and version lookups, single and batch downloads
 * reporting through AlmightyFileDownloadListener, a blacklist, and a check for a running download.
 * EmptyFileSystem returns null for lookups and ignores every other call.
 */
public interface AlmightyFileSystem {
    /**
     * 获取文件路径
     *
     * @param pluginName 插件名
     * @return 返回文件路径
     */
    String getPath(String pluginName);

    /**
     * 获取文件版本
     *
     * @param pluginName 插件名
     * @return 返回文件版本
     */
    String getVersion(String pluginName);

    /**
     * 下载文件
     *
     * @param pluginName 插件名
     * @param listener   结果回调
     */
    void download(String pluginName, AlmightyFileDownloadListener listener);

    /**
     * 下载文件
     *
     * @param pluginNames       插件名列表
     * @param listener          结果回调
     * @param isAbsoluteTimeout 是否绝对超时
     * @param logInfo           日志信息
     */
    void download(List<String> pluginNames, AlmightyFileDownloadListener listener, boolean isAbsoluteTimeout,
                  String logInfo);

    /**
     * 批量下载文件
     *
     * @param pluginNames       插件名列表
     * @param listener          结果回调
     * @param isAbsoluteTimeout 是否绝对超时
     * @param logInfo           日志信息
     */
    void downloadAll(List<String> pluginNames, AlmightyFileDownloadListener listener, boolean isAbsoluteTimeout,
                     String logInfo);

    /**
     * 添加黑名单
     *
     * @param pluginNames 插件列表
     */
    void addBlacklist(List<String> pluginNames);

    /**
     * 移除黑名单
     *
     * @param pluginNames 插件列表
     */
    void removeBlacklist(List<String> pluginNames);

    /**
     * 是否有正在下载的任务
     * @param pluginNames 插件名
     */
    boolean isUpdating(String pluginNames);
}
