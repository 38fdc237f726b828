package downloader;

import com.valdanor.basiccomponent.download.DownloadManager;
import com.valdanor.basiccomponent.download.IrisUtils;
import com.valdanor.basiccomponent.download.scheduler.SchedulerState;

import downloader.core.IrisLog;
import downloader.core.cause.DownloadCause;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues download tasks by priority (higher first) and runs at most MAX_RUNNING at once, each on
 * its own worker thread.
 */
public class Dispatcher {
    private static final String TAG = "Iris.Dispatcher";
    private static final int MAX_RUNNING = 3;
    /**
     * Priority 8 is the top level (IrisPriority); such tasks are counted apart in the state.
     */
    private static final int EXTREME_PRIORITY = 8;

    private final List<DownloadTask> pending = new ArrayList<>();
    private final List<DownloadTask> running = new ArrayList<>();
    private final List<DownloadTask> pausedByAll = new ArrayList<>();
    private boolean pauseAll;
    private final CallbackHandler callbackHandler = new CallbackHandler();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Iris.Download");
        thread.setDaemon(true);
        return thread;
    });

    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    public synchronized void enqueue(DownloadTask task) {
        if (running.contains(task) || pending.contains(task)) {
            IrisLog.info(TAG, "task " + task.getId() + " already queued.");
            return;
        }
        task.resetForRun();
        insertByPriority(task);
        promote();
    }

    /**
     * Queues a failed task once more, as ListenerBunch asks for after a retryable error.
     */
    public void retryTask(DownloadTask task) {
        enqueue(task);
    }

    private void insertByPriority(DownloadTask task) {
        int index = 0;
        while (index < pending.size() && pending.get(index).getPriority() >= task.getPriority()) {
            index++;
        }
        pending.add(index, task);
    }

    private void promote() {
        while (running.size() < MAX_RUNNING && !pending.isEmpty()) {
            DownloadTask next = null;
            for (DownloadTask task : pending) {
                if (!pauseAll || DownloadManager.isAllowedDownloadAfterPauseAll(IrisUtils.getHostFromUrl(task.getUrl()))) {
                    next = task;
                    break;
                }
            }
            if (next == null) {
                return;
            }
            pending.remove(next);
            running.add(next);
            final DownloadTask task = next;
            executor.execute(task::execute);
        }
    }

    synchronized void finished(DownloadTask task) {
        running.remove(task);
        promote();
    }

    /**
     * A task that resumeAll found still stopping is queued again once its end has been told.
     */
    synchronized void resumeIfPausedByAll(DownloadTask task) {
        if (!pauseAll && pausedByAll.remove(task)) {
            enqueue(task);
        }
    }

    /**
     * A queued task that is cancelled never runs, so its end is told here; a running one ends on
     * its own thread.
     */
    void onCanceled(DownloadTask task) {
        boolean wasPending;
        synchronized (this) {
            wasPending = pending.remove(task);
        }
        if (wasPending && task.getListener() != null) {
            task.getListener().onTaskEnd(task, DownloadCause.CANCELED, null);
        }
    }

    /**
     * An equal task (same URL into the same directory) that is queued or running, or null.
     */
    public synchronized DownloadTask findSameTask(DownloadTask probe) {
        for (List<DownloadTask> list : new List[]{running, pending}) {
            for (DownloadTask task : list) {
                if (task.getUrl().equals(probe.getUrl()) && task.getParentPath().equals(probe.getParentPath())) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Moves a queued task to its new place. With forceShifting it goes ahead of tasks of equal
     * priority. False when the task is not queued.
     */
    public synchronized boolean updatePriority(DownloadTask task, int priority, boolean forceShifting) {
        if (!pending.remove(task)) {
            return false;
        }
        task.setPriority(priority);
        if (forceShifting) {
            int index = 0;
            while (index < pending.size() && pending.get(index).getPriority() > priority) {
                index++;
            }
            pending.add(index, task);
        } else {
            insertByPriority(task);
        }
        promote();
        return true;
    }

    /**
     * Stops every running task whose host the delegate does not exempt and holds the queue until
     * resumeAll.
     */
    public void pauseAll() {
        List<DownloadTask> toPause = new ArrayList<>();
        synchronized (this) {
            pauseAll = true;
            for (DownloadTask task : running) {
                if (!DownloadManager.isAllowedDownloadAfterPauseAll(IrisUtils.getHostFromUrl(task.getUrl()))) {
                    toPause.add(task);
                }
            }
            pausedByAll.addAll(toPause);
        }
        for (DownloadTask task : toPause) {
            task.cancel(DownloadTask.CANCEL_PAUSE_ALL);
        }
    }

    public void resumeAll() {
        List<DownloadTask> toResume;
        synchronized (this) {
            pauseAll = false;
            toResume = new ArrayList<>(pausedByAll);
            toResume.removeAll(running);
            pausedByAll.retainAll(running);
            promote();
        }
        for (DownloadTask task : toResume) {
            enqueue(task);
        }
    }

    public synchronized boolean isRunning(DownloadTask task) {
        return running.contains(task);
    }

    public synchronized boolean isPending(DownloadTask task) {
        return pending.contains(task);
    }

    public synchronized SchedulerState getState() {
        int extremeRunning = 0;
        int extremePending = 0;
        for (DownloadTask task : running) {
            if (task.getPriority() >= EXTREME_PRIORITY) {
                extremeRunning++;
            }
        }
        for (DownloadTask task : pending) {
            if (task.getPriority() >= EXTREME_PRIORITY) {
                extremePending++;
            }
        }
        return new SchedulerState(pauseAll, extremeRunning, extremePending, pending.size(), running.size());
    }
}
