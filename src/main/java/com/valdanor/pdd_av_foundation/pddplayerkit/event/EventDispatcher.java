/*
 * Passes each event and each error to every plugin in the PluginManager, then clears the bundle
 * unless the bundle-recycle switch is on. Event -99019 also sends progress values from the bundle
 * to each ProgressListener plugin before that plugin's onEvent. Errors reach plugins through
 * onMessage. Clearing frees BundlePool bundles for reuse, so plugins must not keep a bundle after
 * the call returns.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.Plugin;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.PluginManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.ProgressListener;

public final class EventDispatcher implements EventSink {
	private static final String TAG = "b";
	private PluginManager dispatcher;

	public EventDispatcher(PluginManager dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void onEvent(int event, Bundle args) {
		if (event != -99019) {
			final int code = event;
			final Bundle argCopy = args;
			dispatcher.forEachPlugin(new PluginManager.PluginVisitor() {
				@Override
				public void apply(Plugin plugin) {
					plugin.onEvent(code, argCopy);
				}
			});
		} else {
			final int code = event;
			final Bundle argCopy = args;
			dispatcher.forEachPlugin(new PluginManager.PluginVisitor() {
				@Override
				public void apply(Plugin plugin) {
					// When the bundle is null the progress call is skipped, but onEvent is still
					// made.
					if (plugin instanceof ProgressListener && argCopy != null) {
						((ProgressListener) plugin).onProgress(argCopy.getLong("long_cur_pos"),
								argCopy.getLong("long_duration"),
								argCopy.getLong("long_buffer_percent"));
					}
					plugin.onEvent(code, argCopy);
				}
			});
		}
		recycleBundle(args);
	}

	@Override
	public void onError(int error, Bundle errorExtra) {
		PlayerLogger.d(TAG, "", "dispatchErrorEvent error code is " + error + " param bundle is " + errorExtra);
		final int errorCode = error;
		final Bundle errorExtraCopy = errorExtra;
		dispatcher.forEachPlugin(new PluginManager.PluginVisitor() {
			@Override
			public void apply(Plugin plugin) {
				plugin.onMessage(errorCode, errorExtraCopy);
			}
		});
		recycleBundle(errorExtra);
	}

	private void recycleBundle(Bundle bundle) {
		// With the switch on, bundles are left as they are after dispatch.
		if (!InnerPlayerGreyUtil.enableBundleRecycleOpt() && bundle != null) {
			bundle.clear();
		}
	}
}
