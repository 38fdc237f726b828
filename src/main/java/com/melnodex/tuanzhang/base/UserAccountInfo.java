package com.melnodex.tuanzhang.base;

import com.melnodex.tuanzhang.base.entity.ClientType;
import com.melnodex.tuanzhang.base.entity.UserInfo;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;

/**
 * Account fields mapped from JSON by their Gson names and mirrored into SessionStore.
 */
public class UserAccountInfo {
  @SerializedName(value = "uid")
  public long uid;
  @SerializedName(value = "uin")
  public String uin;
  @SerializedName(value = "acid")
  public String acid;
  @SerializedName(value = "token")
  public String token;
  @SerializedName(value = "user_role")
  public int userRole = ClientType.B_CLIENT.getCode();

  private static final String TAG = "UserAccountInfo";

  public static void saveCache(UserAccountInfo item) {
    Logger2.info(TAG, "setCache uid=" + item.uid);

    SessionStore.instance.setUid(item.uid);
    SessionStore.instance.setUin(item.uin);
    SessionStore.instance.setToken(item.token);
    SessionStore.instance.setAcid(item.acid);
    SessionStore.instance.setUserRole(item.userRole);
  }

  /**
   * Overwrites any role that saveCache stored.
   */
  public static void saveUserInfo(UserInfo info) {
    SessionStore.instance.setUserRole(info.getUserRole());
    SessionStore.instance.putString("KV_USER_NAME", info.getUserName());
    SessionStore.instance.putString("KV_USER_AVATAR", info.getAvatar());
  }

  /**
   * Name and avatar are not part of this object; only the fields saveCache writes are read back.
   */
  public static UserAccountInfo loadCache() {
    UserAccountInfo item = new UserAccountInfo();
    item.uid = SessionStore.instance.getUid();
    item.uin = SessionStore.instance.getUin();
    item.token = SessionStore.instance.getToken();
    item.acid = SessionStore.instance.getAcid();
    item.userRole = SessionStore.instance.getUserRole();
    return item;
  }

  public static void clearCache() {
    Logger2.info(TAG, "clearCache");

    // Removes entries by raw key. These keys must stay in step with the keys the setters and
    // saveUserInfo write, or stale values survive clearing.
    SessionStore.instance.remove2("CACHED_UID");
    SessionStore.instance.remove2("CACHED_UIN");
    SessionStore.instance.remove2("CACHED_TOKEN");
    SessionStore.instance.remove2("CACHED_ACID");
    SessionStore.instance.remove2("KV_USER_ROLE");
    SessionStore.instance.remove2("KV_USER_NAME");
    SessionStore.instance.remove2("KV_USER_AVATAR");
  }
}
