/*
 * Describes one split of a pipeline upload: an original part index, a JSON object of extra data
 * and a string listing the split's valid pieces. Values go in only through the nested builder,
 * whose setters chain and whose build() copies the three values across. The result exposes them
 * through getters only, but the JSONObject is handed out as the same instance, so changes to it
 * are seen by every holder.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import org.json.JSONObject;

public class PipelineExtraSplitInfo {
    /**
     * 对应分片的序列号
     */
    private int originPartIndex;
    /**
     * 每个切片对应的附加数据
     */
    private JSONObject extraParams;
    /**
     * 这次分片对应的有效片段列表
     */
    private String realPartListStr;

    private PipelineExtraSplitInfo(PipelineExtraSplitInfoBuilder builder) {
        originPartIndex = builder.originPartIndex;
        extraParams = builder.extraParams;
        realPartListStr = builder.realPartListStr;
    }

    public int getOriginPartIndex() {
        return this.originPartIndex;
    }

    public JSONObject getExtraParams() {
        return this.extraParams;
    }

    public String getRealPartListStr() {
        return this.realPartListStr;
    }

    @Override
    public String toString() {
        // Prints an empty string in place of the word null when extraParams is missing.
        return "PipelineExtraSplitInfo{" +
                "originPartIndex=" + originPartIndex +
                "extraParams=" + (extraParams == null ? "" : extraParams.toString()) +
                ", realPartListStr=" + realPartListStr +
                '}';
    }

    /**
     * Has no create() method and relies on the default public constructor, so callers write new
     * PipelineExtraSplitInfoBuilder(). An index that is never set stays 0, and references that are
     * never set stay null.
     */
    public static class PipelineExtraSplitInfoBuilder {
        private int originPartIndex;
        private JSONObject extraParams;
        private String realPartListStr;

        public PipelineExtraSplitInfoBuilder setOriginPartIndex(int i) {
            this.originPartIndex = i;
            return this;
        }

        public PipelineExtraSplitInfoBuilder setExtraParams(JSONObject extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        public PipelineExtraSplitInfoBuilder setRealPartListStr(String realPartListStr) {
            this.realPartListStr = realPartListStr;
            return this;
        }

        public PipelineExtraSplitInfo build() {
            return new PipelineExtraSplitInfo(this);
        }
    }
}
