package com.scwang.smartrefresh.layout.util;

/**
 * Runs the wrapped task at most once; the reference is dropped after a successful run.
 */
public class OnceRunnable implements Runnable {

    public Runnable task = null;
    public long delay;

    public OnceRunnable(Runnable runnable) {
        task = runnable;
    }

    public OnceRunnable(Runnable run, long delay) {
        task = run;
        this.delay = delay;
    }

    @Override
    public void run() {
        try {
            Runnable runnable = task;
            if (runnable != null) {
                runnable.run();
                // Cleared only after a normal return; if the task throws, the reference stays and
                // a later run() tries it again.
                task = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
