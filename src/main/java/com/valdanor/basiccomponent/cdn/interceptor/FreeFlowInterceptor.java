/*
 * Rewrites a domain to its free-flow counterpart while FreeFlowManager reports free-flow status,
 * using input-to-output mappings from ConfigManager's total strategy. Mappings are cached per
 * input domain in freeFlowMap, filled during scanning and cleared on each config update. Every
 * path that does not rewrite returns false, so true means the url was actually redirected to a
 * connective output domain.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.manager.ConfigManager;
import com.valdanor.basiccomponent.cdn.manager.FetcherRecordManager;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.FreeFlow;
import com.valdanor.pinduoduo.arch.quickcall.a.FreeFlowManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FreeFlowInterceptor implements CdnInterceptor, ConfigManager.ConfigListener {

    private boolean registered = false;

    private final Map<String, FreeFlow> freeFlowMap;

    public FreeFlowInterceptor() {
        this.freeFlowMap = new ConcurrentHashMap<>();
    }

    @Override
    public Pair<Boolean, String> intercept(String fullUrl, String url, String domain) {
        // Checked before the cache, so a cached mapping is never applied once free-flow status is
        // off.
        if (FreeFlowManager.getInstance().getStatus() != FreeFlowManager.FreeFlowStatus.FREEFLOW)
            return new Pair<>(false, url);

        FreeFlow freeFlow = this.freeFlowMap.get(domain);
        if (freeFlow != null) return handleFreeFlow(url, domain, freeFlow);

        // Registers once, on the first cache miss, so that later config updates clear stale
        // mappings.
        if (!registered) {
            ConfigManager.getInstance().addListener(this);
            registered = true;
        }

        CdnTotalStrategy totalStrategy = ConfigManager.getInstance().getTotalStrategy();

        if (totalStrategy == null) return new Pair<>(false, url);

        List<FreeFlow> freeFlowStrategy = totalStrategy.getFreeFlowStrategy();
        if (freeFlowStrategy == null || freeFlowStrategy.size() == 0) {
            return new Pair<>(false, url);
        }

        // Entries with an empty input or output are skipped; each input domain is compared exactly
        // against the requested domain.
        for (FreeFlow item : freeFlowStrategy) {
            if (item == null) continue;
            String input = item.getInput();
            String output = item.getOutput();

            if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(output)) {
                this.freeFlowMap.put(input, item);

                if (domain.equals(input)) {
                    return handleFreeFlow(url, domain, item);
                }
            }
        }
        return new Pair<>(false, url);
    }

    @Override
    public void onConfigUpdated() {
        this.freeFlowMap.clear();
    }

    private Pair<Boolean, String> handleFreeFlow(String url, String domain, FreeFlow freeFlow) {
        String output = freeFlow.getOutput();
        if (TextUtils.isEmpty(output)) {
            return new Pair<>(false, url);
        }
        if(!FetcherRecordManager.isDomainConnective(output)) {
            return new Pair<>(false,url);
        }
        // Replaces every occurrence of the domain text in the url with the output domain.
        return new Pair<>(true, url.replace(domain, output));
    }

    @Override
    public String getListenerName() {
        return "FreeFlowInterceptor";
    }
}
