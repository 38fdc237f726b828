/*
 * Gson target for the report-URL config, renaming its two JSON keys to shorter fields.
 */
package com.valdanor.report.crash;

import com.google.gson.annotations.SerializedName;

public class UrlConfig {

  @SerializedName("releaseDemetonUrl")
  public String releaseUrl;
  @SerializedName("nonReleaseDemetonUrl")
  public String nonReleaseUrl;
}
