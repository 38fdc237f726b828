package com.valdanor.pinduoduo.apm.tombstone;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/** A tombstone's BacktraceFrame message: pc 2, function_name 4, function_offset 5, file_name 6. */
public class BacktraceFrame {
    private long pc;
    private String functionName = "";
    private long functionOffset;
    private String fileName = "";

    static BacktraceFrame read(CodedInputStream input) throws IOException {
        BacktraceFrame frame = new BacktraceFrame();
        int tag;
        while ((tag = input.readTag()) != 0) {
            switch (tag >>> 3) {
                case 2:
                    frame.pc = input.readUInt64();
                    break;
                case 4:
                    frame.functionName = input.readString();
                    break;
                case 5:
                    frame.functionOffset = input.readUInt64();
                    break;
                case 6:
                    frame.fileName = input.readString();
                    break;
                default:
                    input.skipField(tag);
            }
        }
        return frame;
    }

    public long getPc() {
        return pc;
    }

    public String getFunctionName() {
        return functionName;
    }

    public long getFunctionOffset() {
        return functionOffset;
    }

    public String getFileName() {
        return fileName;
    }
}
