/*
 * Transport boundary: BaseModel hands it each fully built Request.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.network;

public interface Sender {

    void send(Request request);
}
