/*
 * Static entry point for broadcasting events. Each event goes first to the shared default bus,
 * then to the bus registered under the plugin name, if there is one. The lock is on the class, so
 * publishes across all buses run one at a time.
 */
package com.valdanor.almighty.event;

import android.text.TextUtils;

import com.valdanor.almighty.event.model.AlmightyEvent;
import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件管理器
 */
public class EventBusManager {

    private static final EventBus defaultBus = new EventBus();
    private static final Map<String, EventBus> busesByPlugin = new HashMap<>();

    /**
     * 发送一个自定义事件
     *
     * @param pluginName 发送插件名称
     * @param event      事件
     * @return 发送是否成功
     */
    public static synchronized boolean publish(String pluginName, AlmightyEvent event) {
        if (event == null) {
            Logger2.warn("Almighty.AlmightyEventMgr", "publishEvent: illegal args, pluginId %s, event is null", pluginName);
            // Null is the only case that returns false; a missing plugin bus still returns true
            // after the default bus ran.
            return false;
        }

        defaultBus.dispatch(event);
        // An empty or unknown plugin name skips the plugin bus and only logs.
        if (!TextUtils.isEmpty(pluginName) && busesByPlugin.containsKey(pluginName)) {
            EventBus bus = busesByPlugin.get(pluginName);
            if (bus != null) {
                bus.dispatch(event);
            }

        } else {
            Logger2.warn("Almighty.AlmightyEventMgr", "publishEvent: can't find eventBus for plugin or pluginId is null , pluginId = %s", TextUtils.isEmpty(pluginName) ? "null" : pluginName);
        }

        return true;
    }

}
