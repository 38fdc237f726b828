/*
 * Holds a playback position and a bounded list of Long values, each set through its own setter.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.data;

import com.valdanor.pdd_av_fundation.pddplayer.util.BoundedLinkedList;

public class PlaybackClock {
	private long position;
	private BoundedLinkedList<Long> listener;

	public void setPosition(long position) {
		this.position = position;
	}

	public void setListener(BoundedLinkedList<Long> listener) {
		this.listener = listener;
	}
}
