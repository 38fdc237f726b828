package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Foundation is set up once a process, on the app that starts first: a sandbox of its own, so that
// it holds this test's app.
@Config(instrumentedPackages = {"com.valdanor.pinduoduo.platform.FoundationTest"})
public class FoundationTest {

    @Test
    public void theAppsInitGivesAppToolsAndEnvironment() {
        Application app = RuntimeEnvironment.getApplication();
        // TzApp's provider reads the session's pdd id on each call.
        SessionStore.INSTANCE.setPddId("pdd-42");

        AppTools tools = Foundation.instance().appTools();
        assertEquals(HostConfig.isProdEnvironment(), Foundation.instance().environment().isProd());
        assertEquals("pdd-42", tools.deviceId());
        assertEquals(app.getPackageName(), tools.processName());
        // The test APK has no signing block: the channel falls back.
        assertEquals("UNKNOWN", tools.channelComposite());
        assertTrue(Foundation.instance().deviceTools().xInfo().second.startsWith("deviceId=pdd-42&"));

        assertFalse(tools.isForeground());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(tools.isForeground());
        controller.pause().stop();
        assertFalse(tools.isForeground());
    }
}
