/*
 * Declares a single-method callback interface that accepts BaseReportParams objects.
 */
package com.valdanor.pinduoduo.pmm.event;

import com.valdanor.tracker.api.report.params.BaseReportParams;

public interface EventInterceptor {
    void onEvent(BaseReportParams params);
}
