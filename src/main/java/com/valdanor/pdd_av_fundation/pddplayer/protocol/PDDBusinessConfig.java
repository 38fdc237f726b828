package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PDDBusinessConfig {
  @SerializedName("business_id")
  private String businessId;
  @SerializedName("sub_business_id")
  private String subBusinessId;
  /**
   * Gson uses the implicit no-arg constructor, so 0 remains when the JSON has no player_type.
   */
  @SerializedName("player_type")
  private int playerType = 0;
  /**
   * Likewise 1 remains when play_policy is absent.
   */
  @SerializedName("play_policy")
  private int playPolicy = 1;
  /**
   * Null when the JSON has no ijk_options entry.
   */
  @SerializedName("ijk_options")
  private List<PDDIJKOption> ijkOptions;

  public String getBusinessId() {
    return businessId;
  }

  public void setBusinessId(String businessId) {
    this.businessId = businessId;
  }

  public String getSubBusinessId() {
    return subBusinessId;
  }

  public void setSubBusinessId(String subBusinessId) {
    this.subBusinessId = subBusinessId;
  }

  public int getPlayerType() {
    return playerType;
  }

  public void setPlayerType(int playerType) {
    this.playerType = playerType;
  }

  public int getPlayPolicy() {
    return playPolicy;
  }

  public void setPlayPolicy(int playPolicy) {
    this.playPolicy = playPolicy;
  }

  public List<PDDIJKOption> getIjkOptions() {
    return ijkOptions;
  }

  public void setIjkOptions(List<PDDIJKOption> ijkOptions) {
    this.ijkOptions = ijkOptions;
  }
}
