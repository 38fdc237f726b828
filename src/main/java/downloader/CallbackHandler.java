package downloader;

import downloader.core.IrisLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One thread on which results that do not come from a running task are handed to callers.
 */
public class CallbackHandler {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Iris.Callback");
        thread.setDaemon(true);
        return thread;
    });

    public void post(String name, Runnable runnable) {
        executor.execute(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                IrisLog.error("Iris.CallbackHandler", name + " failed", e);
            }
        });
    }
}
