/*
 * Builds the Titan network configuration and starts the component. It picks test or production
 * hosts, and lets the remote setting "base.titan_host_v3" replace the GSLB address list. It then
 * assembles the host, GSLB, HTTP DNS and Nova setup configs and calls Titan.init with
 * TitanAppDelegate and TitanReporter. After init it passes on the current foreground state and
 * creates TitanManager. Because of that order, Titan is initialized before TitanManager registers
 * its push handlers and listeners.
 */
package com.valdanor.melnodex.titan;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.network.AppVersion;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.HeartBeatConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaTTLInfo;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.app.AppStateUtils;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.appcontext.AppContext;

import java.io.File;
import java.util.HashMap;

public class TitanInitializer {
    public static void init(Context context) {
        // PddApp must be initialized before its test-env flag, user agent and Titan id are read
        // below.
        PddApp.getInstance().ensureInitialized();
        PddApp.getInstance().getUid();

        HostNetConfig[] hosts;
        String titanHost;
        String[] intranetSandboxIpBiz;
        String[] gslbHosts;
        // The test environment gets one GSLB address and the test host; production gets four GSLB
        // addresses and the production host.
        if (PddApp.getInstance().isTestEnv()) {
            intranetSandboxIpBiz = new String[]{"203.0.113.1"};
            gslbHosts = new String[]{"203.0.113.2"};
            titanHost = "titan.test-host.example";
        } else {
            intranetSandboxIpBiz = new String[]{"203.0.113.3"};
            gslbHosts = new String[]{"203.0.113.4",
                    "203.0.113.5",
                    "203.0.113.6",
                    "203.0.113.7"
            };
            titanHost = "titan-shr.prod-host.example";
        }

        // a configured host list replaces the default gslb addresses
        String titanHostv3 = ConfigManager.getInstance().getConfiguration("base.titan_host_v3", null);
        if (!TextUtils.isEmpty(titanHostv3)) {
            // If the setting parses to null or an empty array, the defaults chosen above stay; for
            // example, "[]" leaves gslbHosts unchanged.
            String[] configuredHosts = JsonFormatUtils.fromJson(titanHostv3, String[].class);
            if (configuredHosts != null && configuredHosts.length > 0) {
                gslbHosts = configuredHosts;
            }
        }

        // The same port array fills both port slots of the single host entry below.
        int[] ports = {80, 443};
        hosts = new HostNetConfig[]{
                new HostNetConfig(1, titanHost, intranetSandboxIpBiz,
                        ports,
                        new String[]{},
                        ports, true, false),
        };

        // Takes gslbHosts, so the configured override above changes the gslb addresses
        // only, not the host entry's addresses.
        StGslbConfig bizGslbConfig = new StGslbConfig(new HashMap<>(), "http", gslbHosts,
                new String[]{},
                4, 1, "/d3", new StNovaTTLInfo(60, 600, 600),
                new StBannerConfig(360, 720, 3, 10),
                new StBannerConfig(3600, 7200, 6, 10),
                new StBannerConfig(600, 900, 10, 0), 0, false);

        HashMap<String, String> properties = new HashMap<>();
        properties.put("ttl", "1");
        properties.put("id", "YOUR_HTTPDNS_ACCOUNT_ID");
        StHttpDnsConfig httpDnsConfig = new StHttpDnsConfig("http", new String[]{"203.0.113.8"}, "/d",
                "YOUR_HTTPDNS_ACCOUNT_KEY", properties, new StNovaTTLInfo(60, 600, 600));

        // The cache directory is created by getNovaCacheDir before its path is handed to the Nova
        // setup.
        StNovaSetupConfig novaSetupConfig = new StNovaSetupConfig(bizGslbConfig, false,
                false, getNovaCacheDir(), PddActivityThread.currentProcessName(), 25, PddApp.getInstance().getUserAgent()
                , 1, AppVersion.getVersionName(), PddApp.getInstance().getTitanId(),
                true, httpDnsConfig, new StBannerConfig(360, 720, 3, 10),
                new StBannerConfig(3600, 7200, 6, 10),
                new StBannerConfig(600, 900, 10, 0), 0);

        HeartBeatConfig heartBeatConfig = new HeartBeatConfig(-1, -1, new HashMap<>());

        // Titan receives a new TitanAppDelegate and TitanReporter here, so app info and reports
        // flow through those classes from this point on.
        Titan.init(context, new TitanNetworkConfig(hosts,
                        novaSetupConfig, null,
                        "", 25, heartBeatConfig),
                null, new TitanAppDelegate(), new TitanReporter());

        // Titan starts with the foreground state read right after init; later changes reach it
        // through the foreground listener that TitanManager registers.
        boolean isAppOnForeground = AppStateUtils.isForeground(context);
        Logger2.info("TitanClient", "init titan finish, is isAppOnForeground:" + isAppOnForeground);

        Titan.onForeground(isAppOnForeground);
        // 初始化 TitanManager
        TitanManager.getInstance();
    }

    /**
     * Returns the path of "novaCacheNew" inside the app cache directory, creating the parent and
     * the folder when either is missing.
     */
    private static String getNovaCacheDir() {
        File outerCacheDir = AppContext.getApplication().getCacheDir();
        if (!outerCacheDir.exists()) {
            outerCacheDir.mkdirs();
        }
        File novaCacheDir = new File(outerCacheDir, "novaCacheNew");
        if (!novaCacheDir.exists()) {
            novaCacheDir.mkdirs();
        }
        return novaCacheDir.toString();
    }
}
