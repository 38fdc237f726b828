package com.valdanor.pinduoduo.common.upload.entity;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Splits one pipeline chunk that is larger than the part size into parts of at most partSize
 * bytes. The parts get consecutive real part numbers from realPartIndex on.
 */
public class PartSplitter {
    private final int partSize;
    private final byte[] data;
    private final boolean finalPart;
    private final int originPartIndex;
    private final int realPartIndex;
    private final JSONObject extraParams;
    private int offset;

    private PartSplitter(PartSplitterBuilder builder) {
        this.partSize = builder.partSize;
        this.data = builder.data;
        this.finalPart = builder.finalPart;
        this.originPartIndex = builder.originPartIndex;
        this.realPartIndex = builder.realPartIndex;
        this.extraParams = builder.extraParams;
    }

    /**
     * The next part, or null once every byte has been handed out.
     */
    public synchronized byte[] nextPartData() {
        if (isFinished()) {
            return null;
        }
        int end = Math.min(data.length, offset + partSize);
        byte[] part = Arrays.copyOfRange(data, offset, end);
        offset = end;
        return part;
    }

    public synchronized boolean isFinished() {
        return data == null || offset >= data.length;
    }

    public boolean isFinalPart() {
        return finalPart;
    }

    public int getOriginPartIndex() {
        return originPartIndex;
    }

    public JSONObject getExtraParams() {
        return extraParams;
    }

    /**
     * The real part numbers that this chunk is sent as, comma separated: "3,4,5".
     */
    public String getRealPartListStr() {
        int count = data == null ? 0 : (data.length + partSize - 1) / partSize;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(realPartIndex + i);
        }
        return builder.toString();
    }

    public static class PartSplitterBuilder {
        private int partSize;
        private byte[] data;
        private boolean finalPart;
        private int originPartIndex;
        private int realPartIndex;
        private JSONObject extraParams;

        public PartSplitterBuilder setPartSize(int partSize) {
            this.partSize = partSize;
            return this;
        }

        public PartSplitterBuilder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public PartSplitterBuilder setFinalPart(boolean finalPart) {
            this.finalPart = finalPart;
            return this;
        }

        public PartSplitterBuilder setOriginPartIndex(int originPartIndex) {
            this.originPartIndex = originPartIndex;
            return this;
        }

        public PartSplitterBuilder setRealPartIndex(int realPartIndex) {
            this.realPartIndex = realPartIndex;
            return this;
        }

        public PartSplitterBuilder setExtraParams(JSONObject extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        public PartSplitter build() {
            return new PartSplitter(this);
        }
    }
}
