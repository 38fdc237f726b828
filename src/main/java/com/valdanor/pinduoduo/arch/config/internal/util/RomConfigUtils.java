/*
 * Collects device ROM details into a string map: the security patch level, a vendor-tagged ROM
 * version and, when the control center allows it, the manufacturer. Keys whose values are empty
 * are left out, so the map can be empty.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.RomPropertyReader;

import java.util.HashMap;
import java.util.Map;

class RomConfigUtils {

  static Map<String, String> collectRomParams() {
    Map<String, String> params = new HashMap<String, String>();
    String securityPatchVersion = getSecurityPatchVersion();
    if(!TextUtils.isEmpty(securityPatchVersion)) {
      params.put("secure_patch_version", securityPatchVersion);
    }
    String romOsVersion = formatRomVersion(RomOsUtil.getRomVersion());
    if(!TextUtils.isEmpty(romOsVersion)) {
      params.put("rom_os_version", romOsVersion);
    }
    // With manufacturer reporting off, the empty string makes the next check skip the key.
    String manufacturer = ControlCenterHelper.getControlCenter().isManufacturerReportEnabled() ? Build.MANUFACTURER : "";
    if (!TextUtils.isEmpty(manufacturer)) {
      params.put("manufacturer", manufacturer);
    }

    Logger2.info("RomConfigUtils", "securePatchVersion is %s, romOsVersion is %s, manufacturer is %s", securityPatchVersion, romOsVersion, manufacturer);
    return params;
  }

  /**
   * Turns a raw ROM version into a vendor tag plus version. For the V-prefixed ROMs, "V12.5"
   * becomes the tag followed by "/12.5". A version without the expected prefix is returned
   * unchanged, and the literal "null" becomes empty.
   */
  private static String formatRomVersion(String originVersion) {
    if (TextUtils.isEmpty(originVersion) || "null".equalsIgnoreCase(originVersion)) {
      return "";
    }
    if (RomOsUtil.isEmui() && originVersion.startsWith("EmotionUI_")) {
      return "huawei/" + originVersion.substring("EmotionUI_".length());
    }
    if (RomOsUtil.isOppo() && originVersion.startsWith("V")) {
      return "oppo/" + originVersion.substring("V".length());
    }
    if (RomOsUtil.isVivo()) {
      return "vivo/" + originVersion;
    }
    if (RomOsUtil.isMiui() && originVersion.startsWith("V")) {
      return "xiaomi/" + originVersion.substring("V".length());
    }
    return originVersion;
  }

  private static String getSecurityPatchVersion() {
    String securityPatchVersion = "";
    // SECURITY_PATCH exists only from API 23 (M), so older devices return the empty string.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // On this ROM a vendor system property is tried first, and the standard field is used only
      // when that property is empty.
      if (RomOsUtil.isEmui()) {
        securityPatchVersion = RomPropertyReader.create().getProperty("ro.huawei.build.version.security_patch");
        if (!TextUtils.isEmpty(securityPatchVersion)) {
          return securityPatchVersion;
        }
      }
      securityPatchVersion = Build.VERSION.SECURITY_PATCH;
    }
    return securityPatchVersion;
  }
}
