/*
 * Names which kind of patch file a download target is, and passes download requests and
 * update-status queries to the VitaDownloaderV2 singleton.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

import java.util.List;

/**
 * 组件的下载相关处理
 */
public class VitaDownload {
    //【组件下载】所有补丁文件的类型
    public enum PatchType {
        ZIP_DIFF("Zip Diff", 1),
        ZIP_FULL("Zip Full", 2),
        Z7_DIFF("7z Diff", 3),
        Z7_FULL("7z Full", 4),
        BR_DIFF("Br Diff", 5),
        BR_FULL("Br Full", 6),
        UNKNOWN("Unknown", -1);
        /**
         * val is a display label and id a numeric code; UNKNOWN uses -1.
         */
        public String val;
        public int id;

        PatchType(String val, int id) {
            this.val = val;
            this.id = id;
        }
    }

    //获取对应的补丁文件的类型
    public static PatchType getPatchType(CompDownloadInfo downloadInfo, String targetMd5) {
        // Compares targetMd5 with the first element of each remote pair in a fixed order: Br, 7z,
        // Zip diff, then Br, 7z, Zip full. The first match wins, so a diff type beats a full type
        // sharing the value. A null or empty targetMd5 gives UNKNOWN without reading downloadInfo.
        if (TextUtils.isEmpty(targetMd5)) {
            return PatchType.UNKNOWN;
        } else if (targetMd5.equals(downloadInfo.remoteInfo.getBrDiffPair().a)) {
            return PatchType.BR_DIFF;
        } else if (targetMd5.equals(downloadInfo.remoteInfo.getZ7DiffPair().a)) {
            return PatchType.Z7_DIFF;
        } else if (targetMd5.equals(downloadInfo.remoteInfo.getZipDiffPair().a)) {
            return PatchType.ZIP_DIFF;
        } else if (targetMd5.equals(downloadInfo.remoteInfo.getBrFullPair().a)) {
            return PatchType.BR_FULL;
        } else if (targetMd5.equals(downloadInfo.remoteInfo.getZ7FullPair().a)) {
            return PatchType.Z7_FULL;
        } else if (targetMd5.equals(downloadInfo.remoteInfo.getZipFullPair().a)) {
            return PatchType.ZIP_FULL;
        }
        return PatchType.UNKNOWN;
    }





    //供外部调用，开始下载
    public static void downloadList(List<CompDownloadInfo> downloadInfoList) {
        VitaDownloaderV2.get().downloadList(downloadInfoList);
    }


    public static UpdateStatus getUpdateStatus() {
        return VitaDownloaderV2.get().getUpdateStatus();
    }
}
