/*
 * Process-wide entry point that forwards download calls to a DownloadCallerManager. A caller
 * registers the manager class with setCallerManagerClass, and the first call after that creates an
 * instance through its no-argument constructor. Every public method fetches that instance; when
 * none can be made, it logs and returns null or false, or does nothing. Once an instance exists,
 * registering another class has no effect.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import com.valdanor.logger.Logger2;

public class IrisDownloadService {
    private static final String TAG = "IrisDownloadService";
    /**
     * Read only when no manager exists yet, so it must be set before the first call that needs a
     * manager.
     */
    private Class<? extends DownloadCallerManager<DownloadRequest, DownloadResponse>> callerManagerClass;

    private DownloadCallerManager<DownloadRequest, DownloadResponse> callerManager;

    /**
     * Checks for an existing manager, then creates one under the instance lock with a second
     * check, so concurrent first calls create only one. Returns null when no class is registered
     * or creation failed.
     */
    private DownloadCallerManager<DownloadRequest, DownloadResponse> getCallerManager() {
        if (null == callerManager) {
            if (null != callerManagerClass) {
                synchronized (this) {
                    if (null == callerManager) {
                        if (null != callerManagerClass) {
                            try {
                                // Class.newInstance needs an accessible no-argument constructor,
                                // and any exception it throws is caught and logged.
                                callerManager = callerManagerClass.newInstance();
                            } catch (Exception exception) {
                                // After a failure callerManager stays null, so the next call tries
                                // reflection again.
                                Logger2.info(TAG, "reflect manager error：" + exception.getMessage());
                            }
                        }
                    }
                }
            } else {
                Logger2.warn(TAG, "callerManagerClass is null!");
            }
        }
        return callerManager;
    }

    private IrisDownloadService() {
    }

    /**
     * Being volatile, together with the checked lock in getInstance, lets every thread see the one
     * instance once it is created.
     */
    private static volatile IrisDownloadService instance = null;

    public static IrisDownloadService getInstance() {
        if (null == instance) {
            synchronized (IrisDownloadService.class) {
                if (null == instance) {
                    instance = new IrisDownloadService();
                }
            }
        }
        return instance;
    }

    /**
     * Takes effect only while no manager has been created; a later call replaces the class, but
     * the cached manager stays.
     */
    public void setCallerManagerClass(Class<? extends DownloadCallerManager<DownloadRequest, DownloadResponse>> callerManagerClass) {
        this.callerManagerClass = callerManagerClass;
    }

    /**
     * Like the other forwarding methods, returns null when no manager is available, so callers
     * must check the result.
     */
    public AbstractDownloadCaller newBatchCaller(DownloadBatch request) {
        DownloadCallerManager<DownloadRequest, DownloadResponse> manager = getCallerManager();
        if (null == manager) {
            Logger2.info(TAG, "newCaller failed. CallerManager is null.");
            return null;
        }
        return manager.newBatchCaller(request);
    }

    public DownloadCaller<DownloadResponse> newCaller(DownloadRequest request) {
        DownloadCallerManager<DownloadRequest, DownloadResponse> manager = getCallerManager();
        if (null == manager) {
            Logger2.info(TAG, "newCaller failed. CallerManager is null.");
            return null;
        }
        return manager.newCaller(request);
    }

    public boolean resume(String tid, DownloadCallback<DownloadResponse> callback) {
        DownloadCallerManager<DownloadRequest, DownloadResponse> manager = getCallerManager();
        if (null == manager) {
            Logger2.info(TAG, "callerManager is null. resume failed.");
            return false;
        }
        return manager.resume(tid, callback);
    }

    public void remove(String id) {
        DownloadCallerManager<DownloadRequest, DownloadResponse> manager = getCallerManager();
        if (null != manager) {
            manager.remove(id);
        } else {
            Logger2.info(TAG, "CallerManager is null, remove failed. id:" + id);
        }
    }

    public DownloadInfo getInfo(String id) {
        DownloadCallerManager<DownloadRequest, DownloadResponse> manager = getCallerManager();
        if (null == manager) {
            Logger2.info(TAG, "CallerManager is null, get info failed. id:" + id);
            return null;
        }
        return manager.getInfo(id);
    }

    public boolean updatePriority(String id, int priority) {
        DownloadCallerManager<DownloadRequest, DownloadResponse> manager = getCallerManager();
        if (null == manager) {
            Logger2.info(TAG, "CallerManager is null, updateIrisPriority failed. id:" + id + " priority:" + priority);
            return false;
        }
        return manager.updatePriority(id, priority);
    }
}
