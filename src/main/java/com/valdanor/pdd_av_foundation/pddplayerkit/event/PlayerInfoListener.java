/*
 * A callback that receives an info code, an int extra and a Bundle.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

public interface PlayerInfoListener {

	void onInfo(int what, int extra, Bundle bundle);
}
