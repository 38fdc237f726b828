package com.valdanor.pdd_av_foundation.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.TaskExecutorShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The player SDK reaches the app through its shells, which load the app's bridges that
 * ImplRegistry names; the app's start-up starts the video cache.
 */
@RunWith(RobolectricTestRunner.class)
// The preloader sets its cache up once a process, in the app that starts first: a sandbox of its
// own, so that it is this test's app.
@Config(instrumentedPackages = {"com.valdanor.pdd_av_foundation.av.PlayerBridgesTest"})
public class PlayerBridgesTest {

    @Test
    public void shellsReachTheAppBridgesAndTheCacheStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        assertSame(app, AVCommonShell.getInstance().getContext());
        assertEquals(42, NumberUtilsShell.getInstance().getInt("42", 0));
        assertEquals(7, NumberUtilsShell.getInstance().getInt("not a number", 7));

        AtomicBoolean ranOnMain = new AtomicBoolean();
        TaskExecutorShell.getInstance().postUiTask("test", () -> ranOnMain.set(Looper.myLooper() == Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ranOnMain.get());

        // TzApp started the video cache as it started.
        File playerCache = new File(app.getCacheDir(), "player_cache");
        for (int i = 0; i < 100 && !playerCache.isDirectory(); i++) {
            Thread.sleep(50);
        }
        assertTrue(playerCache.isDirectory());
    }
}
