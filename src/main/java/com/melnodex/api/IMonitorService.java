package com.melnodex.api;

import android.content.Context;

import com.valdanor.router.ModuleService;

/**
 * Metric counters ("MonitorService").
 */
public interface IMonitorService extends ModuleService {
    void init(Context context);

    void monitorInc(long id, long metricId);

    void dailyMonitorInc(long id, long metricId);

    void dailyUserMonitorInc(long id, long metricId);
}
