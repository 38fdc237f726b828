package com.valdanor.pinduoduo.apm.tombstone;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/** A tombstone's Signal message: number 1 and name 2. */
public class SignalInfo {
    private int number;
    private String name = "";

    static SignalInfo read(CodedInputStream input) throws IOException {
        SignalInfo info = new SignalInfo();
        int tag;
        while ((tag = input.readTag()) != 0) {
            if (tag >>> 3 == 1) {
                info.number = input.readInt32();
            } else if (tag >>> 3 == 2) {
                info.name = input.readString();
            } else {
                input.skipField(tag);
            }
        }
        return info;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
