package com.valdanor.basiccomponent.titan;

/**
 * Picks the link an API request goes on. The multicast link carries group messages only, so every
 * API request goes on the main link.
 */
public class RequestChannelSelector {
    private static final RequestChannelSelector INSTANCE = new RequestChannelSelector();

    public static RequestChannelSelector getInstance() {
        return INSTANCE;
    }

    public boolean enableUseMulticastLink(String url) {
        return false;
    }
}
