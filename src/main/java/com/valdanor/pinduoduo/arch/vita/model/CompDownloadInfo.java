/*
 * Mutable per-download record that pairs the server-delivered component info with the local
 * version and gathers flags and timings (download, signature check, decrypt, decompress, patch) as
 * that version is downloaded. It is Serializable, so its fields and serialVersionUID must stay
 * compatible with stored instances.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import androidx.core.util.Pair;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.io.Serializable;

/**
 * 组件下载信息记录
 */
public class CompDownloadInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after field changes; changing it makes
     * older serialized data fail to deserialize.
     */
    private static final long serialVersionUID = -740420783211091287L;

    //服务端下发信息
    public RemoteComponentInfo remoteInfo;

    /**
     * Starts as a pair of empty strings rather than null, so both elements can be read without a
     * null check.
     */
    public Pair<String, String> downloadingMeta = Pair.create("", "");
    //版本对应的localVersion
    public String localVersion;
    //下载完成是否降级
    public boolean isDegrade = false;
    //是否立即下载
    public boolean downloadImmediately = false;
    public boolean isFrag;
    //下载优先级
    public int downloadPriority = 2;
    //当前组件下载的版本大小
    public float downloadSize = 0;
    //发起下载时间
    public long startTime;
    //下载用时
    public long downloadTime = 0;
    //验签时间
    public long verifySignTime;
    public boolean verifySignResult;
    //验签文件大小
    public long verifySignSize;
    //解密时间
    public long decryptTime = 0;
    //解压时间
    public long decompressTime = 0;
    //合并时间
    public long patchTime = 0;
    public long patchUpgradeTime = 0;
    public boolean isSupportZipDiff = false;
    public boolean isZipDiffPackage = false;
    public String zipDiffFiles = "";
    public long downloadNetTime = 0;
    public boolean downloadIsJumpSuspend = false;
    public boolean downloadIsBgSuspend = false;
    public String downloadUrl;

    /**
     * Only the remote info and local version are set; every other field keeps its default, e.g.
     * downloadPriority 2.
     */
    public CompDownloadInfo(RemoteComponentInfo remoteInfo, String localVersion) {
        this.remoteInfo = remoteInfo;
        this.localVersion = localVersion;
    }
}
