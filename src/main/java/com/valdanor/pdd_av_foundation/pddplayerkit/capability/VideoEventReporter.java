/*
 * Sends periodic video-event reports: a TimerCounterProxy ticks at the reporter's interval, and
 * each tick passes the controller's media player to reportVideoEvent. The timer starts on -99015
 * if the grey switch is on or the controller's info type is 0 or 2. It stops on four other events
 * and on any message, and the tick listener is removed on detach.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.TimerCounterProxy;

public class VideoEventReporter extends AbstractCapability {
	private TimerCounterProxy.ReportListener sourceListener = new TimerCounterProxy.ReportListener() {
		@Override
		public void onReportTick() {
			PlayerReporter stats = getReporter();
			PlayerController controller = getPlayer();
			// A tick is skipped when either the reporter or the controller is missing.
			if (stats != null && controller != null) {
				stats.reportVideoEvent(controller.getMediaPlayer());
			}
		}
	};

	private TimerCounterProxy player = new TimerCounterProxy();

	public VideoEventReporter(PlayerController controller) {
		super(controller);

		// The listener is set in the constructor and cleared in onDetached, so ticks after detach
		// reach no code.
		player.setReportListener(sourceListener);
	}

	@Override
	public void onDetached() {
		player.setReportListener(null);
	}

	@Override
	public void onEvent(int event,  Bundle bundle) {
		if (event == -99007
				|| event == -99009
				|| event == -99016
				|| event == -99004) {
			player.cancelReportTimer();
		}

		//begin timer
		if (event == -99015) {
			PlayerController controller = getPlayer();
			if (controller != null) {
				int currentState = controller.getInfo().type;
				if (InnerPlayerGreyUtil.enableVideoEventReport || (currentState == 0 || currentState == 2)) {
					PlayerReporter stats = getReporter();
					if (stats != null) {
						player.setReportEnabled(true);
						player.startReportTimer(stats.getReportInterval());
					}
				}
			}
		}
	}

	@Override
	public void onMessage(int messageCode, Bundle bundle) {
		super.onMessage(messageCode,  bundle);

		// Every message code stops the timer, whatever its value.
		player.cancelReportTimer();
	}
}
