/*
 * Builds the two POST calls the config module sends, the AB test request and the experiment
 * request, both with retry on failure set off. Each call resolves a host through fallbacks and
 * passes it through TestHostConfig.originOr. It then fills a JSON body with identifiers, a version
 * floor, a cached digest, device parameters and provider-supplied extra fields, and hands the body
 * to QuickCall. Whether the digest is sent depends on update flags in the ConfigInitializer
 * provider and on whether the key store has a local file. The server gets an empty digest whenever
 * an update is pending or the local file is absent.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.melnodex.tuanzhang.network.host.TestHostConfig;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate.ComponentProvider;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class HttpHelper {

    public static QuickCall buildAbTestCall(
            String bizId, Supplier<String> appInfoSupplier, long abMinVer,
            ComponentProvider compProvider) {
        // The has_open_switch flag is set on every call, before the request is built.
        ConfigInitializer.getProvider().setFlag("has_open_switch", true);
        return buildAbTestRequest(
                "/api/app/v2/abtest", bizId, appInfoSupplier.get(), abMinVer, compProvider);
    }

    private static QuickCall buildAbTestRequest(
            String path,
            String bizId, String appNumber, long abMinVer,
            ComponentProvider compProvider) {
        ResourceSupplier ytpf = Foundation.instance().resourceSupplier();
        // The version tag serves as the host, and an empty tag falls back to the fixed production
        // host.
        String host = RemoteConfig.getVersionTag();
        if (TextUtils.isEmpty(host)) {
            host = "config.service.example";
        }
        // The setting tz.test.host (host:port) points the request at a server on this machine.
        HttpUrl url = HttpUrl.get(TestHostConfig.originOr("https://" + host) + path);

        ResourceSupplier.JsonBodyBuilder jsonBuilder = ytpf.newJsonBuilder()
                .put("app_number", appNumber)
                .put("business_id", bizId)
                .put("ab_ver", abMinVer);
        addDeviceInfo(jsonBuilder);
        addExtraInfo(jsonBuilder);

        // the cached digest is only sent when no update is pending and the local data is valid
        String digest = "";
        boolean sendDigest = true;
        // Any one of three conditions blanks the digest: a pending AB update, the type_invalid
        // flag, or no local key store file. For example, with ab_update_flag false, type_invalid
        // false and a local file present, the stored ab_digest is sent; if any one of these flips,
        // "digest" is sent as the empty string.
        if (ConfigInitializer.getProvider().getBoolean("ab_update_flag", false)
                || ConfigInitializer.getProvider().getBoolean("type_invalid", false)
                || !compProvider.getKeyStore().hasLocalFile()) {
            sendDigest = false;
        }
        if (sendDigest) {
            digest = ConfigInitializer.getProvider().getString("ab_digest", "");
            jsonBuilder.put("digest", digest);
        } else {
            jsonBuilder.put("digest", "");
        }

        // Only the exact string "true" enables the architecture fields; null or "TRUE" leaves them
        // out.
        if ("true".equals(ControlCenterHelper.getControlCenter().getArchReportSwitch())) {
            jsonBuilder.put("apk_arch", RemoteConfig.getProvider().getDirectory());
            jsonBuilder.put("runtime_arch", RemoteConfig.getProvider().getProcess());
        }

        Logger2.info("RemoteConfig.HttpHelper","ABWorker newBuildCall. path: %s; app_number: %s, business_id: %s, ab_ver: %s, digest: %s",
                path, appNumber, bizId, abMinVer, digest);
        return QuickCall.getBuilder(url.toString())
                .setRetryOnFailure(false)
                .setRequestBody(jsonBuilder.build()).build()
                ;
    }



    /**
     * Copies every entry of the provider config map that has a non-empty key into the body; a null
     * or empty map adds nothing.
     */
    private static void addExtraInfo(ResourceSupplier.JsonBodyBuilder requestBuilder) {
        Map<String, String> mapInfo = RemoteConfig.getProvider().getConfigMap();
        if (mapInfo != null && !mapInfo.isEmpty()) {
            Logger2.info("RemoteConfig.HttpHelper","setExtraInfo mapInfo: " + mapInfo);
            for (Map.Entry<String, String> entry : mapInfo.entrySet()) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                requestBuilder.put(key, entry.getValue());
            }
        }
    }

    /**
     * Collects ROM parameters, reports how long that took through onConfigUpdate with a type tag
     * and a costTime field, then copies each non-null entry into the body.
     */
    private static void addDeviceInfo(ResourceSupplier.JsonBodyBuilder requestBuilder) {
        long startTime = System.currentTimeMillis();
        Map<String, String> info = RomConfigUtils.collectRomParams();
        // This is a wall-clock difference in milliseconds, and the report is sent even when
        // collectRomParams returns null.
        long costTime = System.currentTimeMillis() - startTime;
        Map<String, String> tags = new HashMap();
        Map<String, Long> fields = new HashMap();
        tags.put("type", "get_device_info_cost_time");
        fields.put("costTime", costTime);

        RemoteConfig.getProvider().onConfigUpdate(
                10465L,
                tags, null, fields);
        Logger2.info("RemoteConfig.HttpHelper","getDeviceConfigMap cost time: " + costTime + ", setDeviceConfigInfo device infos" + info);
        if (info != null) {
            for (Map.Entry<String, String> entry : info.entrySet()) {
                if (entry == null) {
                    continue;
                }
                requestBuilder.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A public entry that forwards every argument unchanged to buildExperimentRequest.
     */
    public static QuickCall buildExperimentCall(
            Supplier<String> appKeySupplier,
            List<String> keyList, long expMinVer,
            boolean firstOpen, long localConfigVer,
            ComponentProvider compProvider) {
        return buildExperimentRequest(
                appKeySupplier, keyList, expMinVer, firstOpen, localConfigVer, compProvider);
    }

    public static QuickCall buildExperimentRequest(
            Supplier<String> appKeySupplier,
            List<String> keyList,
            long expMinVer, boolean firstOpen,
            long localConfigVer,
            ComponentProvider compProvider) {
        ResourceSupplier ytpf = Foundation.instance().resourceSupplier();
        boolean prod = Foundation.instance().environment().isProd();
        String host = RemoteConfig.getScopedValue(prod);
        // Host precedence: a non-empty host from the empty-defaults provider wins, then the scoped
        // value, then a fixed host chosen by environment. For example, when both are empty and
        // prod is false, the staging host is used.
        String hostV2 = RemoteConfig.getProvider().getEmptyDefaults().getHost(prod);
        if (!TextUtils.isEmpty(hostV2)) {
            host = hostV2;
        } else if (TextUtils.isEmpty(host)) {
            host = prod ? "config.service.example" : "staging.service.example";
        }

        HttpUrl.Builder urlBuilder = HttpUrl.get(TestHostConfig.originOr("https://" + host) + "/api/app/v2/experiment")
                .newBuilder();
        QuickCall.QuickCallBuilder builder = null;
        ResourceSupplier.JsonBodyBuilder jsonBuilder = ytpf.newJsonBuilder()
                .put("app_key", appKeySupplier.get())
                .put("version", Foundation.instance().appTools().versionName())
                .put("exp_ver", expMinVer)
                .put("support_encrypt", true);
        // cfg_ver is sent only when this is not a first open and the local version is non-zero;
        // for example, firstOpen false with version 0 omits it.
        if (!firstOpen && localConfigVer != 0) {
            jsonBuilder.put("cfg_ver", localConfigVer);
        }
        // the cached digest is only sent when no update is pending and the local data is valid
        String digest = "";
        boolean sendDigest = true;
        // Unlike the AB request, type_invalid is not checked here; only ab_exp_update_flag and the
        // local key store file decide whether exp_ab_digest is sent.
        if (ConfigInitializer.getProvider().getBoolean("ab_exp_update_flag", false)
                || !compProvider.getKeyStore().hasLocalFile()) {
            sendDigest = false;
        }
        if (sendDigest) {
            digest = ConfigInitializer.getProvider().getString("exp_ab_digest", "");
            jsonBuilder.put("digest", digest);
        } else {
            jsonBuilder.put("digest", "");
        }
        Logger2.info("RemoteConfig.HttpHelper","ABExpWorker newBuildCall. exp_ver: %s; digest: %s", expMinVer, digest);

        // force_update_keys is added only for a non-empty list, as a JSON array in list order.
        if (keyList != null && keyList.size() > 0) {
            JsonArray array = new JsonArray();
            for (String key : keyList) {
                array.add(key);
            }
            jsonBuilder.put("force_update_keys", array);
        }

        // Here device and extra fields are added after digest and force_update_keys, the reverse
        // of the order in the AB request.
        addDeviceInfo(jsonBuilder);
        addExtraInfo(jsonBuilder);
        builder = QuickCall.getBuilder(urlBuilder.toString())
                .setRetryOnFailure(false)
                .setRequestBody(jsonBuilder.build());
        // Headers come from the options' supplier on each build, and entries with null values are
        // skipped rather than set.
        for (Map.Entry<String, String> entry : RemoteConfig.getInstance().getOptions().getHeadersSupplier().get().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            builder.setHeader(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
