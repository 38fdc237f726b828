/*
 * Contract for running player tasks on main or worker threads.
 */
package com.valdanor.pdd_av_fundation.pddplayer.thread;

public interface PlayerThread {
    void runOnMainThread(Runnable runnable);

    void runOnWorkThread(Runnable runnable);

    void release();

    void cancelMessages();
}
