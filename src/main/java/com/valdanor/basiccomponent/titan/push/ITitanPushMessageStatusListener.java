package com.valdanor.basiccomponent.titan.push;

/**
 * Hears which pushes were handled, while push logging is on.
 */
public interface ITitanPushMessageStatusListener {
    ITitanPushMessageStatusListener PLACE_HOLDER = new ITitanPushMessageStatusListener() {
        @Override
        public void onPushMsgHandled(String msgId, boolean handled) {
        }

        @Override
        public void onPushMsgConfirmed(String msgId, boolean confirmed) {
        }
    };

    void onPushMsgHandled(String msgId, boolean handled);

    void onPushMsgConfirmed(String msgId, boolean confirmed);
}
