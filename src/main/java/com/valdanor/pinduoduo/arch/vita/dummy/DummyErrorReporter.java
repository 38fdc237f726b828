/*
 * Routes every error callback into one tracker report. The throwable overloads turn the exception
 * into its stack-trace text under the "exception" extra, and the tag-only overload fills in an
 * empty component id. onCompUnexpected builds the ErrorReportParams and sends it through
 * Tracker.error().
 */
package com.valdanor.pinduoduo.arch.vita.dummy;

import android.util.Log;

import com.valdanor.core.track.Tracker;
import com.valdanor.core.track.api.error.params.ErrorReportParams;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

public class DummyErrorReporter implements ErrorReporter {
    @Override
    public void onCaughtThrowable(Throwable throwable) {
        // A bare throwable is reported with tag "undefined" and an empty component id.
        onCaughtThrowable("undefined", "", throwable);
    }

    @Override
    public void onCaughtThrowable(String tag, String compId, Throwable throwable) {
        Map<String, String> customInfo = new HashMap<>();
        customInfo.put("exception", Log.getStackTraceString(throwable));
        onCompUnexpected(tag, compId, customInfo);
    }

    @Override
    public void onUnexpected(String errorTag, Map<String, String> customInfo) {
        onCompUnexpected(errorTag, "", customInfo);
    }

    @Override
    public void onCompUnexpected(String errorTag, String compId,
                                 Map<String, String> customInfo) {
        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("track_key", "on_unexpected");
        // Tags are prefixed, so a tag "x" is reported as "dummy_x"; customInfo becomes the extras
        // unchanged.
        extraInfo.put("error_tag", "dummy_" + errorTag);
        extraInfo.put("comp_id", compId);
        ErrorReportParams errorInfo = new ErrorReportParams.Builder().module(90377L).tags(extraInfo).extras(customInfo).build();
        Tracker.error().report(errorInfo);
    }
}
