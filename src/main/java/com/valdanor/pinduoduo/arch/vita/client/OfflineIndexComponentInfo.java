/*
 * Describes one offline index component, either parsed from the indices list of a query response
 * or derived from a remote component, and carries the URL and signing key for its index archive.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.io.Serializable;

// 离线组件详情
public class OfflineIndexComponentInfo implements Serializable {

    /**
     * Each field starts as an empty string, and the explicit no-arg constructor lets Gson keep
     * those defaults for keys absent from the JSON.
     */
    @SerializedName("cpnt_id")
    private String uniqueName = "";

    @SerializedName("version")
    private String version = "";

    @SerializedName("build_no")
    private String buildNumber = "";

    @SerializedName("index_url")
    private String indexUrl = "";

    @SerializedName("index_signkey")
    private String indexSignKey = "";

    public OfflineIndexComponentInfo() {
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getIndexSignKey() {
        return indexSignKey;
    }

    public String getIndexUrl() {
        return indexUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setIndexSignKey(String indexSignKey) {
        this.indexSignKey = indexSignKey;
    }

    /**
     * Copies build number and version with null turned into an empty string, copies the name
     * unchanged, and builds indexUrl from the V3 download host plus a fixed path. For build 42 and
     * name comp.a, the path part is /volantis3-open/component/index/42/comp.a.zip, and a null name
     * appears as the text null. indexSignKey stays empty until setIndexSignKey is called.
     */
    public static OfflineIndexComponentInfo fromV3RemoteComp(RemoteComponentInfo component) {
        OfflineIndexComponentInfo offlineIndexComponent = new OfflineIndexComponentInfo();
        offlineIndexComponent.buildNumber = component.buildNumber == null ? "" : component.buildNumber;
        offlineIndexComponent.uniqueName = component.uniqueName;
        offlineIndexComponent.version = component.version == null ? "" : component.version;
        offlineIndexComponent.indexUrl = String.format(VitaContext.getVitaProvider().provideV3ComponentDownloadHost()
                + "/volantis3-open/component/index/%s/%s.zip",
                offlineIndexComponent.buildNumber, offlineIndexComponent.uniqueName);

        return offlineIndexComponent;
    }
}
