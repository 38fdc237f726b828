/*
 * Wraps an Android partial wake lock with a timed release and reports how long each run of locks
 * was held in the foreground and in the background. lock(reason, timeout) first posts a lock event
 * to a main-looper Handler, then acquires the lock and schedules mReleaser. unLock, the timeout or
 * finalize releases the lock and posts an unlock event. The records, history, totals and skip flag
 * are touched only inside runnables posted to that Handler, so they change in posting order on one
 * thread.
 */
package com.tencent.mars.comm;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.core.ab.AbTestManager;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class  WakerLock{

	private PowerManager.WakeLock wakeLock = null;
	private final static String TAG = "MicroMsg:WakerLock";
	private Handler mHandler = null;
	/**
	 * Every lock and unlock removes this runnable, so only the latest timeout can fire; when it
	 * fires it releases with scene TIMEOUT.
	 */
	private Runnable mReleaser = new Runnable() {
		@Override
		public void run() {
			long startTs = System.currentTimeMillis();
			unLockInternal(UnlockScene.TIMEOUT);
			Logger2.debug(TAG, "mHandler run mReleaser cost:%d", System.currentTimeMillis() - startTs);
		}
	};
	/**
	 * Read once from an A/B experiment in the constructor. When true, finalize releases the lock
	 * without posting an unlock event, so no report is sent.
	 */
	private boolean finalizeUnlockOpt = false;


	private AppStatusManager.AppStatusListener appStatusListener = null;
	private long firstLockTs = -1;
	private boolean hasSkip = false;
	/**
	 * Holds the open record for the most recent lock, or null when no record is open. Whether it
	 * is null decides if the foreground listener gets registered.
	 */
	private LockRecord curLockRecord = null;
	private ArrayList<LockRecord> historyLockRecords = new ArrayList<>();
	private long accumulativeForegroundLockDuration = 0;
	private long accumulativeBackgroundLockDuration = 0;
	private String bizname = "default";
	private static final int PMM_GROUPID = 90415;

	public WakerLock(Context context, String name) {
		try {
			PowerManager pm = (PowerManager) SensitiveApiGuard.getSystemService(context, Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , TAG);
			// The lock is not reference counted, so one release frees it however many times it was
			// acquired, and repeated lock calls need only a single unLock.
			wakeLock.setReferenceCounted(false);
			mHandler = new Handler(context.getMainLooper());
			appStatusListener = new AppStatusManager.AppStatusListener() {
				@Override
				public void onForegroundChange(boolean foreground) {
					// The timestamp is taken when the broadcast arrives, before posting, so queue
					// delay does not shift the foreground/background split.
					ForegroundEvent event = new ForegroundEvent();
					event.isForeground = foreground;
					event.changeForegroundTs = System.currentTimeMillis();
					onForeground(event);
				}
			};
			if (!TextUtils.isEmpty(name)) {
				bizname = name;
			} else {
				Logger2.warn(TAG, "WakerLock name is empty");
			}
			String expVal = AbTestManager.getInstance().getExpValue("exp_wakelock_finalize_opt_6210", "false");
			finalizeUnlockOpt = Boolean.parseBoolean(expVal);
			Logger2.debug(TAG, "bizname:" + bizname + ", finalizeUnlockOpt:" + finalizeUnlockOpt + ", expVal:" + expVal);
		} catch (Exception e) {
			Logger2.error(TAG, "WakerLock e:%s", Log.getStackTraceString(e));
		}
	}

	enum UnlockScene {
		ACTIVE,
		FINALIZE,
		TIMEOUT,
	}

	private void onForeground(final ForegroundEvent event) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long startTs = System.currentTimeMillis();
				if (curLockRecord != null) {
					curLockRecord.onForegroundChange(event);
				}
				Logger2.info(TAG, "mHandler run onForeground cost:%d, event:%s curLockRecord valid:%s", System.currentTimeMillis()-startTs, event, (curLockRecord != null ));
			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		// With the option off, finalize goes through unLockInternal and, if the lock was still
		// held, posts a FINALIZE report.
		if (finalizeUnlockOpt) {
			try {
				mHandler.removeCallbacks(mReleaser);
				if(wakeLock.isHeld()){
					SensitiveApiGuard.releaseWakeLock(wakeLock);
				}
			} catch (Exception e) {
				Logger2.error(TAG, "unLock e:%s", Log.getStackTraceString(e));
			}
		} else {
			unLockInternal(UnlockScene.FINALIZE);
		}
	}

	public void lock(String reason, long timeInMills) {
		try {
			// The event is recorded before the skip check, so skipped locks still open a record
			// and appear in the report history.
			lockEventProcess(reason, System.currentTimeMillis(), timeInMills, AppStatusManager.isForeground());
			boolean skip = Titan.getAppDelegate().getBizFuncDelegate().needSkipWakeLock();
			Logger2.info(TAG, "needSkipWakeLock:%s, lock reason:%s, timeInMills:%d, finalizeUnlockOpt:%s", skip, reason, timeInMills, finalizeUnlockOpt);
			// When the lock is skipped, nothing is acquired and no timeout is posted. The open
			// record is then closed only by a later lock or by releasing a lock still held from
			// earlier.
			if (skip) {
				hasSkip = true;
				return;
			}
			lock(reason);
			// release automatically once the timeout has passed
			mHandler.postDelayed(mReleaser, timeInMills);
		} catch (Exception e) {
			Logger2.error(TAG, "lock timeInMills e:%s", Log.getStackTraceString(e));
		}
	}

	public void lock(String reason) {
		try {
			// Any pending timeout is cancelled first so that an earlier, shorter timeout cannot
			// release this new hold. This overload records no event and schedules no release.
			mHandler.removeCallbacks(mReleaser);
			SensitiveApiGuard.acquireWakeLock(wakeLock);
		} catch (Exception e) {
			Logger2.error(TAG, "lock e:%s", Log.getStackTraceString(e));
		}
	}

	public void unLock(){
		unLockInternal(UnlockScene.ACTIVE);
	}

	public boolean isLocking() {
		try {
			return wakeLock.isHeld();
		} catch (Exception e) {
			Logger2.error(TAG, "isLocking e:%s", Log.getStackTraceString(e));
			return false;
		}
	}

	private void unLockInternal(UnlockScene scene) {
		try {
			mHandler.removeCallbacks(mReleaser);
			// Only an actual release posts an unlock event, so repeated unLock calls, or a timeout
			// after unLock, produce a single report.
			if(wakeLock.isHeld()){
				SensitiveApiGuard.releaseWakeLock(wakeLock);
				unlockEventProcess(System.currentTimeMillis(), scene);
			}
		} catch (Exception e) {
			Logger2.error(TAG, "unLock e:%s, scene:%s", Log.getStackTraceString(e), scene);
		}
	}

	private void lockEventProcess(final String reason, final long curTs, final long lockTimeout, final boolean curForeground) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long ts = System.currentTimeMillis();
				// Keeps the earliest lock time of this reporting run. curTs was captured by the
				// caller, so queue delay does not affect it.
				if (firstLockTs < 0) {
					firstLockTs = curTs;
				}
				// A lock made while a record is open closes that record at this lock's time and
				// adds its durations to the run totals. The listener is registered only when no
				// record was open, so it is added once per run of overlapping locks.
				if (curLockRecord != null) {
					curLockRecord.endLock(curTs);
					// The oldest record is removed when the size exceeds 100, before the new one
					// is added, so the list holds at most 101 entries.
					if (historyLockRecords.size() > 100) {
						historyLockRecords.remove(0);
					}
					accumulativeBackgroundLockDuration += curLockRecord.getBackgroudLockDuration();
					accumulativeForegroundLockDuration += curLockRecord.getForegroundLockDuration();
					historyLockRecords.add(curLockRecord);
					curLockRecord = null;
				} else {
					// Listens for app status changes while a LockRecord is open; unlockEventProcess
					// unregisters when it closes the record.
					AppStatusManager.registerAppStatusListener(appStatusListener);
				}
				curLockRecord = new LockRecord();
				curLockRecord.startLock(reason, curTs, curForeground, lockTimeout);
				Logger2.debug(TAG, "mHandler run lockEventProcess cost:%d, curTs:%d, lockTimeout:%d, curForeground:%s", System.currentTimeMillis() - ts, curTs, lockTimeout, curForeground);
			}
		});
	}

	private void unlockEventProcess(final long curTs, final UnlockScene scene) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long ts = System.currentTimeMillis();
				// The record is closed at the release time, and the listener is unregistered here,
				// pairing the registration made when the record was opened.
				if (curLockRecord != null) {
					AppStatusManager.unregisterAppStatusListener(appStatusListener);
					curLockRecord.endLock(curTs);
					if (historyLockRecords.size() > 100) {
						historyLockRecords.remove(0);
					}
					accumulativeBackgroundLockDuration += curLockRecord.getBackgroudLockDuration();
					accumulativeForegroundLockDuration += curLockRecord.getForegroundLockDuration();
					historyLockRecords.add(curLockRecord);
					curLockRecord = null;
				} else {
					Logger2.warn(TAG, "unLockInternal scene:%s but curLockRecord null", scene);
				}

				// The report carries the history as its toString text, the run's first lock time,
				// the report time and both totals. It is tagged with the skip state, the scene and
				// bizname.
				Map<String, String> extras = new HashMap<>();
				extras.put("HistoryLockRecord", "" + historyLockRecords);

				Map<String, Long> metrics = new HashMap<>();
				metrics.put("FirstLockTs", firstLockTs);
				metrics.put("UnlockTs", System.currentTimeMillis());
				metrics.put("BackgroundLockDuration", accumulativeBackgroundLockDuration);
				metrics.put("ForgroundLockDuration", accumulativeForegroundLockDuration);

				Map<String, String> tags = new HashMap<>();
				tags.put("Skip", "" + hasSkip);
				tags.put("UnlockScene", "" + scene);
				tags.put("BizName", "" + bizname);

				CustomReportParams msg = new CustomReportParams.CustomReportParamsBuilder().setId(PMM_GROUPID)
						.setExtras(extras).setLongFields(metrics).setTags(tags).build();
				TrackerManager.createSink().recordCustom(msg);
				// A FINALIZE scene here means the lock was still held at finalization, since
				// unLockInternal posts only after a real release.
				if (scene == UnlockScene.FINALIZE) {
					Logger2.warn(TAG, "report PMM tags:%s, metrics:%s, extras:%s", tags, metrics, extras);
				} else {
					Logger2.debug(TAG, "report PMM tags:%s, metrics:%s, extras:%s", tags, metrics, extras);
				}

				// Resetting all run state means the next report covers only locks made after this
				// one.
				firstLockTs = -1;
				hasSkip = false;
				curLockRecord = null;
				historyLockRecords = new ArrayList<>();
				accumulativeForegroundLockDuration = 0;
				accumulativeBackgroundLockDuration = 0;

				Logger2.debug(TAG, "mHandler run unlockEventProcess cost:%d, curTs:%d, scene:%s", System.currentTimeMillis() - ts, curTs, scene);
			}
		});
	}

	static class ForegroundEvent {
		public boolean isForeground;
		public long changeForegroundTs;

		@Override
		public String toString() {
			return "ForegroundEvent{" +
					"isForeground=" + isForeground +
					", changeForegroundTs=" + changeForegroundTs +
					'}';
		}
	}

	static class LockRecord {
		/**
		 * These fields stay at -1 until startLock runs, and endLock and onForegroundChange add no
		 * duration while lockStartTs is negative.
		 */
		private long lockTimeout = -1;
		private long lockStartTs = -1;
		private long lockEndTs = -1;
		private boolean isForegroundWhenLockStart = false;
		private String reason = null;
		private ArrayList<ForegroundEvent> historyForegroundEvents = new ArrayList<>();
		private long foregroundLockDuration = 0;
		private long backgroudLockDuration = 0;


		@Override
		public String toString() {
			return "LockRecord{" +
					"lockTimeout=" + lockTimeout +
					", lockStartTs=" + lockStartTs +
					", lockEndTs=" + lockEndTs +
					", isForegroundWhenLockStart=" + isForegroundWhenLockStart +
					", reason='" + reason + '\'' +
					", historyForegroundEvents=" + historyForegroundEvents +
					", foregroundLockDuration=" + foregroundLockDuration +
					", backgroudLockDuration=" + backgroudLockDuration +
					'}';
		}

		public void startLock(String reason, long lockStartTs, boolean isForegroundWhenLockStart, long lockTimeout) {
			this.lockStartTs = lockStartTs;
			this.isForegroundWhenLockStart = isForegroundWhenLockStart;
			this.lockTimeout = lockTimeout;
			this.reason = reason;
		}

		/**
		 * Adds the time since the last foreground change, or since the start if there was none, to
		 * the state then in effect. For example, a start at 1000 in foreground, a background event
		 * at 1500 and an end at 2300 give 500 foreground and 800 background.
		 */
		public void endLock(long lockEndTs) {
			this.lockEndTs = lockEndTs;
			long last = lockStartTs;
			if (last < 0) {
				Logger2.error(TAG, "endLock but lockStartTs:%d invalid", lockStartTs);
				return;
			}
			boolean isForerground = isForegroundWhenLockStart;
			if (!historyForegroundEvents.isEmpty()) {
				ForegroundEvent lastEvent = historyForegroundEvents.get(historyForegroundEvents.size() - 1);
				isForerground = lastEvent.isForeground;
				last = lastEvent.changeForegroundTs;
			}
			if (isForerground) {
				foregroundLockDuration += (this.lockEndTs - last);
			} else {
				backgroudLockDuration += (this.lockEndTs - last);
			}
		}

		/**
		 * Charges the interval since the previous change, or since the start, to the previous
		 * state, then appends the event. In the example above, the event at 1500 adds 500 to
		 * foreground.
		 */
		public void onForegroundChange(final ForegroundEvent event) {
			long last = lockStartTs;
			if (last < 0) {
				Logger2.warn(TAG, "onForegroundChange %s, but lockStartTs:%d invalid", event, lockStartTs);
				return;
			}
			boolean isForerground = isForegroundWhenLockStart;
			if (!historyForegroundEvents.isEmpty()) {
				ForegroundEvent lastEvent = historyForegroundEvents.get(historyForegroundEvents.size() - 1);
				isForerground = lastEvent.isForeground;
				last = lastEvent.changeForegroundTs;
			}
			if (isForerground) {
				foregroundLockDuration += (event.changeForegroundTs - last);
			} else {
				backgroudLockDuration += (event.changeForegroundTs - last);
			}
			// Events are capped at 101 the same way as the lock history; dropping old events does
			// not change totals already added.
			if (historyForegroundEvents.size() > 100) {
				historyForegroundEvents.remove(0);
			}
			historyForegroundEvents.add(event);
		}

		public long getForegroundLockDuration() {
			return foregroundLockDuration;
		}

		public long getBackgroudLockDuration() {
			return backgroudLockDuration;
		}
	}
}
