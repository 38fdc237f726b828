package com.valdanor.pinduoduo.upload.core.http.part;

/**
 * One slice of a file to send as a part: partSize bytes from offset, read bufferSize at a time.
 */
public class UploadPart {
    private final String filePath;
    private final int partIndex;
    private final int partSize;
    private final int bufferSize;
    private final long offset;

    private UploadPart(UploadPartBuilder builder) {
        this.filePath = builder.filePath;
        this.partIndex = builder.partIndex;
        this.partSize = builder.partSize;
        this.bufferSize = builder.bufferSize;
        this.offset = builder.offset;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public int getPartSize() {
        return partSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public long getOffset() {
        return offset;
    }

    public static class UploadPartBuilder {
        private String filePath;
        private int partIndex;
        private int partSize;
        private int bufferSize;
        private long offset;

        public UploadPartBuilder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public UploadPartBuilder setPartIndex(int partIndex) {
            this.partIndex = partIndex;
            return this;
        }

        public UploadPartBuilder setPartLength(int partSize) {
            this.partSize = partSize;
            return this;
        }

        public UploadPartBuilder setReadSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public UploadPartBuilder setOffset(long offset) {
            this.offset = offset;
            return this;
        }

        public UploadPart build() {
            return new UploadPart(this);
        }
    }
}
