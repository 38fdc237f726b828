package com.melnodex.tuanzhang.app_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.melnodex.tuanzhang.app.PddApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

@RunWith(RobolectricTestRunner.class)
public class FlutterPageTest {

    private static final String METHOD_CHANNEL = "com.valdanor.merchant.flutter_bridge.method";

    /** Collects one method-channel answer. */
    private static class Answer implements MethodChannel.Result {
        Object value;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            value = code;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    @Test
    public void pageOpensOnItsRouteAndAnswersBridgeCalls() {
        Intent intent = new Intent().putExtra("route", "/goods/detail").putExtra("goods_id", 42L);
        FlutterPageActivity activity = Robolectric.buildActivity(FlutterPageActivity.class, intent).setup().get();

        String route = activity.getInitialRoute();
        assertTrue(route, route.startsWith("/goods/detail?goods_id=42&token="));
        assertTrue(route.contains("&ua="));

        FlutterView flutterView = activity.getFlutterView();
        View progress = activity.findViewById(R.id.flutter_pb);
        assertEquals(View.VISIBLE, progress.getVisibility());
        flutterView.onFirstFrame();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_flutter_container).getVisibility());

        Answer appInfo = new Answer();
        MethodChannel.dispatch(flutterView, METHOD_CHANNEL, new MethodCall("appInfo", new HashMap<>()), appInfo);
        Map<?, ?> info = (Map<?, ?>) appInfo.value;
        assertNotNull(info);
        assertEquals(PddApp.get().getUserAgent(), info.get("userAgent"));
        assertEquals(PddApp.get().isTestEnv(), info.get("isTest"));

        Map<String, Object> log = new HashMap<>();
        log.put("level", "info");
        log.put("tag", "page");
        log.put("msg", "hello");
        Answer logged = new Answer();
        MethodChannel.dispatch(flutterView, METHOD_CHANNEL, new MethodCall("log", log), logged);
        assertTrue(!logged.notImplemented);

        Answer unknown = new Answer();
        MethodChannel.dispatch(flutterView, METHOD_CHANNEL, new MethodCall("noSuchApi", null), unknown);
        assertTrue(unknown.notImplemented);
    }
}
