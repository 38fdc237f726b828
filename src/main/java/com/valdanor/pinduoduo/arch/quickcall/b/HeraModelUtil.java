/*
 * Reads the HeraModel attached as a request tag to an OkHttp Call, either whole or as its current
 * detail, returning null when the call, its request or the tag is absent.
 */
package com.valdanor.pinduoduo.arch.quickcall.b;

import com.valdanor.pinduoduo.net_base.hera.model.HeraModel;

import okhttp3.Call;

/**
 * 用于 {@link Call} {@link HeraModel} {@link HeraModel.HeraModelDetail} 之间的转换
 */
public class HeraModelUtil {


    public static HeraModel getHeraModel(Call call) {
        if (call != null && call.request() != null) {
            return call.request().tag(HeraModel.class);
        }
        return null;
    }

    /**
     * Gives null, not an empty detail, when the request carries no HeraModel tag.
     */
    public static HeraModel.HeraModelDetail getHeraModelDetail(Call call) {
        if (call != null && call.request() != null) {
            HeraModel heraModel = call.request().tag(HeraModel.class);
            if (heraModel != null) {
                return heraModel.getCurrentDetail();
            }
        }
        return null;
    }

}
