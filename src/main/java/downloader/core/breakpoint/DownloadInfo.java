package downloader.core.breakpoint;

/**
 * Breakpoint of one task: how many bytes of how many are in its file, and the ETag they came
 * with, so an interrupted download can go on with a Range request.
 */
public class DownloadInfo {
    private final int id;
    private volatile long currentSize;
    private volatile long totalSize;
    private String etag;

    public DownloadInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
