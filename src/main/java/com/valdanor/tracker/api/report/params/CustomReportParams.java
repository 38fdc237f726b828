/*
 * Builds custom reports. A mutable builder gathers maps, an id and flags, and build passes them to
 * BaseReportParams with the type fixed to CUSTOM_REPORT. Each build makes a new object from a
 * snapshot of the builder's maps.
 */
package com.valdanor.tracker.api.report.params;

import com.valdanor.tracker.api.report.ReportType;

import java.util.Map;

public class CustomReportParams extends BaseReportParams {

    private CustomReportParams(CustomReportParams.CustomReportParamsBuilder builder) {
        // The id is the builder's id as a decimal string, e.g. 42 gives "42", and "0" if
        // setId was never called. Foreground is always false. Long and float fields become
        // one-element lists.
        super(ReportType.CUSTOM_REPORT,String.valueOf(builder.id), builder.tags, builder.extras, wrapSingletonValues(builder.longFields), wrapSingletonValues(builder.floatFields), builder.sampled, builder.realtime, false);
        // Zero and null mean unset here, so the base defaults stay in place unless the builder
        // holds a real value.
        if (builder.errorCode != 0) {
            setErrorCode(builder.errorCode);
        }
        if (builder.sessionId != null) {
            setSessionId(builder.sessionId);
        }
        // Copied every time, since the builder default equals the base default of 10_000.
        this.setTimeout(builder.timeout);
    }


    public static class CustomReportParamsBuilder {

        private Map<String, String> tags;
        private Map<String, String> extras;
        private Map<String, Long> longFields;
        private Map<String, Float> floatFields;
        private long id;
        private boolean sampled;
        private boolean realtime;

        private int errorCode;
        private String sessionId;
        private int timeout = 10_000;

        /**
         * Keeps the caller's map by reference and copies it only when build runs, so edits made
         * before then are picked up.
         */
        public CustomReportParamsBuilder setTags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }

        /**
         * Once this flag is set on a builder, nothing clears it.
         */
        public CustomReportParamsBuilder markSampled() {
            this.sampled = true;
            return this;
        }

        public CustomReportParamsBuilder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public CustomReportParamsBuilder setLongFields(Map<String, Long> longFields) {
            this.longFields = longFields;
            return this;
        }

        public CustomReportParamsBuilder setFloatFields(Map<String, Float> floatFields) {
            this.floatFields = floatFields;
            return this;
        }

        public CustomReportParamsBuilder setId(long id) {
            this.id = id;
            return this;
        }

        public CustomReportParams build() {
            return new CustomReportParams(this);
        }
    }

}
