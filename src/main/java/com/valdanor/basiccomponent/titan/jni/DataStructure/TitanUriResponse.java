package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The answer to a TitanUriRequest.
 */
public class TitanUriResponse {
    public int statusCode;
    public HashMap<String, ArrayList<String>> headers;
    public byte[] body;

    @Override
    public String toString() {
        return "TitanUriResponse{statusCode=" + statusCode + ", bodyLength=" + (body != null ? body.length : 0) + '}';
    }
}
