// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (marker: no plugins here).
package io.flutter.plugin.common;

public interface PluginRegistry {
}
