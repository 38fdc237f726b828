/*
 * Declares no members. Only a type tag for implementers.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

public interface ForbiddenMarker {

}
