package com.valdanor.pinduoduo.common.upload.entity;

import org.json.JSONObject;

/**
 * One chunk of a video that is still being produced, handed to a pipeline upload by its
 * UploadResponseProvider: the bytes, the producer's extra parameters, and whether it is the last.
 */
public class PipelineEntity {
    private final byte[] data;
    private final JSONObject extraParams;
    private final boolean finalPart;

    public PipelineEntity(byte[] data, JSONObject extraParams, boolean finalPart) {
        this.data = data;
        this.extraParams = extraParams;
        this.finalPart = finalPart;
    }

    public byte[] getData() {
        return data;
    }

    public JSONObject getExtraParams() {
        return extraParams;
    }

    public boolean isFinalPart() {
        return finalPart;
    }
}
