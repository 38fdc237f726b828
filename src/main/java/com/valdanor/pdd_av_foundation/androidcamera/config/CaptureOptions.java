/*
 * Holds a set of camera capture switches and a level, fixed once built through the nested builder.
 * The builder starts from its own defaults, its setters change some of them and return the builder
 * for chaining, and build copies every field into a new CaptureOptions.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

public class CaptureOptions {
    private boolean enabled;
    private boolean preview;
    private boolean stabilize;
    private int level;
    private boolean muted;
    private boolean zoomable;

    public boolean isEnabled() { return enabled; }
    public boolean isPreview() { return preview; }
    public int getLevel() { return level; }
    public boolean isMuted() { return muted; }
    public boolean isZoomable() { return zoomable; }

    public static CaptureOptionsBuilder newBuilder() {
        return new CaptureOptionsBuilder();
    }

    /**
     * Reachable only through CaptureOptionsBuilder.build. Each field is copied, so changing the
     * builder afterwards does not alter an object already built.
     */
    private CaptureOptions(CaptureOptionsBuilder builder) {
        this.enabled = builder.enabled;
        this.preview = builder.preview;
        this.stabilize = builder.stabilize;
        this.level = builder.level;
        this.muted= builder.muted;
        this.zoomable = builder.zoomable;
    }

    /**
     * Level, muted and zoomable have no setter here, so every built object gets level 0, muted
     * true and zoomable true.
     */
    public final static class CaptureOptionsBuilder {
        private boolean enabled = true;
        private boolean preview = false;
        private boolean stabilize = false;
        private int level = 0;
        private boolean muted = true;
        private boolean zoomable = true;

        public CaptureOptionsBuilder(){}

        public CaptureOptionsBuilder setEnabled(boolean enable) {
            this.enabled = enable;
            return this;
        }

        public CaptureOptionsBuilder setStabilize(boolean stabilize) {
            this.stabilize = stabilize;
            return this;
        }

        public CaptureOptionsBuilder setPreview(boolean preview) {
            this.preview = preview;
            return this;
        }

        public CaptureOptions build() {
            return new CaptureOptions(this);
        }
    }
}
