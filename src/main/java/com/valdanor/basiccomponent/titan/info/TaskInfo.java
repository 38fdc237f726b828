package com.valdanor.basiccomponent.titan.info;

/**
 * One finished long-link task: its API, time, sizes, status, channel (1 long link, 2 short
 * link), id and server IP.
 */
public class TaskInfo {
    public final String cgi;
    public final int duration;
    public final int uploadSize;
    public final int downloadSize;
    public final int statusCode;
    public final int channelType;
    public final int taskId;
    public final String ip;

    public TaskInfo(String cgi, int duration, int uploadSize, int downloadSize, int statusCode, int channelType, int taskId, String ip) {
        this.cgi = cgi;
        this.duration = duration;
        this.uploadSize = uploadSize;
        this.downloadSize = downloadSize;
        this.statusCode = statusCode;
        this.channelType = channelType;
        this.taskId = taskId;
        this.ip = ip;
    }
}
