package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.internal.AppToolsImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Foundation is set up once a process: a sandbox of its own, as the app start has.
@Config(instrumentedPackages = {"com.valdanor.pinduoduo.arch.foundation"})
public class FoundationTest {

    @Test
    public void initAsTheAppDoesGivesAppToolsAndEnvironment() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> errors = new ArrayList<>();
        Foundation.setAppToolsImplClz(AppToolsImpl.class);
        Foundation foundation = Foundation.init((msg, e) -> errors.add(msg), app, new Foundation.InitProvider() {
            @Override
            public String pddId() {
                return "pdd-42";
            }
        });
        foundation.environment().setEnv(Environment.Type.TEST);

        AppTools tools = Foundation.instance().appTools();
        assertFalse(Foundation.instance().environment().isProd());
        assertEquals("pdd-42", tools.deviceId());
        assertEquals(app.getPackageName(), tools.processName());
        // The test APK has no signing block: the channel falls back and the failure is reported.
        assertEquals("UNKNOWN", tools.channelComposite());
        assertTrue(errors.contains("Find SignatureV2 IDs failed"));
        assertTrue(Foundation.instance().deviceTools().xInfo().second.startsWith("deviceId=pdd-42&"));

        assertFalse(tools.isForeground());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(tools.isForeground());
        controller.pause().stop();
        assertFalse(tools.isForeground());
    }
}
