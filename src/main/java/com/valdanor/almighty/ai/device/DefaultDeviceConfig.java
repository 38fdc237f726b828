package com.valdanor.almighty.ai.device;

import com.valdanor.almighty.service.ai.input.RegistryListener;

/**
 * 默认设备配置
 */
public class DefaultDeviceConfig implements RegistryListener {
}
