/*
 * Holds a process-wide free-flow status behind a lazily created singleton; the status starts at
 * UNKNOW and only has a getter, and the enum pairs each status with an int code: -1 for UNKNOW, 0
 * for NO_FREEFLOW, 1 for FREEFLOW.
 */
package com.valdanor.pinduoduo.arch.quickcall.a;

import java.util.concurrent.CopyOnWriteArrayList;

public class FreeFlowManager {
    private static FreeFlowManager instance;

    /**
     * Checks instance once outside and once inside the class lock, so concurrent first callers
     * create only one manager.
     */
    public static FreeFlowManager getInstance(){
        if (instance == null){
            synchronized (FreeFlowManager.class){
                if (instance == null){
                    instance = new FreeFlowManager();
                }
            }
        }
        return instance;
    }

    private FreeFlowStatus status = FreeFlowStatus.UNKNOW;
    private String reason = "";
    public FreeFlowStatus getStatus(){
        return status;
    }

    private FreeFlowListener listener = new FreeFlowListener() {};

    private CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    public interface FreeFlowListener {

    }

    public enum FreeFlowStatus{
        UNKNOW(-1), NO_FREEFLOW(0), FREEFLOW(1);
        private int value;
        FreeFlowStatus(int value) {
            this.value = value;
        }
    }




}
