/*
 * Stand-in for HMS Core's HmsInstanceId (com.huawei.hms:push, served only by the vendor's
 * repository). The token comes from the HMS service on a Huawei device, a host these machines
 * lack: asking for one or deleting it fails as it does where HMS Core is missing.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    /** HMS Core's status code for "HMS Core is not installed". */
    public static final int SERVICE_MISSING = 907135000;

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException(SERVICE_MISSING, "HMS Core is not available");
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        throw new ApiException(SERVICE_MISSING, "HMS Core is not available");
    }
}
