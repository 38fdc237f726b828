/*
 * Groups download requests that share one url, save directory and Wi-Fi setting. BatchBuilder
 * collects ids, and build() turns each id into its own request whose file name is that id's
 * position in the list.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import java.util.ArrayList;
import java.util.List;

public class DownloadBatch {
    private final List<DownloadRequest> requests = new ArrayList<>();

    /**
     * Copies the given requests into its own list, so later changes to the caller's list do not
     * reach the batch. getRequests hands out this list itself.
     */
    public DownloadBatch(List<DownloadRequest> requests) {
        this.requests.addAll(requests);
    }

    public List<DownloadRequest> getRequests() {
        return requests;
    }

    public static class BatchBuilder {
        private final List<String> ids = new ArrayList<>();
        private String url = "";
        private String saveDir = "";
        /**
         * Unlike a lone RequestBuilder, which defaults wifiOnly to false, a batch is Wi-Fi only
         * unless setWifiOnly(false) is called.
         */
        private boolean wifiOnly = true;

        public BatchBuilder addIds(List<String> ids) {
            this.ids.addAll(ids);
            return this;
        }

        public BatchBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public BatchBuilder setSaveDir(String saveDir) {
            this.saveDir = saveDir;
            return this;
        }

        public BatchBuilder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        public DownloadBatch build() {
            List<DownloadRequest> requests = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                // File names come from the index: ids ["a", "b"] give request a the name "0" and
                // request b the name "1". Duplicate ids stay separate requests with different
                // names, and an empty id list builds an empty batch.
                String filename = String.valueOf(i);
                String id = ids.get(i);
                DownloadRequest request = new DownloadRequest.RequestBuilder().setId(id).setUrl(url).setSaveDir(saveDir).setFileName(filename).setWifiOnly(wifiOnly).build();
                requests.add(request);
            }
            return new DownloadBatch(requests);
        }
    }
}
