package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "content" of a crash report: its id, the app, device and crash parts and the threads.
 * ReportUploader reads content.id and content.appBase.otherData; CrashReportIntentService reads
 * content.crashInfoBase.
 */
public class CrashReportBuilder {
    public static JSONObject build(String id, JSONObject appBase, JSONObject deviceBase, JSONObject crashInfoBase,
                                   JSONArray threadBases, JSONArray allThreadNameAndPriority) throws JSONException {
        JSONObject content = new JSONObject();
        content.put("id", id);
        content.put("appBase", appBase);
        content.put("deviceBase", deviceBase);
        content.put("crashInfoBase", crashInfoBase);
        content.put("threadBases", threadBases);
        content.put("allThreadNameAndPriority", allThreadNameAndPriority);
        return content;
    }
}
