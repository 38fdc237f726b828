/*
 * A callback that receives a code, raw bytes and a Bundle.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

public interface PlayerDataListener {

    void onData(int code, byte[] data, Bundle bundle);
}
