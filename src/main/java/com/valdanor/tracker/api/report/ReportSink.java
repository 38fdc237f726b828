/*
 * Contract for recording custom and error reports, plus a check of whether a report type should be
 * reported at a given timestamp.
 */
package com.valdanor.tracker.api.report;

import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

public interface ReportSink {

    void recordCustom(CustomReportParams params);

    void recordError(ErrorReportParams params);

    boolean shouldReport(ReportType type, long timestamp);
}
