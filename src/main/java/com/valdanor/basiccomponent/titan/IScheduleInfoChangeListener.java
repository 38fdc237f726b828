package com.valdanor.basiccomponent.titan;

/**
 * Hears the schedule config the long-link server sends (JSON).
 */
public interface IScheduleInfoChangeListener {
    IScheduleInfoChangeListener PLACEHOLDER_SCHEDULEINFO_CHANGE = configJsonStr -> {
    };

    void OnScheduleInfoChange(String configJsonStr);
}
