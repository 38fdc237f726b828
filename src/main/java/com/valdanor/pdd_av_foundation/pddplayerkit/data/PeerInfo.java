package com.valdanor.pdd_av_foundation.pddplayerkit.data;

import com.valdanor.pdd_av_fundation.pddplayer.util.BoundedLinkedList;

/**
 * What the session reports about the stream's sender: the recent delay samples and the TCP speed.
 */
public class PeerInfo {
    private BoundedLinkedList<Long> reportData;
    private long tcpSpeed;

    public BoundedLinkedList<Long> getReportData() {
        return reportData;
    }

    public void setReportData(BoundedLinkedList<Long> reportData) {
        this.reportData = reportData;
    }

    public long getTcpSpeed() {
        return tcpSpeed;
    }

    public void setTcpSpeed(long tcpSpeed) {
        this.tcpSpeed = tcpSpeed;
    }
}
