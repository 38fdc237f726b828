/*
 * Contract the network layer uses to hand work to a pluggable business implementation: building
 * normal and alternate calls, turning responses into HttpQuickResponse objects, recording a
 * HeraModel by trace id, reading boolean switches with a default, and receiving events.
 */
package com.valdanor.pinduoduo.arch.quickcall.c;

import com.valdanor.pinduoduo.arch.quickcall.QuickCallException;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.net_base.hera.model.HeraModel;
import com.valdanor.pinduoduo.net_base.hera.model.QuickcallOptions;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public interface QuickCallBizDelegate {

    Call createCall(Request request, QuickcallOptions quickcallOptions);

    Call createAltCall(Request request, QuickcallOptions quickcallOptions);

    HttpQuickResponse convertResponse(Response response, Type type, QuickCall quickCall) throws QuickCallException, IOException;

    /**
     * Does nothing by default, so implementations need not handle events.
     */
    default void notifyEvent(Object event){
    }

    void recordModel(String traceId, HeraModel model);

    boolean getSwitch(String key, boolean def);
}
