/*
 * Upgrade lifecycle events, each with a fixed numeric code from 3 to 15 that the reporter sends as
 * the code field.
 */
package com.valdanor.app_upgrade.network;

/**
 * 上报事件
 */
public enum ReportEvent {
    DownloadBegin(3),
    DownloadFail(4),
    DownloadOk(5),
    InstallBegin(6),
    InstallFail(7),
    InstallOk(8),
    LoadFail(9),
    LoadOk(10),
    AlertShow(11), // 弹窗展示
    AlertClick(12), // 点击确认按钮
    AlertCancel(13), // 点击取消按钮
    PatchClear(14),
    LoadStart(15);

    public final int code;

    ReportEvent(int code) {
        this.code = code;
    }
}
