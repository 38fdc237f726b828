package com.melnodex.api;

/** Supplies the device value (IMEI) that AppInfo reports. */
public interface ValueProvider {
    String getImei();
}
