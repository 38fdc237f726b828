// Stand-in for the Flutter tool's generated io.flutter.plugins.GeneratedPluginRegistrant: the app
// declares no Flutter plugins here, so there is nothing to register.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
