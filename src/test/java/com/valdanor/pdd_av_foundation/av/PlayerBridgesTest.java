package com.valdanor.pdd_av_foundation.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.valdanor.pdd_av_foundation.pddplayerkit.cache.VideoCacheManager;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.TaskExecutorShell;
import com.valdanor.pinduoduo.basekit.BaseKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The player SDK reaches the app through its shells, which load the app's bridges that
 * ImplRegistry names; the video cache is started the way the app's start-up does it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerBridgesTest {

    @Test
    public void shellsReachTheAppBridgesAndTheCacheStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseKit.context = app;

        assertSame(app, AVCommonShell.getInstance().getContext());
        assertEquals(42, NumberUtilsShell.getInstance().getInt("42", 0));
        assertEquals(7, NumberUtilsShell.getInstance().getInt("not a number", 7));

        AtomicBoolean ranOnMain = new AtomicBoolean();
        TaskExecutorShell.getInstance().postUiTask("test", () -> ranOnMain.set(Looper.myLooper() == Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ranOnMain.get());

        File videoCache = new File(app.getCacheDir(), "ddtz_video_cache");
        videoCache.mkdirs();
        VideoCacheManager.init(app, videoCache);
        File playerCache = new File(app.getCacheDir(), "player_cache");
        for (int i = 0; i < 100 && !playerCache.isDirectory(); i++) {
            Thread.sleep(50);
        }
        assertTrue(playerCache.isDirectory());
    }
}
