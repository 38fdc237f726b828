/*
 * Posts lifecycle status codes for V3 components to a gateway endpoint on the provider host. The
 * public overload drops non-V3 components and wraps a single code in a list. The private overload
 * builds a JSON body holding a fixed type 1, the status code list and a dimension map of component
 * metadata, then sends it with QuickCall and discards the response. reportReceivedNewComp feeds
 * RECEIVED_COMP through this path once per component.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;
import com.valdanor.pinduoduo.arch.vita.http.VitaJsonBodyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class V3CompUpdateReport {
    /**
     * Status codes placed in status_code_list; callers pass one of them to report(int,
     * RemoteComponentInfo).
     */
    public final static int RECEIVED_COMP = 1;
    public final static int DOWNLOAD_SUCCESS = 3;
    public final static int DOWNLOAD_FAILURE = 4;
    public final static int START_PATCH = 5;
    public final static int PATCH_SUCCESS = 6;
    public final static int PATCH_FAILURE = 7;

    /**
     * TYPE is used twice: as a fixed 1 at the top level of the body, and as the component's own
     * type inside the dimension map.
     */
    private final static String TYPE = "type";
    private final static String STATUS_CODE_LIST= "status_code_list";
    private final static String DIMENSION = "dimension";
    private final static String CPNT_ID = "cpnt_id";
    private final static String VERSION = "version";
    private final static String BUILD_NO = "build_no";
    private final static String RELEASE_STATUS = "release_status";
    private final static String RELEASE_STAGE = "release_stage";
    private final static String MCM_GROUP_EN_NAME = "mcm_group_en_name";
    private final static String DIR_NAME = "dir_name";
    private final static String DEPLOY_ID = "deploy_id";
    private final static String PRIVATE_PROPERTIES = "private_properties";

    private static HttpUrl getUrl() {
        // HttpUrl.parse returns null for a malformed URL, which report checks before building the
        // body.
        return HttpUrl.parse(VitaContext.getVitaProvider().providerHost() + "/api/one-gateway-client/zone/v1/component/upload");
    }

    /**
     * Sends a separate request per component, each carrying only RECEIVED_COMP; non-V3 entries are
     * skipped inside report.
     */
    public static void reportReceivedNewComp(List<? extends RemoteComponentInfo> remoteComponentInfoList) {
        for (RemoteComponentInfo componentInfo : remoteComponentInfoList) {
            report(RECEIVED_COMP, componentInfo);
        }
    }

    public static void report(int code, RemoteComponentInfo componentInfo) {
        if (componentInfo.isV3Comp) {
            report(Collections.singletonList(code), componentInfo);
        }
    }

    private static void report(List<Integer> codeList, RemoteComponentInfo componentInfo) {
        // Checked here as well as in the public overload, so every path drops non-V3 components
        // before any URL or body work.
        if (!componentInfo.isV3Comp) {
            return;
        }

        HttpUrl url = getUrl();

        if (url == null) {
            return;
        }

        RequestBody requestBody;
        Object object = VitaJsonBodyUtils.generateJsonBodyBuilder();

        // generateJsonBodyBuilder returns one of two builder types; the else branch casts without
        // a check, so any other type would throw ClassCastException.
        if (object instanceof VitaHttpJsonBody.JsonBodyBuilder) {
            requestBody = ((VitaHttpJsonBody.JsonBodyBuilder) object)
                    .put(TYPE, 1)
                    .put(STATUS_CODE_LIST, codeList)
                    .put(DIMENSION, assembleDimension(componentInfo))
                    .build();
        } else {
            requestBody = ((ResourceSupplier.JsonBodyBuilder) object)
                    .put(TYPE, 1)
                    .put(STATUS_CODE_LIST, codeList)
                    .put(DIMENSION, assembleDimension(componentInfo))
                    .build();
        }

        // The request carries the provider's headers, and its response is discarded rather than
        // inspected, so the caller gets no result back.
        QuickCall.getBuilder(url.toString())
                .addHeaders(VitaContext.getVitaProvider().assembleRequestHeader())
                .setSilent(false)
                .setBody(requestBody)
                .execute()
                .discard();
    }

    /**
     * Copies ten component fields into the dimension map; HashMap accepts null values, so unset
     * fields are kept as null entries.
     */
    private static Map<String, Object> assembleDimension(RemoteComponentInfo componentInfo) {
        Map<String, Object> dimension = new HashMap<>();
        dimension.put(CPNT_ID, componentInfo.uniqueName);
        dimension.put(VERSION, componentInfo.version);
        dimension.put(BUILD_NO, componentInfo.buildNumber);
        dimension.put(TYPE, componentInfo.type);
        dimension.put(PRIVATE_PROPERTIES, componentInfo.privateProperties);
        dimension.put(DEPLOY_ID, componentInfo.deployId);
        dimension.put(RELEASE_STATUS, componentInfo.releaseStatus);
        dimension.put(RELEASE_STAGE, componentInfo.releaseStage);
        dimension.put(MCM_GROUP_EN_NAME, componentInfo.mcmGroupEnName);
        dimension.put(DIR_NAME, componentInfo.dirName);

        return dimension;
    }
}
