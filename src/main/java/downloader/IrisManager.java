package downloader;

import com.valdanor.basiccomponent.download.scheduler.SchedulerState;

import downloader.core.breakpoint.BreakpointStore;

import okhttp3.OkHttpClient;

/**
 * Entry to the download engine of this process: its dispatcher, breakpoints, finished-file cache
 * and HTTP client.
 */
public class IrisManager {
    private static volatile IrisManager instance;

    private final Dispatcher dispatcher = new Dispatcher();
    private final BreakpointStore store = new BreakpointStore();
    private final FileCache fileCache = new FileCache();
    private final OkHttpClient client = new OkHttpClient();

    public static IrisManager getInstance() {
        if (instance == null) {
            synchronized (IrisManager.class) {
                if (instance == null) {
                    instance = new IrisManager();
                }
            }
        }
        return instance;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public BreakpointStore getStore() {
        return store;
    }

    public FileCache getFileCache() {
        return fileCache;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public SchedulerState getSchedulerState() {
        return dispatcher.getState();
    }
}
