package com.valdanor.basiccomponent.titan.info;

/**
 * The device description once passed to Titan.onDeviceInfoChange, which now ignores it.
 */
public class DeviceInfo {
}
