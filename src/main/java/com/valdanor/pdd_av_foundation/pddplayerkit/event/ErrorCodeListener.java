/*
 * A callback for error events, plus a static mapping from native player error codes to kit error
 * codes.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

public interface ErrorCodeListener {

	void onErrorEvent(int i, Bundle bundle);

	// maps native player error codes to player kit error codes
	public static int mapErrorCode(int extra) {
		// Example: -1004 gives -88003; any code not listed here, including 0, gives -88000.
		switch ((extra)) {
			case Integer.MIN_VALUE:
				return -88008;
			case -10000:
				return -88009;
			case -1004:
				return -88003;
			case 100:
				return -88001;
			case -110:
				return -88006;
			case -1007:
				return -88004;
			case -1010:
				return -88005;
			case -2001:
				return -88007;
			case 200:
				return -88002;
			default:
				return -88000;
		}
	}
}
