/*
 * Stand-in for Fragmentation (me.yokeyword:fragmentationx), a fragment-stack library that no
 * registry serves here. The app only installs it at start with a stack-view mode; the stand-in
 * keeps that setting (the real library shows a debug bubble of the fragment stack with it).
 */
package me.yokeyword.fragmentation;

public class Fragmentation {

    public static final int NONE = 0;
    public static final int SHAKE = 1;
    public static final int BUBBLE = 2;

    private static volatile Fragmentation instance;

    private final int stackViewMode;

    private Fragmentation(int stackViewMode) {
        this.stackViewMode = stackViewMode;
    }

    public static FragmentationBuilder builder() {
        return new FragmentationBuilder();
    }

    public static class FragmentationBuilder {
        private int stackViewMode = NONE;

        public FragmentationBuilder stackViewMode(int mode) {
            this.stackViewMode = mode;
            return this;
        }

        public Fragmentation install() {
            instance = new Fragmentation(stackViewMode);
            return instance;
        }
    }
}
