/*
 * Holds a target url plus an optional extra object of display options for the page being opened.
 */
package com.melnodex.tuanzhang.request;

public class JSApiNavigateToRequest {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null when no extra was given, so callers must check it before reading any option.
     */
    private JSApiNavigateToRequestExtra extra;

    public void setExtra(JSApiNavigateToRequestExtra extra) {
        this.extra = extra;
    }

    public JSApiNavigateToRequestExtra getExtra() {
        return extra;
    }


    /**
     * Nested options: navigation bar and status bar visibility, a title and a refresh switch.
     */
    public static class JSApiNavigateToRequestExtra {
        /**
         * Each Boolean here has three states, null for unset as well as true and false, so a
         * caller picking a default must treat null separately.
         */
        private Boolean navigationBarHidden;

        public void setNavigationBarHidden(Boolean navigationBarHidden) {
            this.navigationBarHidden = navigationBarHidden;
        }

        public Boolean getNavigationBarHidden() {
            return navigationBarHidden;
        }

        private Boolean statusBarHidden;

        public void setStatusBarHidden(Boolean statusBarHidden) {
            this.statusBarHidden = statusBarHidden;
        }

        public Boolean getStatusBarHidden() {
            return statusBarHidden;
        }

        private String title;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        private Boolean enableRefresh;

        public void setEnableRefresh(Boolean enableRefresh) {
            this.enableRefresh = enableRefresh;
        }

        public Boolean getEnableRefresh() {
            return enableRefresh;
        }
    }

}
