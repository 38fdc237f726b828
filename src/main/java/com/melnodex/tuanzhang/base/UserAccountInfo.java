/*
 * Account credentials parsed from JSON by Gson and persisted to SessionStore. saveCache and
 * loadCache write and read the same five fields, saveUserInfo stores role, name and avatar, and
 * clearCache removes stored entries by literal key.
 */
package com.melnodex.tuanzhang.base;

import com.melnodex.tuanzhang.base.entity.ClientType;
import com.melnodex.tuanzhang.base.entity.UserInfo;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;

public class UserAccountInfo {
  @SerializedName(value = "uid")
  public long uid;
  @SerializedName(value = "uin")
  public String uin;
  @SerializedName(value = "acid")
  public String acid;
  @SerializedName(value = "token")
  public String token;
  /**
   * This default applies when an instance is built here, or when Gson builds one through the
   * no-arg constructor and the JSON lacks user_role.
   */
  @SerializedName(value = "user_role")
  public int userRole = ClientType.B_CLIENT.getCode();

  private static final String TAG = "UserAccountInfo";

  public static void saveCache(UserAccountInfo item) {
    // Only the uid is logged; the token is not.
    Logger2.info(TAG, "setCache uid=" + item.uid);

    SessionStore.INSTANCE.setUid(item.uid);
    SessionStore.INSTANCE.setUin(item.uin);
    SessionStore.INSTANCE.setToken(item.token);
    SessionStore.INSTANCE.setAcid(item.acid);
    SessionStore.INSTANCE.setUserRole(item.userRole);
  }

  /**
   * The role is written through the same setter that saveCache uses, so whichever of the two runs
   * last decides the stored role.
   */
  public static void saveUserInfo(UserInfo info) {
    SessionStore.INSTANCE.setUserRole(info.getUserRole());
    SessionStore.INSTANCE.putString("KV_USER_NAME", info.getUserName());
    SessionStore.INSTANCE.putString("KV_USER_AVATAR", info.getAvatar());
  }

  public static UserAccountInfo loadCache() {
    UserAccountInfo item = new UserAccountInfo();
    item.uid = SessionStore.INSTANCE.getUid();
    item.uin = SessionStore.INSTANCE.getUin();
    item.token = SessionStore.INSTANCE.getToken();
    item.acid = SessionStore.INSTANCE.getAcid();
    item.userRole = SessionStore.INSTANCE.getUserRole();
    return item;
  }

  /**
   * The name and avatar keys match the literals that saveUserInfo writes. Existing UserAccountInfo
   * instances keep their field values.
   */
  public static void clearCache() {
    Logger2.info(TAG, "clearCache");

    SessionStore.INSTANCE.remove("CACHED_UID");
    SessionStore.INSTANCE.remove("CACHED_UIN");
    SessionStore.INSTANCE.remove("CACHED_TOKEN");
    SessionStore.INSTANCE.remove("CACHED_ACID");
    SessionStore.INSTANCE.remove("KV_USER_ROLE");
    SessionStore.INSTANCE.remove("KV_USER_NAME");
    SessionStore.INSTANCE.remove("KV_USER_AVATAR");
  }
}
