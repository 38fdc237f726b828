// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: registers the handler with the
// messenger under the channel name; calls from the engine side arrive through dispatch().
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setChannelHandler(name, handler);
    }

    /** The engine side's call: hands the call to the handler registered on the channel. */
    public static void dispatch(BinaryMessenger messenger, String channel, MethodCall call, Result result) {
        Object handler = messenger.getChannelHandler(channel);
        if (handler instanceof MethodCallHandler) {
            ((MethodCallHandler) handler).onMethodCall(call, result);
        } else {
            result.notImplemented();
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
