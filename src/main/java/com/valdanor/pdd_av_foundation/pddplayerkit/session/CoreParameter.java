/*
 * Thin subclass of CoreParameterProperties whose two constructors pass straight to the parent,
 * with or without an ICoreParameter fetcher.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import com.media.tronplayer.property.ICoreParameter;
import com.valdanor.pdd_av_fundation.pddplayer.property.CoreParameterProperties;

public class CoreParameter extends CoreParameterProperties {

  public CoreParameter(ICoreParameter fetcher) {
    super(fetcher);
  }

  public CoreParameter() {
    super();
  }
}
