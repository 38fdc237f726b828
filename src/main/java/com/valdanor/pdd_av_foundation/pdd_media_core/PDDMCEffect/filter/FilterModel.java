/*
 * Describes one filter, either remote or local, and Gson maps its annotated fields to JSON keys.
 * The constructors that take a LUT URL set the type to 0. getType still reports 1 whenever the LUT
 * URI is empty, and it writes that 1 back into mType. Two models are equal when their LUT URI and
 * name match. hashCode hashes the same two fields, so instances work as keys in hash-based
 * collections.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class FilterModel {
  /**
   * 远端LUT的图片地址
   */
  @SerializedName("filter_url")
  private String mFilterLutUri;

  /**
   * 远端滤镜缩略图地址
   */
  @SerializedName("filter_sample_url")
  private String mFilterSampleUrl;

  /**
   * 本地滤镜LUT路径
   */
  @SerializedName("filter_local_path")
  private String mFilterLocalPath;

  /**
   * 滤镜名称
   */
  @SerializedName("filter_name")
  private String mFilterName;

  /**
   * 滤镜强度，默认值1.0
   */
  @SerializedName("filter_alpha")
  private float mFilterAlpha = 1.0f;

  /**
   * 滤镜缩略图id
   */
  private int mSampleImageResId;

  /**
   * 是否是选中的滤镜
   */
  private boolean mIsChosen = true;

  /**
   * 0  远端  1 本地
   */
  private int mType = 1;

  /**
   * Gson calls this constructor when a no-argument one exists. The field defaults then apply to
   * keys missing from the JSON: alpha 1.0, chosen true and type 1.
   */
  public FilterModel() {
  }

  /**
   * 本地使用
   */
  public FilterModel(String filterName, int id) {
    // mType is already 1 by default, and with no LUT URI getType would return 1 regardless.
    mFilterName = filterName;
    mType = 1;
    mSampleImageResId = id;
  }

  /**
   * 远端使用
   */
  public FilterModel(String lutUrl, int sampleRes, String name) {
    // Type 0 holds only while lutUrl is non-empty. For example, FilterModel("", 5, "x") is built
    // with type 0, but getType returns 1.
    mFilterLutUri = lutUrl;
    mFilterName = name;
    mType = 0;
    mSampleImageResId = sampleRes;
  }

  /**
   * @param localPath 本地LUT路径
   */
  public FilterModel(String localPath, String lutUrl, int sampleRes, String name) {
    // The local path plays no part in getType, equals or hashCode.
    mFilterLocalPath = localPath;
    mFilterLutUri = lutUrl;
    mFilterName = name;
    mType = 0;
    mSampleImageResId = sampleRes;
  }

  public String getFilterLutUri() {
    return mFilterLutUri;
  }

  public String getFilterLocalPath() {
    return mFilterLocalPath;
  }

  public void setFilterLutUri(String lutUri) {
    this.mFilterLutUri = lutUri;
  }

  public void setFilterLocalPath(String localPath) {
    mFilterLocalPath = localPath;
  }

  public String getFilterName() {
    return mFilterName;
  }

  public void setFilterName(String filterName) {
    this.mFilterName = filterName;
  }

  @Override
  public boolean equals(Object obj) {
    // TextUtils.equals treats two nulls as equal. Local path, alpha, type, sample id and chosen
    // flag are ignored, so models that differ only in those fields compare equal.
    if (obj instanceof FilterModel) {
      FilterModel model = (FilterModel) obj;
      return TextUtils.equals(model.getFilterLutUri(), getFilterLutUri())
          && TextUtils.equals(model.getFilterName(), getFilterName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A null field contributes 0, matching equals, where two null URIs or names count as equal.
    int result = mFilterLutUri != null ? mFilterLutUri.hashCode() : 0;
    result = 31 * result + (mFilterName != null ? mFilterName.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return " FilterLutUri: " + mFilterLutUri + " FilterName: " + mFilterName;
  }

  public boolean isChosen() {
    return mIsChosen;
  }

  public void setChosen(boolean mIsChosen) {
    this.mIsChosen = mIsChosen;
  }

  public int getType() {
    // This getter writes to the field. Once the URI is empty, mType stays 1 even if a URI is set
    // later, until setType changes it.
    if (TextUtils.isEmpty(mFilterLutUri)) {
      mType = 1;
    }
    return mType;
  }

  public void setType(int type) {
    mType = type;
  }

  public int getSampleImageResId() {
    return mSampleImageResId;
  }

  public void setSampleImageResId(int sampleImageResId) {
    this.mSampleImageResId = sampleImageResId;
  }

  public String getFilterSampleUrl() {
    return mFilterSampleUrl;
  }

  public void setFilterSampleUrl(String filterSampleUrl) {
    this.mFilterSampleUrl = filterSampleUrl;
  }

  public float getFilterAlpha() {
    return mFilterAlpha;
  }

  public void setFilterAlpha(float filterAlpha) {
    this.mFilterAlpha = filterAlpha;
  }
}
