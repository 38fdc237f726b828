/*
 * Thins a frame stream down to a target rate. generateTimestamps fills the list with evenly spaced
 * millisecond slots within one second. shouldDrop maps each nanosecond timestamp to its
 * millisecond position within the current second, measured from the base. It keeps the first frame
 * at or after the next slot, drops the others, and starts again from the first slot when the
 * position wraps.
 */
package com.valdanor.pdd_av_foundation.androidcamera.render;

import com.valdanor.logger.Logger2;

import java.util.LinkedList;
import java.util.List;

public class DropFramePolicy {

    private List<Integer> intendedTimestamps = new LinkedList<>();
    private long baseTimestamp;
    private long lastRelativeTime;
    private int nextIndex = 0;
    private final Object lock = new Object();
    private boolean baseSet = false;
    public DropFramePolicy(int fps){
        Logger2.info("DropFramePolicy","DropFramePolicy: "+fps);
        if(fps > 0){
            generateTimestamps(fps);
        }
    }

    public void generateTimestamps(int fps){
        synchronized (lock){
            intendedTimestamps.clear();
            // Example: at 30 fps the interval is 33 ms, giving slots 0, 33, and so on up to 957.
            // Above 1000 fps the interval is 0, so every slot is 0.
            int interval = 1000/fps;
            int current = 0;
            for(int i = 0;i < fps;i++){
                intendedTimestamps.add(current);
                current += interval;
            }
            Logger2.info("DropFramePolicy","generateIntendedTimeStamp fps: "+fps+" ," + intendedTimestamps.toString());
        }
    }

    public boolean shouldDrop(long timestamp){
        synchronized (lock){
            // Example: a timestamp 2,050,000,000 ns after the base gives 2050 ms, which wraps to
            // 50. If no base was set, the base is 0.
            long relativeTime = ((timestamp - baseTimestamp)/1000000)%1000;
            if(relativeTime < lastRelativeTime){
                nextIndex = 0;
            }
            lastRelativeTime = relativeTime;
            if(!intendedTimestamps.isEmpty()){
                // Once every slot in this second is used, frames are dropped until the position
                // wraps.
                if(nextIndex >= intendedTimestamps.size()){
                    return true;
                }
                int intendedTimestamp = intendedTimestamps.get(nextIndex);
                if(relativeTime >= intendedTimestamp){
                    nextIndex ++;
                    return false;
                }else{
                    return true;
                }
            }
        }
        // An empty slot list, left when the constructor gets fps of 0 or less, keeps every frame.
        return false;
    }


    public void setBaseTimestamp(long baseTimestamp) {
        Logger2.debug("DropFramePolicy","base timestamp: "+baseTimestamp);
        this.baseSet = true;
        this.baseTimestamp = baseTimestamp;
    }

    public boolean isBaseSet(){
        return baseSet;
    }
}
