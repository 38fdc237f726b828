package com.melnodex.tuanzhang.app_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.dratalix.audio.audioenginesdk.fileplayer.AEAudioFilePlayer;
import com.melnodex.tuanzhang.app_photo.PhotoResources;
import com.melnodex.tuanzhang.app_video.videoview.GalleryPddVideoView;
import com.melnodex.tuanzhang.base.mediabrowser.MediaData;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.features.Screens;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.EglHelper;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GLRenderThread;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerSession;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.render.EglRenderHelper;
import com.valdanor.pdd_av_fundation.pddplayer.render.GLVideoRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.GlRenderThread;
import com.valdanor.router.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A video page of the media browser plays through GalleryPddVideoView, VideoPlayerView,
 * InnerPlayController and PlayerSession. The native core (libtronplayer) is missing here: the
 * session's creation of TronMediaPlayer fails on its work thread, and its prepare result reaches
 * the controller as -1005 (no core). The start waits for a prepared core (1010), a seek is
 * refused as unprepared (-1014), the pause that was sent and the release's stop find no core
 * (-1005), and the view's position and duration stay 0. The session reports the missing core
 * only through these results, which the view does not listen to, so it shows no error here.
 */
@RunWith(EglSandboxRunner.class)
public class VideoPlayTest {

    @Test
    public void videoPagePlaysPausesSeeksAndReleasesWithoutTheNativeCore() {
        Application app = ApplicationProvider.getApplicationContext();
        String url = "http://127.0.0.1:9/clip";
        ArrayList<MediaData> media = new ArrayList<>();
        media.add(new MediaData(url + ".jpg", url, true));
        Bundle params = new Bundle();
        params.putParcelableArrayList("MEDIA_LIST", media);
        params.putInt("POSITION", 0);
        Bundle arguments = new Bundle();
        arguments.putParcelable("RouterParams", new RouteRequest2("media_browser", params));
        Fragment browser = (Fragment) Router.build("media_browser").getFragment(app);
        browser.setArguments(arguments);
        Screens.host(browser);
        Screens.pass(500);

        GalleryPddVideoView video = browser.getView().findViewById(PhotoResources.PhotoIds.video);
        assertTrue(video.isReadyToPlay());
        assertEquals(url + ".f30.mp4", video.getPlayingUrl());
        InnerPlayController controller = ReflectionHelpers.getField(
                ReflectionHelpers.getField(video.videoCore, "playerWrapper"), "player");
        InnerPlayController.PlayerContextProvider info = controller.new PlayerContextProvider();
        Screens.waitFor(() -> info.getReportData().getFloat("prepare_result") == -1005f);

        video.getPlayIconView().performClick();
        assertEquals(0, video.getPauseFlag());
        assertEquals("当前非Wi-Fi播放，请注意流量消耗", ShadowToast.getTextOfLatestToast());
        video.seekTo(1000);
        assertEquals(1010f, info.getReportData().getFloat("start_result"), 0f);
        assertEquals(-1014f, info.getReportData().getFloat("seek_to_result"), 0f);
        assertEquals(0, video.getCurrentPosition());
        assertEquals(0, video.getDuration());

        video.pause(false);
        assertEquals(1, video.getPauseFlag());
        Screens.waitFor(() -> info.getReportData().getFloat("pause_result") == -1005f);
        video.release();
        Screens.waitFor(() -> info.getReportData().getFloat("stop_result") == -1005f);
    }

    /**
     * An audio file's bit stream goes to the audio engine's file player, not to the video core;
     * without the native engine the file player refuses the file, so nothing plays.
     */
    @Test
    public void audioFileGoesToTheAudioEngineWhichIsMissing() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GalleryPddVideoView video = new GalleryPddVideoView(activity, null);
        activity.setContentView(video);
        InnerPlayController controller = ReflectionHelpers.getField(
                ReflectionHelpers.getField(video.videoCore, "playerWrapper"), "player");
        InnerPlayController.PlayerContextProvider info = controller.new PlayerContextProvider();
        String url = "http://127.0.0.1:9/voice.mp3";
        video.setVideoUrl(url);
        video.setVideoPath(url);
        assertEquals(102f, info.getReportData().getFloat("prepare_result"), 0f);
        Object engine = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "aeAudioPlayer"), "player");
        assertTrue(engine instanceof AEAudioFilePlayer);

        video.getPlayIconView().performClick();
        video.seekTo(1000);
        assertEquals(102f, info.getReportData().getFloat("start_result"), 0f);
        assertEquals(102f, info.getReportData().getFloat("seek_to_result"), 0f);
        assertFalse(controller.isPlaying());
        assertEquals(0, video.getCurrentPosition());
        assertEquals(0, video.getDuration());
        video.release();
    }

    /**
     * A codec error on the H.264 stream the view plays moves it to software H.264: the prepare
     * that follows turns the core's hardware AVC decoder off.
     */
    @Test
    public void codecErrorOnH264MovesToSoftwareDecoding() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GalleryPddVideoView video = new GalleryPddVideoView(activity, null);
        activity.setContentView(video);
        String url = "http://127.0.0.1:9/clip";
        video.setVideoUrl(url);
        video.setVideoPath(url);
        video.getPlayIconView().performClick();
        InnerPlayController controller = ReflectionHelpers.getField(
                ReflectionHelpers.getField(video.videoCore, "playerWrapper"), "player");
        Map<String, PlayerOption> options = ReflectionHelpers.getField(controller, "dataSourceOptions");
        assertFalse(options.containsKey("mediacodec-avc-disable"));

        controller.playerExceptionListener.onInfo(-55001, 0, null);
        PlayerOption avcDisable = options.get("mediacodec-avc-disable");
        assertNotNull(String.valueOf(options.keySet()), avcDisable);
        assertEquals(Long.valueOf(1), avcDisable.longVal);
    }

    /**
     * A video without a source: the session reports -88010 through the controller to the view,
     * which retries once with the origin url and, failing again, shows its error state.
     */
    @Test
    public void sessionErrorShowsTheViewsErrorState() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GalleryPddVideoView video = new GalleryPddVideoView(activity, null);
        activity.setContentView(video);
        video.setVideoUrl("");
        video.setVideoPath("");
        assertEquals(true, ReflectionHelpers.getField(video, "originUrlEnabled"));
        assertEquals(0, ShadowToast.shownToastCount());

        video.setVideoPath("");
        assertEquals("视频加载失败，请检查网络重试", ShadowToast.getTextOfLatestToast());
        assertEquals(false, ReflectionHelpers.getField(video, "originUrlEnabled"));
    }

    /**
     * Events the session dispatches under its raw codes reach the view under the controller's
     * public codes: prepared readies the view, progress carries the buffer, completion shows the
     * replay icon again.
     */
    @Test
    public void sessionEventsChangeTheViewsState() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GalleryPddVideoView video = new GalleryPddVideoView(activity, null);
        activity.setContentView(video);
        video.setVideoUrl("http://127.0.0.1:9/clip");
        PlayerSession session = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(video.videoCore, "playerWrapper"), "player"), "pddPlayerCore");

        session.notifyPlayerEvent(-99018, null);
        assertEquals(true, ReflectionHelpers.getField(video, "videoPrepared"));
        video.getPlayIconView().performClick();
        assertEquals(View.GONE, video.getPlayIconView().getVisibility());
        Bundle progress = new Bundle();
        progress.putLong("long_buffer_percent", 40);
        session.notifyPlayerEvent(-99019, progress);
        assertEquals(40, video.getBufferPercentage());
        session.notifyPlayerEvent(-99016, null);
        assertEquals(View.VISIBLE, video.getPlayIconView().getVisibility());
    }

    /**
     * A swap reports the EGL context lost: each render thread, the new render core's and the
     * older one's, drops the context, makes a new one and hands it to its renderer again. The
     * helpers stand in for EGL, which can't run here; like the real ones, they make no surface
     * once their context is finished.
     */
    @Test
    public void renderThreadsMakeANewContextAfterTheContextIsLost() {
        AtomicInteger created = new AtomicInteger();
        LostContextEgl egl = new LostContextEgl();
        GLRenderThread thread = new GLRenderThread(new GlRenderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                created.incrementAndGet();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        }, new EglHelper(null, "test") {
            @Override
            public void createEglContext() {
                egl.context = true;
            }

            @Override
            public boolean createSurface() {
                return egl.surface();
            }

            @Override
            public boolean isContextReady() {
                return egl.context;
            }

            @Override
            public int swapBuffers() {
                return egl.swap();
            }

            @Override
            public void finish() {
                egl.context = false;
            }
        }, "test");
        thread.onSurfaceCreated();
        thread.start();
        // this thread's release() asks for a frame, its requestRender() ends it and waits
        Screens.waitFor(() -> {
            thread.release();
            return created.get() == 2;
        });
        thread.requestRender();

        AtomicInteger olderCreated = new AtomicInteger();
        LostContextEgl olderEgl = new LostContextEgl();
        GlRenderThread olderThread = new GlRenderThread(new GLVideoRenderer("test", null) {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                olderCreated.incrementAndGet();
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        }, new EglRenderHelper(null, "test") {
            @Override
            public void createEglContext() {
                olderEgl.context = true;
            }

            @Override
            public boolean createSurface() {
                return olderEgl.surface();
            }

            @Override
            public boolean isContextReady() {
                return olderEgl.context;
            }

            @Override
            public int swapBuffers() {
                return olderEgl.swap();
            }

            @Override
            public void finish() {
                olderEgl.context = false;
            }
        }, "test");
        olderThread.surfaceCreated();
        olderThread.start();
        Screens.waitFor(() -> {
            olderThread.requestRender();
            return olderCreated.get() == 2;
        });
        olderThread.requestExitAndWait();
    }

    /** EGL as a render thread sees it: the first swap loses the context (12302). */
    private static final class LostContextEgl {
        volatile boolean context;
        private int swaps;

        boolean surface() {
            if (!context) {
                throw new RuntimeException("mEglContext not initialized");
            }
            return true;
        }

        int swap() {
            return ++swaps == 1 ? 12302 : 12288;
        }
    }
}
