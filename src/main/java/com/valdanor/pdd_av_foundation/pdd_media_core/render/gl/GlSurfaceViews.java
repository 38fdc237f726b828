package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import android.view.View;

/**
 * The surface life cycle both GL base views share: the controller records the state, the
 * attached thread creates, resizes and drops its EGL surface, the listener hears of it.
 */
final class GlSurfaceViews {

    private GlSurfaceViews() {
    }

    static void surfaceCreated(View view, GlSurfaceController controller) {
        if (controller == null) {
            return;
        }
        controller.setSurfaceReady(true);
        GlThread thread = controller.getGlThread();
        if (thread != null) {
            if (controller instanceof BaseViewStateHandler) {
                ((BaseViewStateHandler) controller).setNeedRenderNotify(view, true);
            }
            thread.onSurfaceCreated();
        }
        SurfaceListener listener = controller.getSurfaceListener();
        if (listener != null) {
            listener.onSurfaceAvailable(view);
        }
    }

    static void surfaceChanged(GlSurfaceController controller, int width, int height) {
        GlThread thread = controller != null ? controller.getGlThread() : null;
        if (thread != null) {
            thread.resize(width, height);
        }
    }

    static void surfaceDestroyed(View view, GlSurfaceController controller) {
        if (controller == null) {
            return;
        }
        controller.setSurfaceReady(false);
        GlThread thread = controller.getGlThread();
        if (thread != null) {
            thread.onSurfaceDestroyed();
        }
        SurfaceListener listener = controller.getSurfaceListener();
        if (listener != null) {
            listener.onSurfaceDestroyed(view);
        }
    }
}
