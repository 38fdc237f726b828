/*
 * Hosts a Flutter screen in a fragment activity and links it to native code. onCreate first
 * rewrites the launching intent so Flutter opens on a route built from the intent extras plus
 * token and user agent. It then lets the superclass create the Flutter view, moves that view into
 * this activity's own layout, and registers plugins and the method, event and message channels. A
 * progress bar stays visible until the first Flutter frame is drawn, and method calls go to one
 * FlutterBridge kept for the activity's life.
 */
package com.melnodex.tuanzhang.app_flutter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.melnodex.tuanzhang.app.PddApp
import com.valdanor.logger.Logger2 as Logger
import io.flutter.app.FlutterFragmentActivity
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject

class FlutterPageActivity : FlutterFragmentActivity() {

    private val bridge = FlutterBridge()

    private lateinit var flutterContainer: FrameLayout

    private lateinit var flutterRoot: FrameLayout

    private lateinit var flutterPb: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate because the Flutter embedding reads the intent's action and
        // "route" extra while the superclass creates the view.
        initRoute()
        super.onCreate(savedInstanceState)
        // Needs flutterView, which only exists once super.onCreate has run.
        initViews()
        GeneratedPluginRegistrant.registerWith(this)
        MethodChannel(flutterView, "com.valdanor.merchant.flutter_bridge.method")
            .setMethodCallHandler(object : MethodChannel.MethodCallHandler {
                override fun onMethodCall(
                    call: MethodCall,
                    result: MethodChannel.Result
                ) {
                    Logger.i("FlutterActivity", "MethodChannel, call.arguments = %s", call.arguments)
                    // Exceptions from the bridge are caught and logged here so they do not escape
                    // into channel dispatch.
                    try {
                        bridge.handleMethodCall(this@FlutterPageActivity, call, result)
                    } catch (e: Exception) {
                        Logger.i("FlutterActivity", "flutter call share failed", e)
                    }
                }
            })
        EventChannel(flutterView, "com.valdanor.merchant.flutter_bridge.event")
            .setStreamHandler(EventStreamHandler())
        BasicMessageChannel(
            flutterView,
            "com.valdanor.merchant.flutter_bridge.message",
            StandardMessageCodec.INSTANCE
        )
            .setMessageHandler(FlutterMessageHandler())
        listenFirstFrame()
    }

    private fun initRoute() {
        intent.action = Intent.ACTION_RUN
        val route: String = buildRoute()
        intent.putExtra("route", route)
    }

    private fun initViews() {
        // flutterView is already attached to the superclass's content, and a view can have only
        // one parent, so it is detached before the new layout is set and re-added to the
        // container.
        val parent = flutterView.parent as ViewGroup
        parent.removeView(flutterView)
        setContentView(R.layout.activity_flutter_page)
        flutterContainer = findViewById(R.id.fl_flutter_container)
        flutterRoot = findViewById(R.id.fl_flutter_root)
        flutterPb = findViewById(R.id.flutter_pb)
        flutterContainer.addView(flutterView)
    }

    private fun listenFirstFrame() {
        // INVISIBLE rather than GONE keeps the container laid out while hidden; the listener swaps
        // it with the progress bar on the first frame.
        flutterContainer.visibility = View.INVISIBLE
        flutterPb.visibility = View.VISIBLE
        flutterView.addFirstFrameListener {
            Logger.i("FlutterActivity", "first frame render")
            flutterContainer.visibility = View.VISIBLE
            flutterPb.visibility = View.GONE
        }
    }

    class EventStreamHandler : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            Logger.i("FlutterActivity", "start listen")
        }

        override fun onCancel(arguments: Any?) {
            Logger.i("FlutterActivity", "cancel listen")
        }
    }

    /**
     * Turns the "route" extra into a URI and appends every other non-null extra, except "raw_uri",
     * as a query parameter; map values become JSON text and others use toString. For route
     * "order/detail" with extras id=7 and f={a=1}, the result is
     * order/detail?id=7&f=%7B%22a%22%3A1%7D followed by token and ua. A missing or blank route
     * returns "" with nothing appended.
     */
    private fun buildRoute(): String {
        val route = intent.getStringExtra("route")
        if (route.isNullOrBlank()) {
            return ""
        }

        var uri: Uri = Uri.parse(route)
        val bundle = intent.extras
        if (bundle != null) {
            bundle.keySet().forEach { key ->
                if (key == "route" || key == "raw_uri") {
                    return@forEach
                }
                bundle[key]?.let {
                    val value = if (it is Map<*, *>) {
                        JSONObject(it).toString()
                    } else {
                        it.toString()
                    }
                    uri = uri.buildUpon().appendQueryParameter(key, value).build()
                }
            }
        }
        Logger.i("FlutterActivity", "wrapRoute, uri = $uri")
        return appendUaAndToken(uri).toString()
    }

    /**
     * Token and user agent are read from PddApp at call time and always come last.
     */
    private fun appendUaAndToken(uri: Uri): Uri {
        return uri.buildUpon()
            .appendQueryParameter("token", PddApp.get().token.toString())
            .appendQueryParameter("ua", PddApp.get().userAgent).build()
    }
}
