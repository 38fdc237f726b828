/*
 * A singleton that forwards message dispatch and listener removal to a MessageCenterService
 * created lazily from ImplRegistry.messageCenterImpl. Both methods return nothing. With no
 * implementation, the message or the unregister request is dropped after an error code is sent and
 * an info line is logged.
 */
package com.valdanor.pdd_av_foundation.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class MessageCenterShell {
    private static volatile MessageCenterShell instance;

    @Nullable
    private MessageCenterService impl;

    @NonNull
    public static MessageCenterShell getInstance() {
        if (instance == null) {
            synchronized (MessageCenterShell.class) {
                if (instance == null) {
                    instance = new MessageCenterShell();
                }
            }
        }

        return instance;
    }

    @Nullable
    private MessageCenterService loadImpl() {
        if (ImplRegistry.messageCenterImpl != null) {
            try {
                return ImplRegistry.messageCenterImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    /**
     * The implementation is loaded on demand, and loading is retried for as long as it keeps
     * failing. Once an instance exists, it is reused.
     */
    private void ensureImpl() {
        if (impl == null) {
            impl = loadImpl();
        }
    }

    private void reportMissingImpl() {
        ErrorReporter.reportErrorCode("error_interface_no_impl");
        LoggerFacade.getInstance().info("MessageCenterShell", "no impl");
    }

    /**
     * The tag and the list are passed through unchanged; this method checks neither one for null.
     */
    public void dispatchMessage(MessageCenterService.MessageTag messageTag, List<String> dataEventList){
        ensureImpl();
        if (impl != null) {
            impl.dispatchMessage(messageTag, dataEventList);
        } else {
            reportMissingImpl();
        }
    }

    public void unregisterListener(MessageCenterService.MessageTag messageTag) {
        ensureImpl();
        if (impl != null) {
            impl.unregisterListener(messageTag);
        } else {
            reportMissingImpl();
        }
    }
}
