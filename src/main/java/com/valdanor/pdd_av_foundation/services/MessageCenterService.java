/*
 * Contract for sending a list of string events under a MessageTag and for removing the listener
 * registered for a tag.
 */
package com.valdanor.pdd_av_foundation.services;

import java.util.List;

public interface MessageCenterService {
    interface MessageTag {}

    void dispatchMessage(MessageTag messageTag, List<String> dataEventList);

    void unregisterListener(MessageTag messageTag);
}
