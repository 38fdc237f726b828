package com.valdanor.pdd_av_foundation.devicemonitor;

public interface MonitorOwner {

}
