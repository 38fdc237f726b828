/*
 * Lets a render controller bind to a view and get the window it draws into.
 */
package com.valdanor.pdd_av_fundation.pddplayer.surface2;

import com.valdanor.pdd_av_fundation.pddplayer.render.RenderController;

public interface NativeRenderTarget {
    void attachGLThread(RenderController thread);

    void detachGLThread();

    Object getNativeWindow();
}
