package downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.basiccomponent.download.DownloadManager;
import com.valdanor.basiccomponent.download.TaskFlags;
import com.valdanor.basiccomponent.download.listener.DownloadTaskCallback;
import com.valdanor.basiccomponent.download.listener.DownloadTaskObserver;
import com.valdanor.basiccomponent.exception.NetworkException;

import downloader.core.breakpoint.BreakpointStore;
import downloader.core.breakpoint.DownloadInfo;
import downloader.core.cause.DownloadCause;
import downloader.core.cause.RestartCause;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One HTTP download into parentPath/fileName. The dispatcher runs it on a worker thread; every
 * step is told to the task's listener (the ListenerBunch of its callers).
 */
public class DownloadTask {
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger(1);

    /**
     * Why a task was cancelled, read back by the listener: 0 cancelled by its owner (removed), 1
     * paused by its owner, 2 timed out, 3 its file disappeared, 4 paused by pauseAll.
     */
    public static final int CANCEL_ACTIVE = 0;
    public static final int CANCEL_PAUSE_ALL = 4;

    public static class TimeRecord {
        public long lastModification;
        public long totalCost;
    }

    private final int id;
    private final String url;
    private final String parentPath;
    private final String fileName;
    private final Map<String, String> headers;
    private final int retryCount;
    private final boolean wifiRequired;
    private final int progressInterval;
    private final boolean skipCompleted;
    private final String tag;
    private final TaskFlags flags;
    private volatile int priority;
    private String business;
    private DownloadTaskObserver listener;
    private volatile int status = -1;
    private volatile boolean canceled;
    private volatile boolean completed;
    private volatile Call call;
    private final TimeRecord timeRecord = new TimeRecord();

    private DownloadTask(Builder builder) {
        id = ID_GENERATOR.getAndIncrement();
        url = builder.url;
        parentPath = builder.parentPath;
        fileName = builder.fileName;
        headers = builder.headers;
        retryCount = builder.retryCount;
        wifiRequired = builder.wifiRequired;
        progressInterval = builder.progressInterval;
        skipCompleted = builder.skipCompleted;
        tag = builder.tag;
        flags = builder.flags != null ? builder.flags : new TaskFlags();
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The name of the file in the cache directory; stored tasks refer to it as cache_filename.
     */
    public String getCacheKey() {
        return fileName;
    }

    public File getFile() {
        return new File(parentPath, fileName);
    }

    public int getPriority() {
        return priority;
    }

    public int getIrisPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getTag() {
        return tag;
    }

    public TaskFlags getFlags() {
        return flags;
    }

    public DownloadTaskObserver getListener() {
        return listener;
    }

    public void setListener(DownloadTaskObserver listener) {
        this.listener = listener;
    }

    /**
     * The cancel reason (see CANCEL_ACTIVE), or -1 while the task was never cancelled.
     */
    public int getStatus() {
        return status;
    }

    public boolean isCompleted() {
        return completed;
    }

    public DownloadInfo getDownloadInfo() {
        return IrisManager.getInstance().getStore().get(id);
    }

    public TimeRecord getTimeRecord() {
        return timeRecord;
    }

    boolean isCanceled() {
        return canceled;
    }

    /**
     * Adds the callback to this task's listeners and queues the task; a task already queued or
     * running only gains the callback.
     */
    public void enqueue(DownloadTaskCallback callback) {
        if (listener != null) {
            listener.addListener(callback);
        }
        IrisManager.getInstance().getDispatcher().enqueue(this);
    }

    public void cancel() {
        cancel(CANCEL_ACTIVE);
    }

    public void cancel(int reason) {
        status = reason;
        canceled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
        IrisManager.getInstance().getDispatcher().onCanceled(this);
    }

    void resetForRun() {
        canceled = false;
        status = -1;
    }

    /**
     * Runs the transfer on the calling (worker) thread and ends with onTaskEnd.
     */
    void execute() {
        DownloadTaskObserver l = listener;
        long start = SystemClock.uptimeMillis();
        DownloadCause cause = DownloadCause.COMPLETED;
        Exception realCause = null;
        try {
            l.onTaskStart(this);
            File target = getFile();
            File cached = IrisManager.getInstance().getFileCache().get(url);
            if (skipCompleted && cached != null && cached.equals(target) && cached.length() > 0) {
                completed = true;
            } else {
                download(l, target);
            }
        } catch (Exception e) {
            realCause = e;
            cause = canceled ? DownloadCause.CANCELED : DownloadCause.ERROR;
        }
        if (canceled && cause != DownloadCause.ERROR) {
            cause = DownloadCause.CANCELED;
        }
        call = null;
        timeRecord.totalCost = SystemClock.uptimeMillis() - start;
        IrisManager.getInstance().getDispatcher().finished(this);
        l.onTaskEnd(this, cause, cause == DownloadCause.CANCELED ? null : realCause);
        IrisManager.getInstance().getDispatcher().resumeIfPausedByAll(this);
    }

    private void download(DownloadTaskObserver l, File target) throws IOException {
        if (wifiRequired && !isWifi()) {
            throw new NetworkException("network is not available! wifi required.");
        }
        BreakpointStore store = IrisManager.getInstance().getStore();
        DownloadInfo info = store.get(id);
        boolean resume = info != null && info.getCurrentSize() > 0 && target.exists()
                && target.length() == info.getCurrentSize();
        Request.Builder rb = new Request.Builder().url(url);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            rb.addHeader(h.getKey(), h.getValue());
        }
        if (resume) {
            rb.header("Range", "bytes=" + info.getCurrentSize() + "-");
            if (!TextUtils.isEmpty(info.getEtag())) {
                rb.header("If-Range", info.getEtag());
            }
        }
        Request request = rb.build();
        l.onConnectTrialStart(this, request.headers().toMultimap());
        Call c = IrisManager.getInstance().getClient().newCall(request);
        call = c;
        if (canceled) {
            throw new IOException("Canceled");
        }
        try (Response response = c.execute()) {
            Map<String, List<String>> responseHeaders = response.headers().toMultimap();
            l.onConnectTrialEnd(this, response.code(), fileNameFromDisposition(response.header("Content-Disposition")), responseHeaders);
            if (!response.isSuccessful()) {
                throw new IOException("Response code is " + response.code() + " " + response.message());
            }
            ResponseBody body = response.body();
            long length = body.contentLength();
            boolean fromBreakpoint = resume && response.code() == 206;
            if (fromBreakpoint) {
                info.setTotalSize(info.getCurrentSize() + Math.max(length, 0));
                l.onDownloadFromBreakpoint(this, info);
            } else {
                RestartCause restartCause = info == null ? RestartCause.INFO_DIRTY
                        : (target.exists() ? RestartCause.RESPONSE_PRECONDITION_FAILED : RestartCause.FILE_NOT_EXIST);
                info = store.createAndInsert(id);
                info.setTotalSize(length);
                l.onDownloadFromBeginning(this, info, restartCause);
            }
            info.setEtag(response.header("ETag"));
            timeRecord.lastModification = response.headers().getDate("Last-Modified") != null
                    ? response.headers().getDate("Last-Modified").getTime() : 0L;
            l.onConnectStart(this, 0, request.headers().toMultimap());
            l.onConnectEnd(this, 0, response.code(), responseHeaders);
            l.onFetchStart(this, 0, length);
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                throw new IOException("can not create " + parent);
            }
            long unreported = 0L;
            long lastReport = SystemClock.uptimeMillis();
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(target, fromBreakpoint)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (canceled) {
                        throw new IOException("Canceled");
                    }
                    out.write(buffer, 0, read);
                    info.setCurrentSize(info.getCurrentSize() + read);
                    unreported += read;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastReport >= progressInterval) {
                        l.onFetchProgress(this, 0, unreported);
                        unreported = 0L;
                        lastReport = now;
                    }
                }
            }
            if (unreported > 0) {
                l.onFetchProgress(this, 0, unreported);
            }
            l.onFetchEnd(this, 0, info.getCurrentSize());
            completed = true;
            IrisManager.getInstance().getFileCache().put(url, target);
        }
    }

    private static String fileNameFromDisposition(String disposition) {
        if (TextUtils.isEmpty(disposition)) {
            return null;
        }
        int index = disposition.indexOf("filename=");
        if (index < 0) {
            return null;
        }
        String name = disposition.substring(index + "filename=".length()).trim();
        int end = name.indexOf(';');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        return name.replace("\"", "");
    }

    private static boolean isWifi() {
        Context context = DownloadManager.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static class Builder {
        private final String url;
        private final String parentPath;
        private final String fileName;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private int retryCount;
        private boolean wifiRequired;
        private int progressInterval = 1000;
        private boolean skipCompleted;
        private String tag;
        private TaskFlags flags;

        public Builder(String url, String parentPath, String fileName) {
            this.url = url;
            this.parentPath = parentPath;
            this.fileName = fileName;
        }

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder setWifiRequired(boolean wifiRequired) {
            this.wifiRequired = wifiRequired;
            return this;
        }

        public Builder setProgressInterval(int progressInterval) {
            this.progressInterval = progressInterval;
            return this;
        }

        /**
         * The shared OkHttp client keeps connections alive in any case; one connection a task,
         * and no separate breakpoint sync (the breakpoint is kept in memory as bytes arrive), so
         * keep-alive, callback thread, sync interval and connection count need no setting here.
         */
        public Builder setKeepAlive(boolean keepAlive) {
            return this;
        }

        public Builder setAutoCallbackOnUiThread(boolean autoCallbackOnUiThread) {
            return this;
        }

        public Builder setSkipCompleted(boolean skipCompleted) {
            this.skipCompleted = skipCompleted;
            return this;
        }

        public Builder setSyncInterval(int syncInterval) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setFlags(TaskFlags flags) {
            this.flags = flags;
            return this;
        }

        public Builder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public Builder setConnectionCount(int connectionCount) {
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
