package downloader.core.breakpoint;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Breakpoints of the tasks of this process, by inner task id.
 */
public class BreakpointStore {
    private final ConcurrentHashMap<Integer, DownloadInfo> infos = new ConcurrentHashMap<>();

    public DownloadInfo get(int id) {
        return infos.get(id);
    }

    public DownloadInfo createAndInsert(int id) {
        DownloadInfo info = new DownloadInfo(id);
        infos.put(id, info);
        return info;
    }

    public void remove(int id) {
        infos.remove(id);
    }
}
