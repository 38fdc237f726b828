/*
 * Supplies the Titan network component with app-side hooks. Four getters return constants that are
 * not declared in this class. getAppInfoProvider and getNovaLogicDelegate build new anonymous
 * objects on each call, and those objects read PddApp and Build every time they are asked, so the
 * values follow the login state at the moment of the call.
 */
package com.valdanor.melnodex.titan;

import android.os.Build;
import android.text.TextUtils;

import com.melnodex.tuanzhang.app.PddApp;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.logger.Logger2;
import com.valdanor.merchant.util.NetStatusUtils;

import java.util.ArrayList;

public class TitanAppDelegate implements ITitanAppDelegate {
    @Override
    public IBizFuncDelegate getBizFuncDelegate() {
        return BIZ_FUNC_DELEGATE_PLACE_HOLDER;
    }

    @Override
    public IHttpRequestDelegate getHttpRequestDelegate() {
        return HTTP_REQUEST_DELEGATE_PLACE_HOLDER;
    }

    @Override
    public INTPServiceDelegate getNTPServiceDelegate() {
        return NTP_SERVICE_DELEGATE;
    }

    @Override
    public INativeSoLoader getSoLoader() {
        return SO_LOADER_PLACEHOLDER;
    }

    @Override
    public IAppInfoProvider getAppInfoProvider() {
        return new IAppInfoProvider() {
            @Override
            public TitanAppInfo getAppInfo() {
                // A fresh TitanAppInfo is built on each call, so a login or logout shows up the
                // next time Titan asks for app info.
                TitanAppInfo titanAppInfo = new TitanAppInfo();
                // Token and uid are sent only when logged in; otherwise both are set to empty
                // strings, not left unset.
                if (PddApp.getInstance().isLogin()) {
                    titanAppInfo.accessToken = PddApp.getInstance().getAccessToken();
                    titanAppInfo.uid = PddApp.getInstance().getUserId();
                } else {
                    titanAppInfo.accessToken = "";
                    titanAppInfo.uid = "";
                }
                titanAppInfo.appVersion = PddApp.getInstance().getAppVersion();
                titanAppInfo.channel = PddApp.getInstance().getChannel();
                titanAppInfo.model = Build.MODEL;
                titanAppInfo.manufacurer = Build.MANUFACTURER;
                titanAppInfo.netType = NetStatusUtils.getNetworkStatus();
                titanAppInfo.os = 1;
                // The OS version is the API level as text, for example "33" when SDK_INT is 33.
                titanAppInfo.osVersion = String.valueOf(Build.VERSION.SDK_INT);
                titanAppInfo.userAgent = PddApp.getInstance().getUserAgent();
                titanAppInfo.titanId = PddApp.getInstance().getTitanId();
                titanAppInfo.repackage = false;
                titanAppInfo.cpuArch = Build.CPU_ABI;
                titanAppInfo.rom = Build.DISPLAY;
                titanAppInfo.brand = Build.BRAND;
                Logger2.info("ITitanAppDelegate", "getTitanAppInfo getTitanAppInfo: " + titanAppInfo);
                return titanAppInfo;
            }

            @Override
            public String getPddId() {
                // Returns the same Titan id that getAppInfo puts into titanId.
                return PddApp.getInstance().getTitanId();
            }
        };
    }

    @Override
    public INovaLogicDelegate getNovaLogicDelegate() {
        return new INovaLogicDelegate() {
            @Override
            public StShardInfo getCurrentDefaultShardInfo() {
                // The shard key depends on getUserId, not on isLogin. A non-empty uid gives
                // ("uid", uid). Otherwise the Titan id is used; for example, an empty uid gives
                // ("pdd_id", titanId).
                String shardKey;
                String shardValue;
                String uid = PddApp.getInstance().getUserId();
                if (!TextUtils.isEmpty(uid)) {
                    shardKey = "uid";
                    shardValue = uid;
                } else {
                    String pddId = PddApp.getInstance().getTitanId();
                    shardKey = "pdd_id";
                    shardValue = pddId;
                }
                Logger2.info("ITitanAppDelegate", "shardKey=%s,shardValue=%s", shardKey, shardValue);
                // The last two arguments are always an empty string and a new empty list.
                return new StShardInfo(shardKey, shardValue, "", new ArrayList<>());
            }
        };
    }
}
