/*
 * Stand-in for HMS push's RemoteMessage (com.huawei.hms:push, served only by the vendor's
 * repository): a received message and its data payload.
 */
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
