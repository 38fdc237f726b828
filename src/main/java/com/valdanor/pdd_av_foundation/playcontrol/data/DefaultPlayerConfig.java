/*
 * Subclass of CoreParameterProperties that adds no members of its own.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import com.valdanor.pdd_av_fundation.pddplayer.property.CoreParameterProperties;

public class DefaultPlayerConfig extends CoreParameterProperties {
}
