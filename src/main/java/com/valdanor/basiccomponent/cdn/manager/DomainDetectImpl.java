/*
 * Checks a detect URL by fetching it through QuickCall with a 15-second timeout. It reports
 * success only when the body, read as a string, equals "acme" ignoring case.
 */
package com.valdanor.basiccomponent.cdn.manager;

import com.valdanor.basiccomponent.cdn.network.CdnUrlMatcher;
import com.valdanor.basiccomponent.cdn.util.CdnTimeUtil;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

/**
 * Requests the detect url and treats the domain as available when the expected body comes back.
 */
public class DomainDetectImpl implements CdnUrlMatcher {

    @Override
    public boolean matches(String detectUrl) {
        try {
            long start = CdnTimeUtil.currentTimeMillis();
            QuickCall.QuickCallBuilder builder = QuickCall.builderForUrl(detectUrl);
            builder.setTimeoutMillis(15000L);
            QuickCall quickCall = builder.build();
            // A null response, any other body, or any exception, including a timeout, gives false.
            // Callers therefore see only pass or fail, never an error.
            HttpQuickResponse response = quickCall.execute(String.class);
            if (response == null) {
                Logger2.warn("Cdn.DomainDetectImpl", "detect response null, cost:%d, detectUrl:%s",
                        CdnTimeUtil.getCost(start), detectUrl);
                return false;
            }

            String result = (String) response.getBody();
            // equalsIgnoreCase returns false for a null body, so an empty response counts as
            // failure.
            return "acme".equalsIgnoreCase(result);
        } catch (Exception ex) {
            Logger2.error("Cdn.DomainDetectImpl", "DomainDetectImpl#detect exception, detectUrl:%s, e:%s",
                    detectUrl, ex.toString());
            return false;
        }
    }
}
