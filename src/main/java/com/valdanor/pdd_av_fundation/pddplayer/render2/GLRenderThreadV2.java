/*
 * Sets up the player's GL render thread. The constructor copies a logging switch, lockTimeoutMs
 * (default 0) and logInterval (default 300) from feature-switch and experiment config into
 * base-class fields, turns preserveSurface on and logs the result. Everything is set during
 * construction, so it is in place before SurfaceContextImpl starts the thread.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render2;

import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.EglHelper;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

/**
 * 绘制线程，日志开关、等待时间和日志频率取自配置
 */
public class GLRenderThreadV2 extends com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GLRenderThread {

    public GLRenderThreadV2(GLRenderThreadApi renderer, EglHelper eglHelper, String name) {
        super(renderer, eglHelper, name);

        debugLog = FeatureSwitchShell.getInstance().getBoolean("ab_enable_gl_thread_log", false);
        lockTimeoutMs = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback("player_base.thread_wait_time", "0"), 0);
        logInterval = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback("gl_log_frame_freq_0627", "300"), 300);
        // preserveSurface is turned on for every thread of this class, regardless of config.
        preserveSurface = true;

        PlayerLogger.i("GLRenderThreadV2", threadName, "mEnableGLThreadLog=" + debugLog
                + ", mWaitTime=" + lockTimeoutMs + ", mGLLogFrameFreq=" + logInterval);
    }
}
