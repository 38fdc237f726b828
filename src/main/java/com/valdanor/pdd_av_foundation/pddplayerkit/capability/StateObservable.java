/*
 * Lets an object take a listener that is told, by a boolean, of starting or stopping.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

public interface StateObservable {

    void setStateListener(StateListener listener);

    interface StateListener {
        void onStateChanged(boolean start);
    }
}
