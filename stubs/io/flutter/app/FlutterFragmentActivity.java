// Stand-in for Flutter's v1 io.flutter.app.FlutterFragmentActivity (not served). onCreate makes the
// FlutterView and shows it; the initial route is read from the "route" extra of an ACTION_RUN
// intent, as the real activity does. No engine runs the route.
package io.flutter.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

public class FlutterFragmentActivity extends FragmentActivity implements PluginRegistry {
    private FlutterView flutterView;
    private String initialRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_RUN.equals(intent.getAction())) {
            initialRoute = intent.getStringExtra("route");
        }
        flutterView = new FlutterView(this);
        setContentView(flutterView);
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }

    public String getInitialRoute() {
        return initialRoute;
    }
}
