/*
 * Decides for each URL whether an API call should wait for the long link, combining an AB test
 * switch with a configured list of API paths. A lazily created singleton reads both values once in
 * its constructor and registers listeners, so later AB or config changes overwrite the static
 * fields. enableWaitLongLink then needs the switch on, a non-empty URL, and the URL's path matched
 * against the list.
 */
package com.valdanor.basiccomponent.titan.api;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.abtest.api.AbChangeListener;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class WaitLongLinkApiManager {
    private static final String TAG = "WaitLongLinkApiManager";
    private static final String CONFIG_KEY_FOR_WAITLONGLINKAPI = "titan.api_wait_longlink_config";

    private static final String ABTEST_KEY_FOR_WAITLONGLINKAPI = "ab_enable_api_wait_longLink_60800";

    /**
     * Static, but written only by the constructor and its AB listener; it stays false until
     * getInstance has run once.
     */
    private static boolean enableWaitLongLinkApi;

    private static WaitLongLinkApiManager sIntance;
    /**
     * Starts empty, so no path matches before a non-empty config is parsed.
     */
    private static List<String> enableWaitLongLinkApiList = new ArrayList<>();

    private WaitLongLinkApiManager() {
        enableWaitLongLinkApi = AbTestManager.getInstance().isFlowControl(ABTEST_KEY_FOR_WAITLONGLINKAPI, false);
        Logger2.info(TAG, "init enableWaitLongLinkApi:%s", enableWaitLongLinkApi);

        AbTestManager.getInstance().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                enableWaitLongLinkApi = AbTestManager.getInstance().isFlowControl(ABTEST_KEY_FOR_WAITLONGLINKAPI, false);
                Logger2.info(TAG, "update enableWaitLongLinkApi:%s", enableWaitLongLinkApi);
            }
        });

        String apiConfig = ConfigManager.getInstance().getConfiguration(CONFIG_KEY_FOR_WAITLONGLINKAPI, "");
        // The config string is a JSON list of strings naming API paths.
        updateConfig(apiConfig, true);
        ConfigManager.getInstance().registerListener(CONFIG_KEY_FOR_WAITLONGLINKAPI, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                // Compares the key so the callback acts only on this manager's config entry.
                if (TextUtils.equals(CONFIG_KEY_FOR_WAITLONGLINKAPI, key)) {
                    updateConfig(newValue, false);
                }
            }
        });
    }

    public boolean enableWaitLongLink(String url) {
        if (!enableWaitLongLinkApi || TextUtils.isEmpty(url)) {
            return false;
        }
        String path = UrlUtils.getPathFromUrl(url);
        return UrlUtils.isApiMatch(path, enableWaitLongLinkApiList);
    }

    private void updateConfig(String config, boolean isInit) {
        try {
            Logger2.info(TAG, "isInit:%s,updateConfig:%s", isInit, config);
            // An empty config keeps the previous list, so clearing the entry does not clear the
            // paths already loaded.
            if (!TextUtils.isEmpty(config)) {
                enableWaitLongLinkApiList = JsonFormatUtils.fromJsonList(config, String.class);
            }
        } catch (Throwable e) {
            // A parse failure drops all paths, so no URL matches until a valid config arrives.
            enableWaitLongLinkApiList = new ArrayList<>();
            Logger2.error(TAG, "e:%s", e.getMessage());
        }
    }

    /**
     * Checks the instance again inside the class lock so two threads that both see null create
     * only one manager and register the listeners once.
     */
    public static WaitLongLinkApiManager getInstance() {
        if (sIntance == null) {
            synchronized (WaitLongLinkApiManager.class) {
                if (sIntance == null) {
                    sIntance = new WaitLongLinkApiManager();
                }
            }
        }
        return sIntance;
    }
}
