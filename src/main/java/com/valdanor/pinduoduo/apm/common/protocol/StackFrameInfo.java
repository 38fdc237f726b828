/*
 * Builds the JSON for one stack frame: the object (library or class) name, the symbol, and the
 * frame's position number.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 栈帧信息 StackFrame
 * <p>
 */
public class StackFrameInfo implements Serializable {
    /**
     * stackFrameNo is stored as given, with no range check. A null objectName or symbolName leaves
     * that key out.
     */
    public static JSONObject buildStackFrame(String objectName, String symbolName, int stackFrameNo) {
        JSONObject stackFrame = new JSONObject();
        try {
            stackFrame.put("objectName", objectName);
            stackFrame.put("symbolName", symbolName);
            stackFrame.put("stackFrameNo", stackFrameNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stackFrame;
    }
}
