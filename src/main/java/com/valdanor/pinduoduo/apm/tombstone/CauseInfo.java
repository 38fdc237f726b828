package com.valdanor.pinduoduo.apm.tombstone;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/** A tombstone's Cause message: human_readable 1. */
public class CauseInfo {
    private String humanReadable = "";

    static CauseInfo read(CodedInputStream input) throws IOException {
        CauseInfo info = new CauseInfo();
        int tag;
        while ((tag = input.readTag()) != 0) {
            if (tag >>> 3 == 1) {
                info.humanReadable = input.readString();
            } else {
                input.skipField(tag);
            }
        }
        return info;
    }

    public String getHumanReadable() {
        return humanReadable;
    }
}
