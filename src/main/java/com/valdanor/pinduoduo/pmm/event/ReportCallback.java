package com.valdanor.pinduoduo.pmm.event;

import com.valdanor.tracker.api.report.params.BaseReportParams;

public interface ReportCallback {
    void onEvent(BaseReportParams params);
}
