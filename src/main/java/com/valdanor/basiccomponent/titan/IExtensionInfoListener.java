package com.valdanor.basiccomponent.titan;

/**
 * Hears extension info the long-link server sends (JSON).
 */
public interface IExtensionInfoListener {
    IExtensionInfoListener PLACEHOLDER_EXTENSION_INFO_LISTENER = (changeType, extensionInfoJsonStr) -> {
    };

    void OnExtensionInfoListener(int changeType, String extensionInfoJsonStr);
}
