package com.valdanor.basiccomponent.titan.api.helper;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.logger.Logger2;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decides whether an API request may go over the long link. Its host must be one the config
 * enables, the link must be up, and the API must not have been rejected fast or found too big
 * before. The reason for a refusal is written into the scene counter: 3 bad URL, 12 host not
 * enabled, 104 fast reject, 111 big body, 4 not connected.
 */
public class ApiNetChannelSelector {
    private static final String TAG = "ApiNetChannelSelector";
    private static final ApiNetChannelSelector INSTANCE = new ApiNetChannelSelector();

    private final CopyOnWriteArrayList<String> longLinkEnableHosts = new CopyOnWriteArrayList<>();
    private final Set<String> fastRejectApis = ConcurrentHashMap.newKeySet();
    private final Set<String> bigBodyApis = ConcurrentHashMap.newKeySet();

    public static ApiNetChannelSelector getInstance() {
        return INSTANCE;
    }

    public void init(List<String> hosts) {
        longLinkEnableHosts.clear();
        if (hosts != null) {
            longLinkEnableHosts.addAll(hosts);
        }
        Logger2.info(TAG, "long link hosts:%s", longLinkEnableHosts);
    }

    public boolean canUseLongLink(TitanApiRequest request, AtomicInteger scene) {
        String url = request.getUrl();
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri == null || TextUtils.isEmpty(uri.getHost())) {
            scene.set(3);
            return false;
        }
        if (!longLinkEnableHosts.contains(uri.getHost())) {
            scene.set(12);
            return false;
        }
        String api = uri.getPath();
        if (fastRejectApis.contains(api)) {
            scene.set(104);
            return false;
        }
        if (bigBodyApis.contains(api)) {
            scene.set(111);
            return false;
        }
        if (!Titan.isConnected()) {
            scene.set(4);
            return false;
        }
        return true;
    }

    public void putBigBodyApi(String api) {
        bigBodyApis.add(api);
    }

    public void addFastRejectApi(String api) {
        fastRejectApis.add(api);
    }
}
