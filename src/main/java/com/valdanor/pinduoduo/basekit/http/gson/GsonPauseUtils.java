/*
 * Serves the Gson instance for the app. When an AB flag is on, it uses a type adapter factory that
 * checks fields marked NonNullField after each object is deserialized. Required fields that come
 * out null are reported and abort parsing with NullFieldException; nullable ones are only
 * reported. The AB flag is read on every getGson call, so both instances stay alive and callers
 * may get either one over time.
 */
package com.valdanor.pinduoduo.basekit.http.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 字段完整性监控
 * - 使用 {@link NonNullField} 注解，对必须保证非空的字段进行反序列化后的有效性检查
 * - 使用 {@link NullCheckFactory} 对反序列化结果进行有效性检查
 * - 使用统一的GSON提供类 {@link GsonPauseUtils} 来提供GSON实例，通过AB开关决定是否使用带检查的GSON实例
 */
public class GsonPauseUtils {

    private static final String TAG = "GsonPauseUtils";

    /**
     * Built once and shared. Gson instances are thread-safe, so concurrent use is fine.
     */
    private static final Gson strictGson = new GsonBuilder()
            .registerTypeAdapterFactory(new NullCheckFactory())
            .create();
    private static final Gson plainGson = new Gson();

    public static Gson getGson() {
        if (AbTestManager.getInstance().isFlowControl("ab_gson_non_null_monitor_enabled_5670", false)) {
            return strictGson;
        }
        return plainGson;
    }

    static class NullCheckFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // getDelegateAdapter skips this factory, so the wrapped adapter does the real parsing
            // without recursing into itself.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            // Created for every type Gson resolves, so nested objects are checked as each one is
            // read, innermost first.
            return new TypeAdapter<T>() {

                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    T t = delegate.read(in);
                    try {
                        // t为空不监控
                        if (t == null) {
                            Logger2.info(TAG, "object is null, not monitor.");
                            return t;
                        }

                        // 基础类型及String不监控
                        Class<?> cls = t.getClass();
                        if (cls.isPrimitive()|| cls.equals(String.class)) {
                            return t;
                        }

                        // getDeclaredFields returns only the class's own fields, so annotations on
                        // superclass fields are not checked.
                        Field[] fields = cls.getDeclaredFields();
                        List<String> ignoreFields = new ArrayList<>();
                        for (Field field : fields) {
                            // 检查非空字段
                            NonNullField nonNull = field.getAnnotation(NonNullField.class);
                            if (nonNull != null) {
                                field.setAccessible(true);
                                // Reading a field on a class with no NonNullField annotations
                                // never happens; such objects fall straight through to the success
                                // report.
                                if (field.get(t) == null) {
                                    if (nonNull.nullable()) {
                                        ignoreFields.add(field.getName());
                                        //1、可容许为空的字段埋点上报
                                        reportMarmotField(cls.getName(), field.getName(), true);
                                    } else {
                                        // 对象属性非空监控上报
                                        reportCmtFields(cls.getName(), field.getName(), false, ignoreFields);
                                        // 2、不可为空的字段且为空时埋点上报
                                        reportMarmotField(cls.getName(), field.getName(), false);
                                        // At this point ignoreFields lists only the nullable
                                        // fields already seen in declaration order.
                                        throw new NullFieldException("Field " + field.getName() + " is null in " + cls.getName());
                                    }
                                }
                            }
                        }
                        // Sent once per object that passes, with the names of nullable fields that
                        // were null.
                        reportCmtFields(cls.getName(), "", true, ignoreFields);
                    } catch (NullFieldException e) {
                        // Rethrown unchanged so callers can tell a missing required field apart
                        // from other failures, which are wrapped below.
                        throw e;
                    } catch (Exception e) {
                        Logger2.info(TAG, "Check field error:" + e.getMessage());
                        // Reflection failures such as IllegalAccessException become IOException,
                        // matching read's signature.
                        throw new IOException(e);
                    }
                    return t;
                }
            };
        }
    }

    /**
     * 上报cmt
     */
    private static void reportCmtFields(String className, String fieldName, boolean success, List<String> ignoreFields) {
        // On success the field tag holds the ignored-nullable list, on failure the single failing
        // field name.
        if (AbTestManager.getInstance().isFlowControl("ab_report_gson_parsing_cmt_5350", false)) {
            Map<String, String> tags = new HashMap<>();
            tags.put("class", className);
            tags.put("field", success ? ignoreFields.toString() : fieldName);
            tags.put("status", success ? "success" : "failed");
            TrackerManager.createMetricReporter().reportTags(10667L, tags);
        } else {
            Logger2.info(TAG, "Don't hit ab, not report cmt. class:%s, field:%s, ignoreList:%s", className, fieldName, ignoreFields.toString());
        }
    }

    /**
     * 上报 marmot
     */
    private static void reportMarmotField(String className, String fieldName, boolean onlyMonitor) {
        // The only_monitor tag is true for nullable fields, which were just recorded, and false
        // for the field that stopped parsing.
        if (AbTestManager.getInstance().isFlowControl("ab_report_gson_parsing_marmot_5350",false)){
            Map<String, String> tags = new HashMap<>();
            tags.put("class", className);
            tags.put("field", fieldName);
            tags.put("only_monitor", String.valueOf(onlyMonitor));
            TrackerManager.createSink().recordError(new ErrorReportParams.ErrorReportParamsBuilder().addModule(30373).addErrorCode(1001).setExtras(tags).build());
        }else {
            Logger2.info(TAG, "Don't hit ab, not report marmot. class:%s, field:%s", className, fieldName);
        }
    }
}
