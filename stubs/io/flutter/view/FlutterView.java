// Stand-in for Flutter's v1 io.flutter.view.FlutterView (Flutter's embedding is not served). It is
// a plain view with no engine behind it: it keeps the channel handlers, and it never draws a Dart
// frame, so first-frame listeners run only when onFirstFrame() is called.
package io.flutter.view;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterView extends FrameLayout implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    private final List<FirstFrameListener> firstFrameListeners = new ArrayList<>();

    public FlutterView(Context context) {
        super(context);
    }

    @Override
    public void setChannelHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    @Override
    public Object getChannelHandler(String channel) {
        return handlers.get(channel);
    }

    public void addFirstFrameListener(FirstFrameListener listener) {
        firstFrameListeners.add(listener);
    }

    public void onFirstFrame() {
        for (FirstFrameListener listener : new ArrayList<>(firstFrameListeners)) {
            listener.onFirstFrame();
        }
    }

    public interface FirstFrameListener {
        void onFirstFrame();
    }
}
