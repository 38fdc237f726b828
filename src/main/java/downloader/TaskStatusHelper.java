package downloader;

/**
 * Where a task stands in the engine: queued, running, finished with a complete file, or stopped
 * with a breakpoint to go on from.
 */
public class TaskStatusHelper {
    public enum TaskStatus {
        PENDING, RUNNING, COMPLETED, PAUSED, IDLE
    }

    public static TaskStatus getStatus(DownloadTask task) {
        Dispatcher dispatcher = IrisManager.getInstance().getDispatcher();
        if (dispatcher.isRunning(task)) {
            return TaskStatus.RUNNING;
        }
        if (dispatcher.isPending(task)) {
            return TaskStatus.PENDING;
        }
        if (task.isCompleted()) {
            return TaskStatus.COMPLETED;
        }
        if (IrisManager.getInstance().getStore().get(task.getId()) != null) {
            return TaskStatus.PAUSED;
        }
        return TaskStatus.IDLE;
    }
}
