/*
 * An empty class whose only role is to carry the PlaybackRetryMarker type.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

public class NoOpPlayerPolicy implements PlaybackRetryMarker {
}
