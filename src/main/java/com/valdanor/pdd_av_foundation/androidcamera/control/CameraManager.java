/*
 * Keeps a process-wide registry of camera objects, held through weak references, plus a status
 * record per camera. Each record is keyed by the reference's hash code, which callers get from
 * addCameraRef and pass back to the setters that store business id, state, open stage, and close
 * or dispose calls and results. Adding a camera or calling startCheck schedules checkRunnable on
 * the AVSDK pool. Each run, under the shared lock, prunes dead cameras, classifies opened cameras
 * by recent capture activity, reports abnormal multi-camera states, and reports records left in a
 * suspicious close state when they are dropped or, with multiCameraEnabled, while still present.
 * closeUnusedCameras asks every other unclosed camera to release and waits a bounded time for
 * their callbacks.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import android.os.SystemClock;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class CameraManager {
    /**
     * Published through double-checked locking in getInstance; volatile makes the fully
     * constructed object visible to threads that skip the synchronized block.
     */
    private static volatile CameraManager instance = null;

    /**
     * Non-fair lock guarding cameraRefs, records and the scheduling fields; checkRunnable holds it
     * for a whole check, so setters and addCameraRef block while a check runs.
     */
    private ReentrantLock lock = new ReentrantLock(false);

    /**
     * Weak references let registered cameras be garbage collected; a cleared reference is pruned
     * on the next check or closeUnusedCameras, and its record in the map below is reported and
     * dropped at the same time.
     */
    private List<WeakReference<AbstractCamera>> cameraRefs = new ArrayList<>();

    // key: weak ref's hash code
    private Map<Integer, CameraRecord> records = new HashMap<>();

    /**
     * True while checkRunnable is queued or running, so addCameraRef and startCheck never start a
     * second chain.
     */
    private boolean checkScheduled = false;
    /**
     * Defaults are replaced from CameraInnerConfig in the constructor; these two thresholds drive
     * the classification in collectCameraState.
     */
    private int noCaptureIntervalThresh = 200; // in ms
    private int noCaptureOpenedDurThresh = 2000; // in ms

    /**
     * Gates checkBackgroundRecords and the check-count stop rule in checkRunnable.
     */
    private boolean multiCameraEnabled;
    /**
     * Upper bound in ms that closeUnusedCameras waits for release callbacks.
     */
    private int waitCloseCameraTimeout = 500;
    /**
     * Delay before only the first run of a chain; later runs are rescheduled at a fixed 3000 ms.
     */
    private int multiCameraCheckInterval = 3000;

    /**
     * Counts consecutive abnormal reports; reset on a normal check and whenever a chain starts or
     * stops.
     */
    private int abnormalStreamIndex = 0;
    /**
     * Set by closeUnusedCameras and never cleared here, then sent as use_safe_open with each
     * abnormal report.
     */
    private boolean useSafeOpen = false;

    /**
     * Incremented per check only while multiCameraEnabled and never reset; drives the
     * every-third-check background report, and once above 11 each chain ends after its run.
     */
    private int checkCount = 0;
    /**
     * Whether the previous check's background list was non-empty.
     */
    private boolean previousListNonEmpty;

    /**
     * Reads the check interval, both no-capture thresholds and the close wait timeout from the
     * dynamic config, then registers cameraEventListener; field initializers run before this body,
     * so the listener is already non-null here.
     */
    private CameraManager() {
        CameraInnerConfig cameraInnerConfig = CameraDynamicConfigManager.getInstance().getCameraInnerConfig();
        multiCameraCheckInterval = cameraInnerConfig.getMultiCameraCheckInterval();
        noCaptureIntervalThresh = cameraInnerConfig.getNoCaptureIntervalThresh();
        noCaptureOpenedDurThresh = cameraInnerConfig.getNoCaptureOpenedDurThresh();
        waitCloseCameraTimeout = cameraInnerConfig.getWaitCloseCameraTimeout();

        PerfMonitorShell.getInstance().addCallback(cameraEventListener);
    }

    /**
     * Lazily creates the singleton; the second null check inside the class lock stops two racing
     * threads from each building one and registering two listeners.
     */
    public static CameraManager getInstance() {
        if (instance == null) {
            synchronized (CameraManager.class) {
                if (instance == null) {
                    instance = new CameraManager();
                }
            }
        }
        return instance;
    }

    /**
     * Restarts the periodic check only if none is queued and at least one camera is registered.
     */
    public void startCheck() {
        lock.lock();
        if (!checkScheduled && !cameraRefs.isEmpty()) {
            checkScheduled = true;
            abnormalStreamIndex = 0;
            ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", checkRunnable, multiCameraCheckInterval);
        }
        lock.unlock();
    }

    public static boolean isMultiCameraSupported() {
        return false;
    }

    /**
     * Stores a business id on an existing record; a null id returns before taking the lock, and an
     * unknown key is ignored.
     */
    public void setBusinessId(int hash, String bizId) {
        if (bizId == null) {
            return;
        }
        Logger2.info("XcameraManager", "setBusinessId:" + hash + "|" + bizId);
        lock.lock();
        if (records.containsKey(hash)) {
            CameraRecord record = records.get(hash);
            record.bizId = bizId;
        }
        lock.unlock();
    }

    /**
     * Like the other setters, this only updates a record created by addCameraRef and silently
     * drops unknown keys, including keys whose record was already reported and removed.
     */
    public void setCameraState(int hash, int state) {
        lock.lock();
        if (records.containsKey(hash)) {
            CameraRecord record = records.get(hash);
            record.cameraState = state;
        }
        lock.unlock();
    }

    public void setOpenStage(int hash, int openStage) {
        lock.lock();
        if (records.containsKey(hash)) {
            CameraRecord record = records.get(hash);
            record.openStage = openStage;
        }
        lock.unlock();
    }

    public void setCloseCalled(int hash, boolean called) {
        lock.lock();
        if (records.containsKey(hash)) {
            CameraRecord record = records.get(hash);
            record.closeCalled = called;
        }
        lock.unlock();
    }

    public void setDisposeCalled(int hash, boolean called) {
        lock.lock();
        if (records.containsKey(hash)) {
            CameraRecord record = records.get(hash);
            record.disposeCalled = called;
        }
        lock.unlock();
    }

    /**
     * Stores 1 for success and 0 for failure; the record starts at -1, which the reports send
     * unchanged when no result was given.
     */
    public void setDisposeResult(int hash, boolean succeed) {
        lock.lock();
        if (records.containsKey(hash)) {
            CameraRecord record = records.get(hash);
            record.disposeResult = succeed ? 1 : 0;
        }
        lock.unlock();
    }

    public void setCloseResult(int hash, boolean succeed) {
        lock.lock();
        if (records.containsKey(hash)) {
            CameraRecord record = records.get(hash);
            record.closeResult = succeed ? 1 : 0;
        }
        lock.unlock();
    }

    /**
     * Registers a camera and returns the key the caller must pass to the setters. The key is the
     * hash code of the new WeakReference object, not of the camera, so registering the same camera
     * twice gives it a separate reference and record. Also starts the check chain if none is
     * running.
     */
    public int addCameraRef(AbstractCamera camera, boolean useAtomicOperation) {
        lock.lock();
        WeakReference<AbstractCamera> ref = new WeakReference<>(camera);
        int key = ref.hashCode();
        Logger2.info("XcameraManager", "innerAddXcameraRef:" + camera + ", weakXcameraHash:" + key);

        CameraRecord record = new CameraRecord();
        record.useAtomicOperation = useAtomicOperation;
        records.put(key, record);
        cameraRefs.add(ref);
        if (!checkScheduled) {
            checkScheduled = true;
            abnormalStreamIndex = 0;
            ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", checkRunnable, multiCameraCheckInterval);
        }
        lock.unlock();
        return key;
    }

    /**
     * Asks every registered camera other than openingCamera that is not yet closed to release,
     * then blocks the caller up to waitCloseCameraTimeout ms; returns how many were asked, whether
     * or not they finished, and 0 for a null argument.
     */
    public int closeUnusedCameras(final AbstractCamera openingCamera) {
        if (openingCamera == null) {
            return 0;
        }
        useSafeOpen = true;
        final long startTime = SystemClock.elapsedRealtime();

        lock.lock();
        List<WeakReference<AbstractCamera>> forClose = new ArrayList<>();
        // Cleared references are pruned here too, with their records reported, so this call also
        // does part of a check's cleanup.
        for (Iterator<WeakReference<AbstractCamera>> iterator = cameraRefs.iterator(); iterator.hasNext(); ) {
            WeakReference<AbstractCamera> ref = iterator.next();
            AbstractCamera camera = ref.get();
            if (camera == null) {
                iterator.remove();
                reportAndRemoveRecord(ref.hashCode());
                continue;
            }
            if (camera == openingCamera) continue;
            if (!camera.getCameraState().isCameraClosed()) {
                forClose.add(ref);
            }
        }
        // The lock is released before the release requests and the wait, so setters and the
        // periodic check are not held up while cameras release.
        lock.unlock();

        final int closeCount = forClose.size();
        // One latch count per candidate; a camera collected since the snapshot counts down at once
        // so the wait does not hang on it.
        if (forClose.size() > 0) {
            final CountDownLatch latch = new CountDownLatch(forClose.size());
            Logger2.error("XcameraManager", "closeUnusedCamera count:" + forClose.size());

            for (WeakReference<AbstractCamera> ref : forClose) {
                AbstractCamera camera = ref.get();
                if (camera == null) {
                    latch.countDown();
                    continue;
                }
                // Each release callback counts the latch down once; a camera that never calls back
                // just makes the await run to its timeout.
                camera.onCameraEvent(new ReleaseCallback() {
                    @Override
                    public void onRelease() {
                        Logger2.error("XcameraManager", "closeCamera cost:" + (SystemClock.elapsedRealtime() - startTime));
                        latch.countDown();
                    }
                });
            }
            try {
                // On timeout or interrupt the method still returns closeCount; the interrupt is
                // logged, not re-raised.
                boolean success = latch.await(waitCloseCameraTimeout, TimeUnit.MILLISECONDS);
                if (!success) {
                    Logger2.error("XcameraManager", "closeUnusedCamera wait timeout");
                }
            } catch (InterruptedException e) {
                Logger2.info("XcameraManager", "closeUnusedCamera InterruptedException" + Log.getStackTraceString(e));
            }
        }

        Logger2.info("XcameraManager", "closeUnusedCamera cost = " + (SystemClock.elapsedRealtime() - startTime));
        return closeCount;
    }

    /**
     * Runs under the lock held by checkRunnable. Drops cleared references and CameraController
     * instances whose isOpened is false, reporting their records; classifies each camera whose
     * state says opened; tracks idle streaks; and collects the keys for the background report.
     */
    private void checkCameras() {
        List<CameraEntry> openedCameraList = new ArrayList<>();
        List<Integer> backgroundList = new ArrayList<>();
        CameraCount counts = new CameraCount();

        for (Iterator<WeakReference<AbstractCamera>> iterator = cameraRefs.iterator(); iterator.hasNext(); ) {
            WeakReference<AbstractCamera> ref = iterator.next();
            int key = ref.hashCode();
            AbstractCamera camera = ref.get();
            if (camera == null || (camera instanceof CameraController && !((CameraController) camera).isOpened())) {
                iterator.remove();
                reportAndRemoveRecord(key);
                continue;
            }
            if (camera.getCameraState().isCameraOpened()) {
                collectCameraState(camera, counts, openedCameraList);
            }

            // Without a record these stay false, so a camera whose record is gone is still added
            // to backgroundList, though reportInBackground then finds nothing to send.
            boolean closeCalled = false;
            boolean disposeCalled = false;
            if (records.containsKey(key)) {
                CameraRecord record = records.get(key);
                closeCalled = record.closeCalled;
                disposeCalled = record.disposeCalled;

                // noCaptureCount counts consecutive checks with an idle state; any non-idle check
                // resets it to 0.
                if (camera.getCameraState().isIdle()) {
                    record.noCaptureCount += 1;
                } else {
                    record.noCaptureCount = 0;
                }
                // At exactly 40 consecutive idle checks, about 120 s at the 3000 ms rescheduling,
                // the record is reported and removed while the reference stays, so the streak
                // cannot trigger again. The condition holds unless close or dispose was called and
                // the camera is closed.
                if (record.noCaptureCount == 40 && (!closeCalled && !disposeCalled || !camera.getCameraState().isCameraClosed())) {
                    reportAndRemoveRecord(key);
                }
            }
            // A camera goes to the background list unless it is closed and close or dispose was
            // called.
            if (!camera.getCameraState().isCameraClosed() || (!closeCalled && !disposeCalled)) {
                backgroundList.add(key);
            }
        }

        reportCameraStates(counts, openedCameraList);
        checkBackgroundRecords(backgroundList);
    }

    /**
     * Reports a record's close outcome, then removes it; unknown keys do nothing. State 0 with
     * both calls made gives 3 only if dispose did not succeed, else 0 and nothing is sent; state 0
     * missing either call gives 4; a non-zero state with neither call gives 2; state 1 or 3 at
     * open stage 0 or 1 gives 5; any other non-zero state gives 1.
     */
    private void reportAndRemoveRecord(int key) {
        if (records.containsKey(key)) {
            CameraRecord record = records.get(key);
            // classify how the camera was left before its record is dropped
            int abnormalLevel = 0;
            if (record.cameraState == 0) {
                if (record.closeCalled && record.disposeCalled) {
                    if (record.disposeResult != 1) abnormalLevel = 3;
                } else {
                    abnormalLevel = 4;
                }
            } else {
                if (!(record.closeCalled || record.disposeCalled)) {
                    abnormalLevel = 2;
                } else if ((record.cameraState == 1 || record.cameraState == 3) && (record.openStage == 0 || record.openStage == 1)) {
                    abnormalLevel = 5;
                } else {
                    abnormalLevel = 1;
                }
            }
            if (abnormalLevel != 0) {
                Map<String, String> strMap = new HashMap<>();
                strMap.put("business_id", record.bizId != null ? record.bizId : "defaultBiz");
                strMap.put("report_time", "after_dispose");
                Map<String, Float> floatMap = new HashMap<>();
                floatMap.put("camera_state", (float) record.cameraState);
                floatMap.put("open_stage", (float) record.openStage);
                floatMap.put("close_called", record.closeCalled ? 1f : 0f);
                floatMap.put("dispose_called", record.disposeCalled ? 1f : 0f);
                floatMap.put("dispose_result", (float) record.disposeResult);
                floatMap.put("close_result", (float) record.closeResult);
                floatMap.put("close_abnormal_level", (float) abnormalLevel);
                floatMap.put("use_atomic_operation", record.useAtomicOperation ? 1f : 0f);
                if (abnormalLevel == 1) floatMap.put("camera_error_code", -10003f);
                else if (abnormalLevel == 2) floatMap.put("camera_error_code", -10002f);
                CameraReporter.reportCloseMonitorEvents(strMap, floatMap);
            }
            // Removal runs whether or not anything was reported.
            records.remove(key);
        }
    }

    /**
     * Same classification as reportAndRemoveRecord except for state 0: close called without
     * dispose gives level 0 here, and a dispose call alone is enough to test its result. The
     * record stays in the map.
     */
    private void reportInBackground(final int reference, int timer) {
        if (records.containsKey(reference)) {
            CameraRecord record = records.get(reference);
            int abnormalLevel = 0;
            if (record.cameraState == 0) {
                if (!record.closeCalled && !record.disposeCalled) {
                    abnormalLevel = 4;
                } else if (record.disposeCalled ) {
                    if(record.disposeResult != 1) {
                        abnormalLevel = 3;
                    }
                }
            } else {
                if (!(record.closeCalled || record.disposeCalled)) {
                    abnormalLevel = 2;
                } else if ((record.cameraState == 1 || record.cameraState == 3) && (record.openStage == 0 || record.openStage == 1)) {
                    abnormalLevel = 5;
                } else {
                    abnormalLevel = 1;
                }
            }
            if (abnormalLevel != 0) {
                Map<String, String> strMap = new HashMap<>();
                strMap.put("business_id", record.bizId != null ? record.bizId : "defaultBiz");
                strMap.put("report_time", "in_background");
                Map<String, Float> floatMap = new HashMap<>();
                floatMap.put("camera_state", (float) record.cameraState);
                floatMap.put("open_stage", (float) record.openStage);
                floatMap.put("close_called", record.closeCalled ? 1f : 0f);
                floatMap.put("dispose_called", record.disposeCalled ? 1f : 0f);
                floatMap.put("dispose_result", (float) record.disposeResult);
                floatMap.put("close_result", (float) record.closeResult);
                floatMap.put("close_abnormal_level", (float) abnormalLevel);
                floatMap.put("use_atomic_operation", record.useAtomicOperation ? 1f : 0f);
                // timer is the check count, a multiple of 3 when called, so check 6 sends 2.0.
                floatMap.put("check_index_in_bg", (float)timer / 3);

                // Integer division passes only checks 12 to 14, and calls come only on multiples
                // of 3, so this is check 12, after which checkRunnable ends the chain; levels 1
                // and 2 then get error codes.
                if (timer / 3 == 4) {
                    if (abnormalLevel == 1) floatMap.put("camera_error_code", -10001f);
                    else if (abnormalLevel == 2) floatMap.put("camera_error_code", -10000f);
                }

                CameraReporter.reportCloseMonitorEvents(strMap, floatMap);
            }
        }
    }

    /**
     * Does nothing unless multiCameraEnabled, but counts every check, empty or not. Example:
     * non-empty lists at checks 2 and 3 report at check 3, while an empty list at check 2 means
     * check 3 only sets the flag.
     */
    private void checkBackgroundRecords(List<Integer> refList) {
        // reports on every third check, once the list was non-empty on the previous check too
        if (multiCameraEnabled) {
            checkCount += 1;
            if (refList.isEmpty()) {
                previousListNonEmpty = false;
                return;
            }
            if (checkCount % 3 == 0 && previousListNonEmpty && !refList.isEmpty()) {
                for (int i = 0; i < refList.size(); i++) {
                    reportInBackground(refList.get(i), checkCount);
                }
            }
            previousListNonEmpty = true;
        }
    }

    /**
     * Counts the camera as opened and files an entry. With thresholds 200 and 2000 ms: last
     * capture 150 ms ago gives CAPTURING; 500 ms ago after 1200 ms open gives OPENED_LONG, not
     * counted abnormal; the same after 5000 ms open gives NOT_CAPTURING, counted abnormal.
     */
    private void collectCameraState(AbstractCamera camera, CameraCount counts, List<CameraEntry> openedCameraList) {
        long curTimeStamp = SystemClock.elapsedRealtime();
        counts.opened += 1;
        CameraEntry entry = new CameraEntry();
        // Milliseconds since open, narrowed to int; open and capture times are compared with
        // elapsedRealtime, so they must come from that clock.
        entry.openDuration = (int) (curTimeStamp - camera.getCameraState().getOpenTime());
        entry.bizIdText = camera.getCameraState().getBusinessId();
        entry.cameraHash = camera.hashCode();
        if (curTimeStamp - camera.getCameraState().getLastCaptureTime() < noCaptureIntervalThresh) {
            counts.capturing += 1;
            entry.stateType = CaptureState.CAPTURING;
        } else if (entry.openDuration < noCaptureOpenedDurThresh) {
            entry.stateType = CaptureState.OPENED_LONG;
        } else {
            counts.abnormal += 1;
            entry.stateType = (CaptureState.NOT_CAPTURING);
        }
        openedCameraList.add(entry);
    }

    /**
     * Picks one status for the whole check and reports only when it is not NORMAL; no opened
     * camera, or one camera that is not abnormal, is NORMAL.
     */
    private void reportCameraStates(CameraCount counts, List<CameraEntry> openedCameraList) {
        Map<String, String> strMap = new HashMap<>();
        Map<String, Float> floatMap = new HashMap<>();
        int status = AbnormalType.NORMAL;
        if (counts.opened == 1) {
            if (counts.abnormal == 1) {
                status = AbnormalType.SINGLE_ABNORMAL;
            }
        } else if (counts.opened > 1) {
            // Ascending openDuration puts the most recently opened camera first.
            Collections.sort(openedCameraList);
            if (counts.abnormal == counts.opened) {
                status = AbnormalType.ALL_ABNORMAL;
            } else if (counts.capturing == 1) {
                if (openedCameraList.get(0).stateType != CaptureState.CAPTURING) {
                    status = AbnormalType.FIRST_PREVIEW_ABNORMAL;
                } else {
                    status = AbnormalType.FIRST_CAPTURING;
                }
            } else if (counts.capturing > 1) {
                status = AbnormalType.MULTI_ABNORMAL;
            } else {
                status = AbnormalType.OTHER_ABNORMAL;
            }
        }
        if (status == AbnormalType.NORMAL) {
            abnormalStreamIndex = 0;
        } else {
            // Lists are pipe-joined in sorted order; the hash list only goes to the log.
            StringBuilder bizIdText = new StringBuilder();
            StringBuilder stateText = new StringBuilder();
            StringBuilder hashText = new StringBuilder();
            for (CameraEntry entry : openedCameraList) {
                bizIdText.append(entry.bizIdText).append("|");
                stateText.append(entry.stateType).append("|");
                hashText.append(entry.cameraHash).append("|");
            }
            strMap.put("abnormal_biz_list", bizIdText.toString());
            strMap.put("abnormal_capturing_list", stateText.toString());
            floatMap.put("opened_count", (float) counts.opened);
            floatMap.put("capturing_count", (float) counts.capturing);
            floatMap.put("abnormal_type", (float) status);
            // Post-increment: the first report of a run sends 0, the next 1, until a normal check
            // resets it.
            floatMap.put("abnormal_stream_index", (float) abnormalStreamIndex++);

            floatMap.put("use_safe_open", useSafeOpen ? 1f : 0f);

            Logger2.info("XcameraManager", "checkMutilCamera:" + "{" + bizIdText.toString() + "}" + "{" + hashText.toString() + "}" + "{" + stateText.toString() + "}");
            CameraReporter.reportAbnormalCaptureEvent(strMap, floatMap);
        }
    }

    /**
     * Entry for one opened camera in one check; compareTo casts its argument, so comparing with
     * another type throws ClassCastException.
     */
    public class CameraEntry implements Comparable {  // 比较器
        public int stateType;  // 1: preview normal; 0: not preview; -1: opened but not preview
        public int openDuration;
        public String bizIdText;
        public long cameraHash;

        @Override
        public int compareTo(Object o) {
            return compareByOpenDuration((CameraEntry) o);
        }

        // 按时间排序比较：相当于：比较器
        public int compareByOpenDuration(CameraEntry entry) {
            return Integer.valueOf(openDuration).compareTo(entry.openDuration);
        }
    }

    /**
     * Codes sent as abnormal_type; plain static ints compared with ==.
     */
    public static class AbnormalType {
        public static int NORMAL = 0;
        public static int SINGLE_ABNORMAL = 1;
        public static int ALL_ABNORMAL = 2;
        public static int MULTI_ABNORMAL = 3;
        public static int FIRST_PREVIEW_ABNORMAL = 4;
        public static int FIRST_CAPTURING = 5;
        public static int OTHER_ABNORMAL = 6;
    }

    /**
     * Values stored in CameraEntry.stateType and appended to abnormal_capturing_list.
     */
    public static class CaptureState {
        public static int NOT_CAPTURING = 0;
        public static int CAPTURING = 1;
        public static int OPENED_LONG = -1;
    }

    /**
     * Per-check tallies; abnormal counts only NOT_CAPTURING entries.
     */
    public class CameraCount {
        public int opened;
        public int capturing;
        public int abnormal;
    }

    /**
     * Status pushed in through the setters under the key from addCameraRef and read by both report
     * methods.
     */
    public class CameraRecord {
        public String bizId = "defaultBiz";
        public int cameraState = 0;
        public int openStage = 0;
        public boolean closeCalled;
        public boolean disposeCalled;
        public int disposeResult = -1; // -1, 0, 1
        public int closeResult = -1; // -1, 0, 1
        public boolean useAtomicOperation;
        /**
         * Consecutive idle checks; see checkCameras.
         */
        public int noCaptureCount;
    }

    /**
     * Registered with PerfMonitorShell by the constructor; its body is empty, so it adds no
     * behaviour of its own.
     */
    private PerfMonitorService.PerfCallback cameraEventListener = new PerfMonitorService.PerfCallback() {
    };

    /**
     * One scheduled run: checks under the lock, then either ends the chain (no cameras left, or
     * multiCameraEnabled with more than 11 checks), clearing checkScheduled and the stream index,
     * or queues itself again after 3000 ms. Doing this inside the lock keeps startCheck and
     * addCameraRef from starting a parallel chain.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            lock.lock();
            checkCameras();
            if (cameraRefs.size() == 0 || (multiCameraEnabled && checkCount > 11)) {
                checkScheduled = false;
                abnormalStreamIndex = 0;
            } else {
                ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", checkRunnable, 3000L);
            }
            lock.unlock();
        }
    };
}
