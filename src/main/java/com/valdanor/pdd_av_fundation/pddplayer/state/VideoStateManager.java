/*
 * Tracks playback as two newest-first histories: the target states a caller asks for and the
 * player states the player reports. currentState mirrors the last value pushed to either history.
 * Queries inspect the newest target and whether particular codes appear anywhere in either
 * history. Entries leave only through clearStates or the 20003 purge on a 20001 target. All
 * methods except getCurrentState lock on this instance.
 */
package com.valdanor.pdd_av_fundation.pddplayer.state;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.LinkedList;

public class VideoStateManager {

    private LinkedList<Integer> targetStates = new LinkedList<>();

    private LinkedList<Integer> playerStates = new LinkedList<>();

    private volatile int currentState;

    private String TAG = hashCode() + "";

    /**
     * The first target is always accepted; after that, a newest target of -20005 makes every push
     * a no-op apart from the log, until clearStates runs. A 20001 target removes every 20003 from
     * the player history, and when the grey flag is on, a -20002 target first clears both
     * histories. For example, with targets [20001, 20002] and the flag on, pushing -20002 leaves
     * targets [-20002] and no player states.
     */
    public synchronized void pushTargetState(int targetState) {
        if (targetStates.isEmpty()) {
            targetStates.addFirst(targetState);
            currentState = targetState;
        } else if (targetStates.getFirst() != -20005) {
            if (targetState == 20001) {
                LinkedList<Integer> tempList = new LinkedList<>();
                tempList.addFirst(20003);
                playerStates.removeAll(tempList);
            }
            if (InnerPlayerGreyUtil.enableTargetStateOpt()) {
                if (targetState == -20002) {
                    clearStates();
                }
            }
            targetStates.addFirst(targetState);
            currentState = targetState;
        }
        PlayerLogger.i("VideoStateManager", TAG, "pushTargetState: " + targetState);
    }

    public synchronized void pushPlayerState(int playerState) {
        playerStates.addFirst(playerState);
        currentState = playerState;
        PlayerLogger.i("VideoStateManager", TAG, "pushPlayerState: " + playerState);
    }

    /**
     * True when the newest target is 20001, a -20002 target appears in the history, no -20004
     * target was ever pushed, and the player has reported neither -20003 nor 20003. Targets
     * [20001, -20002, 20002] with no player states give true; a reported -20003 makes it false.
     */
    public synchronized boolean isResumable() {
        boolean state1 = targetStates.size() > 0 && targetStates.getFirst() == 20001 && targetStates.contains(-20002)
                && !targetStates.contains(-20004);
        boolean state2 = playerStates.contains(-20003) || playerStates.contains(20003);
        return state1 && !state2;
    }

    /**
     * Same target test as isResumable plus no -20007 target; only a 20003 player state blocks it,
     * a -20003 does not.
     */
    public synchronized boolean isPausable() {
        return targetStates.size() > 0 && targetStates.getFirst() == 20001 && targetStates.contains(-20002)
                && !targetStates.contains(-20004) && !targetStates.contains(-20007) && !playerStates.contains(20003);
    }

    public synchronized void clearStates() {
        PlayerLogger.i("VideoStateManager", TAG, "clearStates");
        targetStates.clear();
        playerStates.clear();
    }


    public synchronized boolean isPlaying() {
        return !targetStates.isEmpty() && targetStates.getFirst() == 20001;
    }

    public synchronized boolean isPrepared() {
        return !targetStates.isEmpty() && targetStates.getFirst() == 20002;
    }

    public synchronized boolean isStopped() {
        return !targetStates.isEmpty() && targetStates.getFirst() == -20004;
    }

    public synchronized boolean isPaused(){
        return targetStates.size() > 0 && targetStates.getFirst() == -20002 && !playerStates.contains(-20003) && !playerStates.contains(-20008);
    }


    public synchronized boolean hasPlayerState(int state) {
        return playerStates.contains(state);
    }

    public synchronized boolean hasTargetState(int state) {
        return targetStates.contains(state);
    }

    /**
     * Read without the lock; volatile makes the latest push visible, and the value may come from
     * either history.
     */
    public int getCurrentState() {
        return currentState;
    }
}
