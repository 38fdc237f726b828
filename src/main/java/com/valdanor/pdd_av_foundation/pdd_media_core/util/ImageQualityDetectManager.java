/*
 * Runs image-quality detection on effect frames through a native quality utility that becomes
 * usable only after a staged, lazy start-up. detectImageQuality is the single entry point. Each
 * call holds the shared lock, records use time and source, and moves start-up on by one stage:
 * request the pnn module load on a worker thread, wait for pnnLoaded and modelPath, then
 * initialise the utility. It returns 1 until the utility is ready and then runs runQualityDetect.
 * initPaiSdk schedules idleCheckTask, which releases the utility after long disuse and resets the
 * flags so the next call initialises it again. Start-up cost and switches between detect sources
 * go to the tracker.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.Dispatcher;
import com.valdanor.pdd_av_foundation.services.PlaceholderMarker;
import com.valdanor.pdd_av_foundation.services.PnnManagerShell;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ImageQualityDetectManager {
    private final String tag = "ImageQualityDetectManager";
    private final int sdkType = 1;
    private Context context;
    private PlaceholderMarker pnnListener;
    /**
     * Set on the first detect call so loadPaiModule is requested once; it stays set when the
     * manager or context is unavailable, so no second load is asked for.
     */
    private boolean pnnLoadRequested = false;
    private boolean pnnLoaded = false;
    /**
     * True only after qualityUtil.init succeeds and cleared by the idle release; runQualityDetect
     * checks it again before touching the native utility.
     */
    private boolean paiReady = false;
    private long loadStartTime;
    private Dispatcher pnnManager;

    private ImageQualityUtil qualityUtil = new ImageQualityUtil();

    /**
     * Shared by detect calls and idleCheckTask, so the utility cannot be released while a
     * detection or an init holds it.
     */
    private ReentrantLock lock = new ReentrantLock(false);

    /**
     * Marks that initPaiSdk has been entered; getAndSet lets only the first call past the earlier
     * checks initialise, and the idle release resets it so a later call can initialise again.
     */
    private AtomicBoolean paiInitStarted = new AtomicBoolean(false);

    private String modelPath;

    private long lastUseTime;
    /**
     * Source of the previous call; 0 means no call yet, so the first call reports no interval.
     */
    private int lastDetectSource;

    private static volatile ImageQualityDetectManager instance;
    /**
     * Idle limit of 300000 ms, checked every 120000 ms. With a last use at 0 s, the checks at 120
     * s and 240 s reschedule, and the check at 360 s sees 360000 > 300000 and releases.
     */
    private static int idleTimeoutMs = 5 * 60 * 1000;
    private static int checkIntervalMs = 2 * 60 * 1000;
    /**
     * Each run either releases or reschedules itself, so every init starts one chain of checks and
     * that chain ends at the release.
     */
    private Runnable idleCheckTask = new Runnable() {
        @Override
        public void run() {
            long idleTime = SystemClock.elapsedRealtime() - lastUseTime;
            Logger2.info(tag,"execute runnable " + idleTime + "ms");
            lock.lock();
            if (idleTime > idleTimeoutMs) {
                paiReady = false;
                // Clearing both flags sends the next detect call back through initPaiSdk;
                // pnnLoaded and modelPath are left as they are, so the module is not loaded again.
                paiInitStarted.set(false);
                Logger2.info(tag, "release paiSDK  idle for " + idleTime + "ms");
                qualityUtil.release();
            } else {
                ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", idleCheckTask, checkIntervalMs);
            }
            lock.unlock();
        }
    };

    /**
     * Private, so instances come only from getInstance; the listener built here is the one handed
     * to pnnManager.start.
     */
    private ImageQualityDetectManager() {
        this.pnnListener = new PlaceholderMarker() {

        };
    }

    /**
     * Runs on the detect caller's thread while it holds the lock, so other detect calls wait for
     * the whole model load. The idle check is scheduled on success and on failure. After a failure
     * paiInitStarted stays set, so later calls stop at the paiReady check until the idle release
     * clears it.
     */
    private void initPaiSdk() {
        long startTime = SystemClock.elapsedRealtime();
        //加载模型文件路模型解析
        if (qualityUtil.init(modelPath)) {
            paiReady = true;
            long cost = SystemClock.elapsedRealtime() - startTime;
            Logger2.info(tag, "avpai# init paiSDK cost = " + cost);
            reportInitPaiCost(cost);
        } else {
            paiReady = false;
            Logger2.info(tag, "avpai# init paiSDK fail");
        }
        //开启定时任务检测是否长时间不用而释放资源
        ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", idleCheckTask, checkIntervalMs);
    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static ImageQualityDetectManager getInstance() {
        if (instance == null) {
            synchronized (ImageQualityDetectManager.class) {
                if (instance == null) {
                    instance = new ImageQualityDetectManager();
                }
            }
        }
        return instance;
    }

    // 未就绪时返回 1
    public int detectImageQuality(EffectFrame frame, int[] imageQuality, int source){
        // Returns 1 while any stage is pending, otherwise runQualityDetect's 0, 3, 4 or 5. Each
        // early return unlocks first, and the init and detect paths unlock in finally, so an
        // exception there cannot leave the lock held.
        lock.lock();
        // Must run before lastUseTime and lastDetectSource are overwritten below, because it
        // compares with the previous source and measures from the previous use time.
        onDetectSourceChanged(source);
        lastUseTime = SystemClock.elapsedRealtime();
        lastDetectSource = source;
        //从pnnManager调用pai模块
        if (!pnnLoadRequested) {
            // notify pnn 开启pai算法模块
            pnnLoadRequested = true;
            // loadPaiModule only queues work on another thread, so this call returns 1 at once.
            loadPaiModule();
            lock.unlock();
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, start load pnn");
            return 1;
        }

        // pnn模块未加载成功
        if (!pnnLoaded) {
            lock.unlock();
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, is loading pnn");
            return 1;
        }

        if (modelPath == null) {
            lock.unlock();
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, pnn loaded fail, path is null");
            return 1;
        }

        // 加载paiSDK
        if (!paiInitStarted.getAndSet(true)) {
            // The call that performs init also returns 1; detection starts with the next call.
            try {
                initPaiSdk();
            } finally {
                lock.unlock();
            }
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, start init pai sdk");
            return 1;
        }

        if (!paiReady) {
            lock.unlock();
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, pai sdk not ready");
            return 1;
        }
        int ret;
        try {
            ret = runQualityDetect(frame, imageQuality);
        } finally {
            lock.unlock();
        }
        return ret;
    }

    /**
     * Only imageQuality[0] is written, with the detection time in milliseconds, so the caller's
     * array needs at least one element; it is left untouched when detection is skipped.
     */
    private int runQualityDetect(EffectFrame frame, int[] imageQuality){
        int type = 0;
        // 检测结果 0/1/2 对应返回 3/4/5，未检测返回 0
        int qualityCheckType = 0;
        //图像获取
        ByteBuffer yFrameDataBuffer = frame.getBuffer().duplicate();
        if (paiReady && yFrameDataBuffer != null){
            // duplicate shares the bytes but keeps its own position, so this rewind leaves the
            // frame's buffer position as it was.
            yFrameDataBuffer.rewind();
            // array() returns the whole backing array, ignoring position and arrayOffset, and
            // works only for a heap buffer that is not read-only.
            byte[] srcData = yFrameDataBuffer.array();
            // The timing covers only the native detectQuality call, which receives height before
            // width and the fixed sdkType 1.
            long startTime = SystemClock.elapsedRealtime();
            //画质检测
            type = qualityUtil.detectQuality(frame.getOutHeight(), frame.getOutWidth(), sdkType, srcData, frame.getRotation(), 0);
            long cost = SystemClock.elapsedRealtime() - startTime;
            imageQuality[0] = (int) cost;
            Logger2.info(tag, "avpai# picQualityDetect type = " + type + ", cost = " + cost);
            switch (type) {
                case 0:
                    qualityCheckType = 3;
                    break;
                case 1:
                    qualityCheckType = 4;
                    break;
                case 2:
                    qualityCheckType = 5;
                    break;
                default:
                    break;
            }
        }
        return qualityCheckType;
    }

    /**
     * Runs on a PlayerSdk pool thread, so pnnManager, context and loadStartTime are written
     * outside the lock; when the manager or context is missing, only a log line results.
     */
    private void loadPaiModule(){
        Logger2.info(tag, "avpai# loadPaiModule start");
        ThreadPoolManager.getInstance().execute(ThreadName.PlayerSdk, "ImageQualityDetectManager#picQualityDetect", new Runnable() {
            @Override
            public void run() {
                pnnManager = PnnManagerShell.createPnnManager();
                context = AVCommonShell.getInstance().getContext();
                if (pnnManager != null && context != null){
                    Logger2.info(tag, "avpai# start load pai module");
                    loadStartTime = SystemClock.elapsedRealtime();
                    pnnManager.start(context, pnnListener, 2);
                }
                else{
                    Logger2.info(tag, "avpai# pnnManager unavailable");
                }
            }
        });
    }
    
    /**
     * Example: calls with source 2 and then source 3 ten seconds apart report about 10000 ms;
     * repeated calls with the same source report nothing.
     */
    private void onDetectSourceChanged(int source){
        if (lastDetectSource != 0 && source != lastDetectSource) {
            long interval = SystemClock.elapsedRealtime() - lastUseTime;
            reportDetectInterval(interval); //埋点接口日志子类型
        }
    }

    /**
     * Both reports use event id 90469 with event_type picDetect and differ only in the float
     * field; any Throwable from building or sending is logged and swallowed, so reporting cannot
     * break init.
     */
    private void reportInitPaiCost(long cost){
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("event_type", "picDetect");
        Map<String, Float> floatMap = new HashMap<>();
        floatMap.put("init_pai_cost", Float.valueOf(cost));
        try {
            Logger2.info(tag, "report_init_pai_sdk_cost " + 90469 + ", stringMap: " +
                    stringMap.toString() + " ,floatMap: " + floatMap.toString());
            CustomReportParams reportParams = new CustomReportParams.CustomReportParamsBuilder().setId(90469L)
                    .setExtras(stringMap).setFloatFields(floatMap).build();
            TrackerManager.createSink().recordCustom(reportParams);
        } catch (Throwable e) {
            Logger2.info(tag, e);
        }
    }

    /**
     * Called only on a source change; the value is the time since the previous detect call.
     */
    private void reportDetectInterval(long interval){
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("event_type", "picDetect");
        Map<String, Float> floatMap = new HashMap<>();
        floatMap.put("pic_detect_interval", Float.valueOf(interval));
        try {
            Logger2.info(tag, "report_pic_detect_interval " + 90469 + ", stringMap: " +
                    stringMap.toString() + " ,floatMap: " + floatMap.toString());
            CustomReportParams reportParams = new CustomReportParams.CustomReportParamsBuilder().setId(90469L)
                    .setExtras(stringMap).setFloatFields(floatMap).build();
            TrackerManager.createSink().recordCustom(reportParams);
        } catch (Throwable e) {
            Logger2.info(tag, e);
        }
    }

}
