package com.valdanor.basiccomponent.download.scheduler;

/**
 * Snapshot of the download scheduler, reported with timed-out tasks.
 */
public class SchedulerState {
    private final boolean pauseAll;
    private final int extremeRunningCount;
    private final int extremePendingCount;
    private final int waitingCount;
    private final int runningCount;

    public SchedulerState(boolean pauseAll, int extremeRunningCount, int extremePendingCount, int waitingCount, int runningCount) {
        this.pauseAll = pauseAll;
        this.extremeRunningCount = extremeRunningCount;
        this.extremePendingCount = extremePendingCount;
        this.waitingCount = waitingCount;
        this.runningCount = runningCount;
    }

    public boolean isPauseAll() {
        return pauseAll;
    }

    public int getExtremeRunningCount() {
        return extremeRunningCount;
    }

    public int getExtremePendingCount() {
        return extremePendingCount;
    }

    public int getWaitingCount() {
        return waitingCount;
    }

    public int getRunningCount() {
        return runningCount;
    }
}
