package com.valdanor.melnodex.titan;

/**
 * A push asking this device to upload its log of one day: which upload, which day (yyyyMMdd or
 * yyyy-MM-dd), for which user or device, sent when.
 */
public class PushLogModel {
    private String uuid;
    private String date;
    private String userId;
    private String pddId;
    private Long timestamp;

    public String getUuid() {
        return uuid;
    }

    public String getDate() {
        return date;
    }

    public String getUserId() {
        return userId;
    }

    public String getPddId() {
        return pddId;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
