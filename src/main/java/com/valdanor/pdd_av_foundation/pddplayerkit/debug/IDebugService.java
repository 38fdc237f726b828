/*
 * A module service that adds a HUD cover to a player session. getInstance looks it up by the name
 * "IDebugService" through the Router on every call.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.debug;

import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerSession;
import com.valdanor.router.ModuleService;
import com.valdanor.router.Router;

public interface IDebugService extends ModuleService {
	static IDebugService getInstance() {
		return Router.build("IDebugService").getModuleService(IDebugService.class);
	}
	void addHudCover(PlayerSession session);
}
