/*
 * Base activity that logs each lifecycle callback under the name from getPageName and, in
 * onCreate, may lay a text watermark over the window. The watermark is gated by an A/B switch,
 * takes its text from the app info of the running build, and is inflated from the IDs in
 * ResourceIds. reflectGetReferrer reads a private framework field and falls back to null on any
 * failure.
 */
package com.melnodex.tuanzhang.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melnodex.tuanzhang.app.AppInfo;
import com.melnodex.tuanzhang.app.PddApp;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;

import java.lang.reflect.Field;

public class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger2.info("BaseActivity", getPageName() + " onCreate");
    // This runs on every creation, including a recreated instance, and after super.onCreate so the
    // window already exists.
    addWaterMark();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Logger2.info("BaseActivity", getPageName() + " onStart");
  }

  @Override
  protected void onResume() {
    super.onResume();
    Logger2.info("BaseActivity", getPageName() + " onResume");
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Logger2.info("BaseActivity", getPageName() + " onPostCreate");
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    Logger2.info("BaseActivity", getPageName() + " onWindowFocusChanged " + hasFocus);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Logger2.info("BaseActivity", getPageName() + " onPause");
  }

  @Override
  protected void onStop() {
    super.onStop();
    Logger2.info("BaseActivity", getPageName() + " onStop");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Logger2.info("BaseActivity", getPageName() + " onDestroy");
  }

  /**
   * Reads Activity's private mReferrer field by reflection. Any Throwable, such as a missing field
   * or blocked access, is logged and turns into null, so callers must handle null.
   */
  protected String reflectGetReferrer() {
    try {
      // 反射获取上一个页面的url
      Class<?> clazz = Class.forName("android.app.Activity");
      Field field = clazz.getDeclaredField("mReferrer");
      field.setAccessible(true);
      return (String) field.get(this);
    } catch (Throwable t) {
      Logger2.error("reflectGetReferrer", t.getMessage());
      return null;
    }
  }

  /**
   * 水印
   */
  private void addWaterMark() {
    // Returns before the window is touched when the switch reports false.
    if (!AbTestManager.getInstance().isFlowControl("ab_base_activity_water_mark_1060", true)) {
      // disable watermark if ab is closed.
      return;
    }

    AppInfo info = PddApp.getInstance().getAppInfo();
    String watermarkText;
    // The first matching case wins. Debug builds show the prefix plus at most nine commit-id
    // characters: a 40-character id gives its first 9, and a 5-character id gives all 5. Next
    // comes an invalid signature, then a test build. Otherwise the text stays empty and no view is
    // added.
    if (info.isDebug()) {
      watermarkText = getString(ResourceIds.StringRes.watermarkUidPrefix) + info.getCommitId().substring(0, Math.min(9, info.getCommitId().length()));
    } else if (!info.isSignatureValid()) {
      watermarkText = getString(ResourceIds.StringRes.watermarkLoginHint);
    } else if (info.isTestBuild()) {
      watermarkText = getString(ResourceIds.StringRes.watermarkDebugText);
    } else {
      watermarkText = "";
    }

    if (!TextUtils.isEmpty(watermarkText)) {
      ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
      View watermark = LayoutInflater.from(this).inflate(ResourceIds.Layout.watermarkLayout, null);
      ((TextView) watermark.findViewById(ResourceIds.Id.watermarkView)).setText(watermarkText);
      decorView.addView(watermark);
    }
  }

  /**
   * Subclasses override this to name themselves in every lifecycle log line.
   */
  public String getPageName() {
    return "BaseActivity";
  }
}
