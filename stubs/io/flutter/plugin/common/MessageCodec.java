// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (marker only: messages stay objects here).
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
