/*
 * Fluent contract for describing a report: each setter returns a ReportBuilder so calls can chain,
 * and send ends the chain.
 */
package com.valdanor.tracker.api;

import android.content.Context;

import java.util.Map;

public interface ReportBuilder {
    ReportBuilder setPageId(int pageId);

    ReportBuilder setContext(Context context);

    ReportBuilder setUserId(String userId);

    ReportBuilder setPageUrl(String url);

    ReportBuilder setTags(Map<String, String> tags);

    ReportBuilder setCount(int count);

    void send();
}
