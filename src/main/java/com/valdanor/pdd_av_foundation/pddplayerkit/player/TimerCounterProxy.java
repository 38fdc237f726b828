/*
 * Drives a repeating tick on the main thread: startReportTimer fires one tick at once and posts a
 * delayed message, and each delivered message ticks the listener again and posts itself anew, so
 * ticks continue every reportInterval until reporting is disabled or the timer is cancelled.
 * setReportEnabled(true) has to be called before startReportTimer, which otherwise returns without
 * scheduling. The handler callbacks hold the proxy weakly, so a pending message does not keep it
 * alive.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.player;

import android.os.Handler;
import android.os.Message;

import com.valdanor.pdd_av_foundation.services.MessageDispatcher;
import com.valdanor.pdd_av_foundation.services.TaskExecutorShell;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;

import java.lang.ref.WeakReference;

/**
 * Repeatedly notifies a {@link ReportListener} at the configured interval while reporting is enabled.
 */
public class TimerCounterProxy {
  private static final int MSG_LOOP_REPORT_TIMER = 2;
  private MessageDispatcher.Handle messageHandle;
  private SafeHandler timerCounter;
  private int reportInterval;
  private boolean reportEnabled;
  private ReportListener reportListener;

  public interface ReportListener {
    void onReportTick();
  }

  private void onTimerTick() {
    // A message still pending after reporting is disabled is delivered but ignored here, which
    // ends the loop without rescheduling.
    if (!reportEnabled) {
      return;
    }

    if (reportListener != null) {
      reportListener.onReportTick();
    }

    scheduleReport();
  }

  private void scheduleReport() {
    // Removing first keeps at most one pending message, so repeated calls never stack up parallel
    // loops.
    timerCounter.removeMessages(MSG_LOOP_REPORT_TIMER);
    timerCounter.sendEmptyMessageDelayed("TimerCounterProxy#loopReportTimer", MSG_LOOP_REPORT_TIMER, reportInterval);
  }

  public TimerCounterProxy() {
    messageHandle = TaskExecutorShell.getInstance().createMainHandler(new TimerMessageListener(this));
    timerCounter = HandlerBuilder.forMain(ThreadBiz.AVSDK).setCallback(new TimerHandlerCallback(this)).build();
    reportInterval = 0;
    reportEnabled = false;
  }

  public void setReportEnabled(boolean reportEnabled) {
    this.reportEnabled = reportEnabled;
  }

  public void setReportListener(ReportListener reportListener) {
    this.reportListener = reportListener;
  }

  public void startReportTimer(int resource) {
    // With an interval of 5000, ticks come at 0, 5000, 10000 and so on after the call; an interval
    // of 0 is stored but nothing is scheduled.
    reportInterval = resource;
    if (!reportEnabled || reportInterval == 0) {
      return;
    }

    if (reportListener != null) {
      reportListener.onReportTick();
    }

    timerCounter.removeMessages(MSG_LOOP_REPORT_TIMER);
    timerCounter.sendEmptyMessageDelayed("TimerCounterProxy#startReportTimer", MSG_LOOP_REPORT_TIMER, reportInterval);
  }

  public void cancelReportTimer() {
    timerCounter.removeMessages(MSG_LOOP_REPORT_TIMER);
  }

  private static class TimerMessageListener implements MessageDispatcher.Callback {
    private final WeakReference<TimerCounterProxy> proxy;

    public TimerMessageListener(TimerCounterProxy proxy) {
      this.proxy = new WeakReference<>(proxy);
    }

    @Override
    public void handleMessage(Message msg) {
      dispatchTimerMessage(proxy, msg);
    }
  }

  private static class TimerHandlerCallback implements Handler.Callback {
    private final WeakReference<TimerCounterProxy> proxy;

    public TimerHandlerCallback(TimerCounterProxy proxy) {
      this.proxy = new WeakReference<>(proxy);
    }

    @Override
    public boolean handleMessage(Message msg) {
      dispatchTimerMessage(proxy, msg);
      // Returns true so the handler treats each message as consumed.
      return true;
    }
  }

  private static void dispatchTimerMessage(WeakReference<TimerCounterProxy> proxy, final Message msg) {
    // Only the report message is acted on; if the proxy has already been collected, the message is
    // dropped.
    if (msg.what == MSG_LOOP_REPORT_TIMER) {
      TimerCounterProxy ins= proxy.get();
      if (ins != null) {
        ins.onTimerTick();
      }
    }
  }
}
