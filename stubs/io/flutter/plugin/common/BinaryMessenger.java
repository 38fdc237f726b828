// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (Flutter's embedding is not served
// on Maven Central). No Dart engine runs here: channels register their handlers with the messenger,
// and the engine side (a test, or another stand-in) delivers calls in-process through MethodChannel.dispatch().
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setChannelHandler(String channel, Object handler);

    Object getChannelHandler(String channel);
}
