package com.media.tronplayer;

import android.os.Bundle;
import android.os.Message;

/**
 * Receives what the native player posts: its event messages, tagged with the core address when
 * filtering is on, and its synchronous invoke requests.
 */
public interface IMessenger {
    void handleMessage(Message msg, String core);

    boolean onNativeInvoke(int what, Bundle bundle);
}
