/*
 * One named IJK option for Gson, holding either a long or a string value.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;

public class PDDIJKOption {
  @SerializedName("optname")
  public String optName;
  @SerializedName("longval")
  public Long longVal;

  /**
   * Without a SerializedName it maps to the JSON key "category".
   */
  public int category;
  @SerializedName("stringval")
  public String stringVal;


  /**
   * Leaves stringVal null; the other constructor leaves longVal null.
   */
  public PDDIJKOption(String optName, int category, Long longval) {
    this.optName = optName;
    this.category = category;
    this.longVal = longval;
  }

  public PDDIJKOption(String optName, int category, String stringval) {
    this.optName = optName;
    this.category = category;
    this.stringVal = stringval;
  }
}
