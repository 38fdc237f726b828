/*
 * Groups one camera session's statistics objects, which are built with the holder and returned as
 * the same instances on every get. It also holds a listener and a session id, both guarded by the
 * holder's monitor.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

public class CameraStatsHolder {
    private CameraStats listener;
    private String sessionId;
    private String scene;
    private FaceStats faceStats = new FaceStats();
    private int unusedIndex = 0;
    private FaceFocusState faceState = new FaceFocusState();
    private RenderStats renderStats = new RenderStats();

    public RenderStats getRenderStats() {
        return this.renderStats;
    }

    public FaceFocusState getFaceState() {
        return this.faceState;
    }

    public FaceStats getFaceStats() {
        return this.faceStats;
    }

    public synchronized void setListener(CameraStats listener) {
        this.listener = listener;
    }

    public synchronized CameraStats getListener() {
        return this.listener;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        // FaceStats matches the session id against its allowed scene names, so this id decides
        // whether face statistics run.
        this.faceStats.setScene(sessionId);
    }

    public synchronized String getSessionId() {
        return this.sessionId;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }
}
