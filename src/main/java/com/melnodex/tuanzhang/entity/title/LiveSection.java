package com.melnodex.tuanzhang.entity.title;

/**
 * A live room's share section: the mini-program share, the copy-link share and the room's titles.
 */
public class LiveSection {
    private WechatShare wechatShare;
    private CopyUrlShare copyUrlShare;
    private String liveRoomTitle;
    private String liveRoomSubTitle;

    public WechatShare getWechatShare() {
        return wechatShare;
    }

    public CopyUrlShare getCopyUrlShare() {
        return copyUrlShare;
    }

    public String getLiveRoomTitle() {
        return liveRoomTitle;
    }

    public String getLiveRoomSubTitle() {
        return liveRoomSubTitle;
    }

    /** The WeChat mini-program card. */
    public static class WechatShare {
        private String title;
        private String description;
        private String webpageUrl;
        private String path;
        private String userName;
        private String thumbDataUrl;
        private ReportInfo reportInfo;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getWebpageUrl() {
            return webpageUrl;
        }

        public String getPath() {
            return path;
        }

        public String getUserName() {
            return userName;
        }

        public String getThumbDataUrl() {
            return thumbDataUrl;
        }

        public ReportInfo getReportInfo() {
            return reportInfo;
        }
    }

    /** The room link to copy. */
    public static class CopyUrlShare {
        private String liveRoomUrl;
        private ReportInfo reportInfo;

        public String getLiveRoomUrl() {
            return liveRoomUrl;
        }

        public ReportInfo getReportInfo() {
            return reportInfo;
        }
    }
}
