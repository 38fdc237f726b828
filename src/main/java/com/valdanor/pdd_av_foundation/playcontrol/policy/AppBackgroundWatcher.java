/*
 * Passes a message tag with no overridden members, together with the single message name
 * "app_go_to_back", to the shared message center's dispatchMessage. This happens each time an
 * instance is constructed, and the tag is kept in a static field.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.valdanor.pdd_av_foundation.services.MessageCenterService;
import com.valdanor.pdd_av_foundation.services.MessageCenterShell;

import java.util.Arrays;

public class AppBackgroundWatcher implements BufferingMarker {
    private static MessageCenterService.MessageTag appBackgroundListener;
    public AppBackgroundWatcher() {
        setup();
    }
    private void setup() {
        registerAppBackgroundListener();
    }
    private static void registerAppBackgroundListener() {
        // The field is static, so every new instance overwrites the tag created by the previous
        // one.
        appBackgroundListener = new MessageCenterService.MessageTag() {
      };
        MessageCenterShell.getInstance().dispatchMessage(appBackgroundListener, Arrays.asList("app_go_to_back"));
    }
}
