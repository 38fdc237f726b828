/*
 * Builds error reports. The builder collects string pairs such as url, serverIp, errorCode and
 * errorMsg into one map that becomes the report's tags, and takes the report id from the url or
 * the module depending on the type. Sampled and foreground are always false.
 */
package com.valdanor.tracker.api.report.params;

import android.content.Context;

import com.valdanor.tracker.api.report.ReportType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ErrorReportParams extends BaseReportParams {

    private ErrorReportParams(ErrorReportParamsBuilder builder) {
        // The builder's url field becomes the id, and it stays null unless addUrl or addModule set
        // it for the current type.
        super(builder.type, builder.url, builder.params, builder.extras, wrapSingletonValues(builder.longFields), wrapSingletonValues(builder.floatFields), false, builder.realtime, false);
        WeakReference<Context> contextRef = builder.contextRef;
        // The context is read from the weak reference once, at build, and an absent or cleared
        // reference gives null.
        this.setContext(contextRef == null ? null : contextRef.get());
    }

    public static class ErrorReportParamsBuilder {

        private ReportType type = ReportType.CUSTOM_ERROR_REPORT;
        private String url;
        /**
         * Final and reused: each build copies it, so pairs added afterwards reach only later
         * builds.
         */
        private final Map<String, String> params = new HashMap<>();
        private Map<String, String> extras;
        private Map<String, Long> longFields;
        private Map<String, Float> floatFields;
        private WeakReference<Context> contextRef;
        private boolean realtime;


        public ErrorReportParamsBuilder addUrl(String url) {
            // The url becomes the id only for API and resource errors. With the default type, only
            // the tag is added.
            if (this.type == ReportType.API_ERROR_REPORT || this.type == ReportType.RESOURCE_ERROR_REPORT) {
                this.url = url;
            }
            this.params.put("url", url);
            return this;
        }

        public ErrorReportParamsBuilder addServerIp(String serverIP) {
            this.params.put("serverIp", serverIP);
            return this;
        }

        /**
         * Goes into the tags as a decimal string, so 404 gives "404". It does not set the base
         * errorCode field.
         */
        public ErrorReportParamsBuilder addErrorCode(int errorCode) {
            this.params.put("errorCode", String.valueOf(errorCode));
            return this;
        }

        public ErrorReportParamsBuilder addErrorMessage(String errorMsg) {
            this.params.put("errorMsg", errorMsg);
            return this;
        }

        public ErrorReportParamsBuilder addModule(int module) {
            // With the default type, addModule(7) makes the id "7" and adds the tag module="7".
            if (this.type == ReportType.CUSTOM_ERROR_REPORT) {
                this.url = String.valueOf(module);
            }
            this.params.put("module", String.valueOf(module));
            return this;
        }

        public ErrorReportParamsBuilder addPageUrl(String pageUrl) {
            this.params.put("pageUrl", pageUrl);
            return this;
        }

        public ErrorReportParamsBuilder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;

        }

        public ErrorReportParams build() {
            return new ErrorReportParams(this);
        }
    }
}
