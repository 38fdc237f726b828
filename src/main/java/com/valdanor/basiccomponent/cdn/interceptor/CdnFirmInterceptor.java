/*
 * Rewrites a request's domain to one of its alternative CDN firm domains, chosen by weight from
 * the total strategy held by ConfigManager. Parsed CdnFirm entries are cached per domain in
 * firmMap. The map is filled lazily while the strategy is scanned and cleared whenever
 * ConfigManager reports an update, after which the next intercept rebuilds it. A true first value
 * means continue with the returned url; false comes back only when the chosen firm domain is
 * recorded as not connective.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.manager.ConfigManager;
import com.valdanor.basiccomponent.cdn.manager.FetcherRecordManager;
import com.valdanor.basiccomponent.cdn.model.CdnFirm;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.util.CdnWeightSelector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CdnFirmInterceptor implements CdnInterceptor, ConfigManager.ConfigListener {

    private boolean registered = false;

    private final Map<String, CdnFirm> firmMap;

    public CdnFirmInterceptor() {
        this.firmMap = new ConcurrentHashMap<>();
    }

    @Override
    public Pair<Boolean, String> intercept(String fullUrl, String url, String domain) {
        CdnFirm firm = this.firmMap.get(domain);
        if (firm != null) return handleCdnFirm(url, domain, firm);

        // Registers for config updates on the first cache miss, so that later updates clear
        // firmMap.
        if (!registered) {
            ConfigManager.getInstance().addListener(this);
            registered = true;
        }

        CdnTotalStrategy totalStrategy = ConfigManager.getInstance().getTotalStrategy();

        if (totalStrategy == null) return new Pair<>(true, url);

        List<CdnFirm> cdnFirmStrategy = totalStrategy.getCdnFirmStrategy();
        if (cdnFirmStrategy == null || cdnFirmStrategy.size() == 0) {
            return new Pair<>(true, url);
        }

        // Caches every valid entry seen up to the match; entries after a match stay uncached until
        // a later miss scans them.
        for (CdnFirm item : cdnFirmStrategy) {
            if (item == null) continue;

            String key = item.getDomain();
            List<String> values = item.getCdnFirmDomainList();

            if (key != null && values != null && values.size() != 0) {
                this.firmMap.put(key, item);

                if (domain.equals(key)) {
                    return handleCdnFirm(url, domain, item);
                }
            }
        }

        return new Pair<>(true, url);
    }

    @Override
    public void onConfigUpdated() {
        this.firmMap.clear();
    }

    /**
     * A negative index, an index beyond the domain list or an empty target keeps the url as it is
     * with true. String.replace swaps every occurrence of the domain text, not only the host.
     */
    private Pair<Boolean,String> handleCdnFirm(String url,String domain,CdnFirm firm){
        int index =
                CdnWeightSelector.getInstance().selectIndexByWeight(firm.getCdnFirmWeightList(),
                        true);
        if(index < 0 || index>= firm.getCdnFirmDomainList().size()){
            return new Pair<>(true,url);
        }
        String targetDomain = firm.getCdnFirmDomainList().get(index);
        if(TextUtils.isEmpty(targetDomain)){
            return new Pair<>(true,url);
        }
        if(!FetcherRecordManager.isDomainConnective(targetDomain)) {
            return new Pair<>(false,url);
        }
        return new Pair<>(true,url.replace(domain,targetDomain));
    }

    @Override
    public String getListenerName() {
        return "CdnFirmInterceptor";
    }
}
