/*
 * Collects the facts of one config update. The constructor sets the new cv, target version and
 * timestamp, and setMd5 and update fill in the checksum, cvv, local cv, diff flag, patch info,
 * force flag and download URL. toReportMap turns part of this into string tags, which
 * ConfigErrorReporter attaches to diff failure reports.
 */
package com.valdanor.pinduoduo.arch.config.mango.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an upgrading entity for remote config.
 */
public class UpgradeEntity implements Serializable {

  public String localCv;

  public String newCv;

  public String targetVersion;

  public boolean usingDiff;

  public String fullMd5;

  public String newCvv;

  public String downloadUrl;

  public String patchInfo;

  public boolean forceUpdate;

  public boolean mutilProcessSupport;

  public long startTime;

  public long endTime;

  public long retryInterval;

  public long retryTimes;

  public long timestamp;

  public long minSize;

  public long maxSize;

  public long sizeLimit;

  public String signature;


  @Override
  public String toString() {
    return "UpgradeEntity{" +
            "localCv='" + localCv + '\'' +
            "newCv='" + newCv + '\'' +
            "usingDiff=" + usingDiff +
            "fullMd5='" + fullMd5 + '\'' +
            "newCvv='" + newCvv + '\'' +
            "downloadUrl='" + downloadUrl + '\'' +
            '}';
  }

  public Map<String, String> toReportMap() {
    // Six tags are always added, and a null field is stored as a null value. downloadUrl is added
    // only when non-empty. Booleans become "true" or "false".
    Map<String, String> tags = new HashMap<String, String>(5);
    tags.put("localCv", localCv);
    tags.put("newCv", newCv);
    tags.put("usingDiff", String.valueOf(usingDiff));
    tags.put("fullMd5", fullMd5);
    tags.put("newCvv", newCvv);
    // Concatenating with "" yields the same text as String.valueOf.
    tags.put("isMutilProcessSupport", "" + mutilProcessSupport);

    if (!TextUtils.isEmpty(downloadUrl)) {
      tags.put("downloadUrl", downloadUrl);
    }
    return tags;
  }

  public UpgradeEntity(String nv, String targetVersion, long ts) {
    newCv = nv;
    this.targetVersion = targetVersion;
    timestamp = ts;
  }

  public void setMd5(String md5, String newcvv) {
    fullMd5 = md5;
    newCvv = newcvv;
  }

  /**
   * Overwrites newCv even when the constructor set it, and b becomes usingDiff.
   */
  public void update(String oldCv, String newCv, boolean b, String patchInfo, boolean force, String downloadUrl) {
    localCv = oldCv;
    this.newCv = newCv;
    usingDiff = b;
    this.patchInfo = patchInfo;
    forceUpdate = force;
    this.downloadUrl = downloadUrl;
  }
}
