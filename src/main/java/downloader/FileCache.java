package downloader;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Completed files by URL, so a task with skipCompleted finds its finished file again.
 */
public class FileCache {
    private final ConcurrentHashMap<String, File> files = new ConcurrentHashMap<>();

    public File get(String url) {
        return url == null ? null : files.get(url);
    }

    public void put(String url, File file) {
        files.put(url, file);
    }

    public void remove(String url) {
        if (url != null) {
            files.remove(url);
        }
    }
}
