package downloader;

import downloader.core.breakpoint.DownloadInfo;
import downloader.core.cause.DownloadCause;
import downloader.core.cause.RestartCause;

import java.util.List;
import java.util.Map;

/**
 * Events of one download task, in the order the engine sends them: start, trial connection,
 * beginning or breakpoint, connection of block 0, fetch start, progress steps, fetch end, end.
 */
public interface DownloadListener {
    void onTaskStart(DownloadTask task);

    void onConnectTrialStart(DownloadTask task, Map<String, List<String>> requestHeaders);

    /**
     * fileName is the name the server offers in Content-Disposition, or null.
     */
    void onConnectTrialEnd(DownloadTask task, int responseCode, String fileName, Map<String, List<String>> responseHeaders);

    void onDownloadFromBeginning(DownloadTask task, DownloadInfo info, RestartCause cause);

    void onDownloadFromBreakpoint(DownloadTask task, DownloadInfo info);

    void onConnectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaders);

    void onConnectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders);

    void onFetchStart(DownloadTask task, int blockIndex, long contentLength);

    /**
     * increaseBytes is what arrived since the previous call.
     */
    void onFetchProgress(DownloadTask task, int blockIndex, long increaseBytes);

    void onFetchEnd(DownloadTask task, int blockIndex, long contentLength);

    void onTaskEnd(DownloadTask task, DownloadCause cause, Exception realCause);
}
