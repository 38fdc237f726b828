/*
 * Measures encoder quality as PSNR by comparing frames read back from the current GL framebuffer
 * with the same frames after the encoder output is decoded again. obtainSrcFrame reads RGBA pixels
 * on the caller's GL thread, then a worker thread flips them, converts them to I420 and queues
 * them by timestamp. decodeFrame feeds encoded frames to PsnrVideoDecoder, whose callback posts
 * each decoded frame to the same worker. There each decoded frame is matched with the queued
 * source frame of equal timestamp and its Y, U and V PSNR recorded; after 15 matches the averages
 * are folded into the figures getStatistics reports, and collection stops until the next start.
 * setEncodeSize must be called before start, since start hands that size to the decoder.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.psnr;

import android.opengl.GLES20;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.GlUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.util2.ColorConverter;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadBiz;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class PsnrManager {
    /**
     * The hashCode suffix tells instances apart in the logs.
     */
    private final String logTag = "PsnrManager#" + hashCode();

    /**
     * Source I420 frames awaiting a decoded match, in the order their tasks ran on the worker;
     * addSrcFrame caps it at 30.
     */
    private final Queue<PsnrFrame> srcFrameQueue = new ConcurrentLinkedQueue<PsnrFrame>();

    /**
     * Per-frame timings in milliseconds; readPixelCosts is filled on the caller's thread and
     * drained on the worker by computeResult, hence concurrent queues.
     */
    private final Queue<Long> readPixelCosts = new ConcurrentLinkedQueue<>();
    private final Queue<Long> rgbToI420Costs = new ConcurrentLinkedQueue<>();
    private final Queue<Long> psnrCalcCosts = new ConcurrentLinkedQueue<>();
    /**
     * Per-frame PSNR samples for each plane, added together so they stay the same length, guarded
     * by dataLock and cleared once 15 accumulate.
     */
    private final ArrayList<Double> yPsnrs = new ArrayList();
    private final ArrayList<Double> uPsnrs = new ArrayList();
    private final ArrayList<Double> vPsnrs = new ArrayList();
    /**
     * Results published by computeResult and read without a lock by getStatistics; they hold the
     * last batch's values, zero before the first.
     */
    private final AtomicInteger weightedPsnr = new AtomicInteger(0);
    private final AtomicLong avgReadPixelCost = new AtomicLong(0);
    private final AtomicLong avgRgbToI420Cost = new AtomicLong(0);
    private final AtomicLong avgCalcPsnrCost = new AtomicLong(0);
    private final AtomicLong totalCost = new AtomicLong(0);

    private HandlerThread workThread;
    private SafeHandler workThreadHandler;

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set once a batch of 15 is computed; while set, isCollecting is false and decoding and
     * matching stop.
     */
    private final AtomicBoolean statsReady = new AtomicBoolean(false);

    private final ReentrantLock dataLock = new ReentrantLock();
    /**
     * Fair lock serialising creation and teardown of the worker thread between start and stop.
     */
    private final ReentrantLock threadLock = new ReentrantLock(true);

    private final PsnrVideoDecoder videoDecoder = new PsnrVideoDecoder(logTag);
    private int encodeWidth;
    private int encodeHeight;
    private String mimeType = "video/avc";

    public PsnrManager() {
        Logger2.info(logTag, "new PsnrManager");
        videoDecoder.setPsnrDecodeCallback(decodeCallback);
    }

    /**
     * Creates the worker thread if absent, clears earlier samples and starts the decoder at the
     * current encode size. Only a successful decoder start sets running and re-arms collection by
     * clearing statsReady; on failure running stays false so decodeFrame and the add methods
     * return early.
     */
    public void start(String mimeType) {
        Logger2.info(logTag, "start mimeType:" + mimeType);
        this.mimeType = mimeType;
        threadLock.lock();
        if (workThread == null) {
            workThread = ThreadHelper.getHandlerThread(ThreadName.GiftMediaCodecADecode);
            workThreadHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, workThread.getLooper()).build();
        }
        threadLock.unlock();

        dataLock.lock();
        yPsnrs.clear();
        uPsnrs.clear();
        vPsnrs.clear();
        rgbToI420Costs.clear();
        readPixelCosts.clear();
        psnrCalcCosts.clear();
        dataLock.unlock();

        if (videoDecoder.start(encodeWidth, encodeHeight, mimeType)) {
            running.set(true);
            statsReady.set(false);
        } else {
            Logger2.error(logTag, "psnrVideoDecoder start fail ");
            running.set(false);
        }
    }

    /**
     * running is cleared first so tasks already queued and callbacks in flight bail out in
     * addSrcFrame and addDstFrame; pending tasks are removed before the looper quits, and the next
     * start builds a new thread.
     */
    public void stop() {
        Logger2.info(logTag, "stop");
        running.set(false);
        videoDecoder.stop();
        threadLock.lock();
        if (workThread != null) {
            workThreadHandler.removeTasksAndMessages(null);
            workThreadHandler.getLooper().quit();
            workThreadHandler = null;
            workThread = null;
        }
        threadLock.unlock();
    }

    /**
     * True from a successful start until 15 matched frames have been averaged.
     */
    public boolean isCollecting() {
        return !statsReady.get();
    }

    private PsnrFrameCallback decodeCallback = new PsnrFrameCallback() {
        @Override
        public void onFrameDecoded(final ByteBuffer buffer, final long pts) {
            Logger2.debug(logTag, "onDecodeData pts:" + pts);

            // Returns early only when the manager is both stopped and done collecting; the posted
            // task checks running again in addDstFrame.
            if (!running.get() && !isCollecting()) {
                Logger2.warn(logTag, "onDecodeData fail isRunning:" + running.get());
                return;
            }
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    // Position is reset to zero before the buffer is wrapped into a frame on the
                    // worker.
                    buffer.rewind();
                    PsnrFrame frame = new PsnrFrame(buffer, pts,
                            encodeWidth, encodeHeight, 0);
                    addDstFrame(frame);
                }
            });
        }
    };

    /**
     * Encoded frames reach the decoder only while running and collecting; once 15 results are in,
     * decoding stops.
     */
    public void decodeFrame(PsnrFrame frame) {
        if (!running.get()) {
            return;
        }
        if (videoDecoder != null && isCollecting()) {
            Logger2.debug(logTag, "decodeEncodedFrame pts:" + frame.timestamp + " type:" + frame.frameType);
            videoDecoder.decode(frame);
        }
    }

    /**
     * Must run on the thread owning the GL context with the frame in the bound framebuffer, since
     * readCurrentFrame reads it synchronously; only the flip and conversion move to the worker.
     * The timestamp must equal the pts the decoder later reports for that frame, or the frame is
     * never compared.
     */
    public void obtainSrcFrame(final long timestamp) {
        Logger2.debug(logTag, "obtainSrcFrame pts:" + timestamp);

        if (!running.get() && !isCollecting()) {
            return;
        }

        int h = encodeHeight;
        int w = encodeWidth;
        final ByteBuffer buffer = readCurrentFrame(new Resolution(w, h));
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();

                byte[] rgba = new byte[w * h * 4];
                buffer.get(rgba);

                // Flip the rows vertically
                byte[] reversRgba = new byte[w * h * 4];
                // glReadPixels returns rows from the bottom up, so row i goes to row h-1-i; for h
                // = 720, row 0 lands at row 719.
                for (int i = 0; i < h; ++i) {
                    System.arraycopy(rgba, i * w * 4, reversRgba, (h - i - 1) * w * 4, w * 4);
                }
                // I420 holds a full-size Y plane plus quarter-size U and V planes, so 1280x720
                // needs 921600 + 2 * 230400 = 1382400 bytes.
                byte[] i420 = new byte[w * h * 3 / 2];
                ColorConverter.convertRGBAToI420(reversRgba, i420, w, h, 0);

                long cost = SystemClock.elapsedRealtime() - start;
                // This timing covers copying, flipping and conversion, not the pixel read itself.
                rgbToI420Costs.add(cost);

                PsnrFrame frame = new PsnrFrame(i420, timestamp,
                        encodeWidth, encodeHeight, 0);
                addSrcFrame(frame);
            }
        });
    }

    private void addSrcFrame(PsnrFrame frame) {
        if (!running.get()) {
            Logger2.warn(logTag, "addSrcFrame fail not in running");
            return;
        }

        // With more than 30 queued the oldest is dropped, bounding memory when decoded frames lag
        // or never arrive.
        srcFrameQueue.add(frame);
        if (srcFrameQueue.size() > 30) {
            Logger2.warn(logTag, "addSrcFrame get max need poll");
            srcFrameQueue.poll();
        }
    }

    /**
     * Runs on the worker, walking the timestamp-ordered source queue: older sources with no
     * decoded partner are discarded, a newer head means this decoded frame has no source and the
     * head is kept, and an equal timestamp yields one PSNR sample and consumes the source.
     */
    private void addDstFrame(PsnrFrame dstFrame) {
        if (!running.get()) {
            Logger2.warn(logTag, "addDstFrame fail not in running");
            return;
        }

        // Once collection has finished, queued sources are discarded since nothing more will be
        // compared.
        if (!isCollecting()) {
            srcFrameQueue.clear();
            return;
        }

        while (!srcFrameQueue.isEmpty()) {
            PsnrFrame srcFrame = srcFrameQueue.peek();
            if (srcFrame == null) {
                srcFrameQueue.poll();
                continue;
            }

            if (srcFrame.timestamp == dstFrame.timestamp) {
                double[] psnrs = new double[3];
                srcFrame.data.rewind();
                byte[] srcBytes = new byte[srcFrame.data.limit()];
                srcFrame.data.get(srcBytes);

                dstFrame.data.rewind();
                byte[] dstBytes = new byte[dstFrame.data.limit()];
                dstFrame.data.get(dstBytes);

                long start = SystemClock.elapsedRealtime();
                // Compares whole I420 buffers at the encode size; psnrs receives Y, U and V in
                // that order, and a nonzero ret discards the sample while still consuming the
                // source.
                int ret = TronApi.calcPSNR(encodeWidth, encodeHeight, srcBytes, dstBytes, psnrs);
                if (ret == 0) {
                    long cost = SystemClock.elapsedRealtime() - start;
                    dataLock.lock();
                    psnrCalcCosts.add(cost);
                    yPsnrs.add(psnrs[0]);
                    uPsnrs.add(psnrs[1]);
                    vPsnrs.add(psnrs[2]);
                    Logger2.info(logTag, "calcAvgPsnr y:%f u:%f v:%f %d", psnrs[0], psnrs[1], psnrs[2], yPsnrs.size());
                    // The fifteenth sample triggers computeResult under the same lock, which
                    // clears the lists and ends collection.
                    if (yPsnrs.size() >= 15) {
                        computeResult();
                    }
                    dataLock.unlock();
                } else {
                    Logger2.info(logTag, "calcAvgPsnr fail");
                }
                srcFrameQueue.poll();
                break;
            } else if (srcFrame.timestamp >= dstFrame.timestamp) {
                Logger2.info(logTag, "calcAvgPsnr break srcPts:" + srcFrame.timestamp + " dstPts:" + dstFrame.timestamp);
                break;
            } else {
                Logger2.info(logTag, "calcAvgPsnr remove srcPts:" + srcFrame.timestamp + " dstPts:" + dstFrame.timestamp);
                srcFrameQueue.poll();
            }
        }
    }

    /**
     * Averages each plane's samples, clamps them to 99.9 and rounds to tenths, then weights them
     * 6:1:1. Example: Y 40.0, U 42.0, V 44.0 give 400, 420, 440; (2400 + 420 + 440) / 8 = 407 by
     * integer division, and / 10 = 40 dB stored in weightedPsnr. Also drains the three timing
     * queues into their means. Called with dataLock held.
     */
    private void computeResult() {
        if (yPsnrs == null) {
            return;
        }
        if (uPsnrs == null) {
            return;
        }
        if (vPsnrs == null) {
            return;
        }

        if (yPsnrs.size() <= 0) {
            return;
        }
        if (uPsnrs.size() <= 0) {
            return;
        }
        if (vPsnrs.size() <= 0) {
            return;
        }

        double[] ave_psnr = {0.0, 0.0, 0.0};
        int[] ave_psnr_int = new int[]{0, 0, 0};

        int count = 0;
        for (int i = 0, size = yPsnrs.size(); i < size; ++i) {
            ave_psnr[0] += yPsnrs.get(i);
            ave_psnr[1] += uPsnrs.get(i);
            ave_psnr[2] += vPsnrs.get(i);
            ++count;
        }

        if (count > 0) {
            ave_psnr[0] /= count;
            ave_psnr[1] /= count;
            ave_psnr[2] /= count;
            final double PSNR_MAX_VALUE = 99.9f;
            for (int i = 0; i < 3; ++i) {
                if (ave_psnr[i] > PSNR_MAX_VALUE) {
                    ave_psnr[i] = PSNR_MAX_VALUE;
                }
            }
        }

        // Adding 0.05 before truncating rounds to the nearest tenth: 38.26 becomes 383, meaning
        // 38.3; a clamped 99.9 becomes 999.
        ave_psnr_int[0] = (int) ((ave_psnr[0] + 0.05) * 10);
        ave_psnr_int[1] = (int) ((ave_psnr[1] + 0.05) * 10);
        ave_psnr_int[2] = (int) ((ave_psnr[2] + 0.05) * 10);

        // size is taken before draining; the mean covers every read since the last batch, not only
        // reads whose frames were matched.
        int size = readPixelCosts.size();
        long avgReadCost = 0;
        while (!readPixelCosts.isEmpty()) {
            avgReadCost += readPixelCosts.poll();
        }
        avgReadPixelCost.set(avgReadCost / size);

        size = rgbToI420Costs.size();
        long avgRgb2I420Cost = 0;
        while (!rgbToI420Costs.isEmpty()) {
            avgRgb2I420Cost += rgbToI420Costs.poll();
        }
        avgRgbToI420Cost.set(avgRgb2I420Cost / size);

        size = psnrCalcCosts.size();
        long avgCalcCost = 0;
        while (!psnrCalcCosts.isEmpty()) {
            avgCalcCost += psnrCalcCosts.poll();
        }
        avgCalcPsnrCost.set(avgCalcCost / size);

        totalCost.set(avgReadPixelCost.get() + avgRgbToI420Cost.get() + avgCalcPsnrCost.get());

        // Y, U and V weighted 6:1:1
        weightedPsnr.set((ave_psnr_int[0] * 6 + ave_psnr_int[1] + ave_psnr_int[2]) / 8 / 10);

        yPsnrs.clear();
        uPsnrs.clear();
        vPsnrs.clear();
        statsReady.set(true);
        Logger2.info(logTag, "weightedPsnrAvgResult:" + weightedPsnr.get());
        Logger2.info(logTag, "avgReadPixelCost:" + avgReadPixelCost.get() +
                " avgRgbToI420Cost:" + avgRgbToI420Cost.get() +
                " avgCalcPsnrCost:" + avgCalcPsnrCost.get());
    }

    /**
     * Allocates a direct buffer of width*height*4 RGBA bytes and reads from the framebuffer's
     * lower-left corner; returns null when resolution is null. Reads over 30 ms are logged, and
     * each cost is queued for computeResult.
     */
    private ByteBuffer readCurrentFrame(Resolution resolution) {
        long start = SystemClock.elapsedRealtime();
        ByteBuffer buffer = null;
        if (resolution != null) {
            buffer = ByteBuffer.allocateDirect(resolution.getWidth() * resolution.getHeight() * 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            GLES20.glReadPixels(0, 0, resolution.getWidth(), resolution.getHeight(),
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            GlUtils.checkGlError("glReadPixels");
            buffer.rewind();
            final long COST_MAX_THRESHOLD = 30;
            long cost = SystemClock.elapsedRealtime() - start;
            if (cost > COST_MAX_THRESHOLD) {
                Logger2.info(logTag, "getCurrentFrame cost:" + cost);
            }
            readPixelCosts.add(cost);
        }
        return buffer;
    }

    public void setEncodeSize(int width, int height) {
        Logger2.info(logTag, "setEncodeSize width:" + width + " height:" + height);
        encodeWidth = width;
        encodeHeight = height;
    }

    private boolean runOnWorkThread(Runnable runnable) {
        // Copied to a local so a concurrent stop nulling the field cannot slip in between the
        // check and the post. Callers ignore a false result, so that frame is simply dropped.
        SafeHandler handler = workThreadHandler;
        if (handler == null || !handler.getLooper().getThread().isAlive()) {
            Logger2.error(logTag, logTag + "#runOnWorkThread fail");
            return false;
        }

        handler.postTask("runOnWorkThread", runnable);
        return true;
    }

    /**
     * Snapshot of the last completed batch, or zeros before the first; costs are milliseconds, and
     * psnr_codec_type is 264 for video/avc and 265 for any other type.
     */
    public HashMap<String, Float> getStatistics() {
        HashMap<String, Float> map = new HashMap();
        map.put("psnr_max_calc_num", 15.0f);
        map.put("psnr_weight_result", (float) weightedPsnr.get());
        map.put("psnr_readPixel_cost", (float) avgReadPixelCost.get());
        map.put("psnr_rgb2I420_cost", (float) avgRgbToI420Cost.get());
        map.put("psnr_calcSse_cost", (float) avgCalcPsnrCost.get());
        map.put("psnr_total_cost", (float) totalCost.get());
        map.put("psnr_codec_type", "video/avc".equals(mimeType) ? 264.0f : 265.0f);
        map.put("open_psnr", 1.0f);
        Logger2.info(logTag, "getPsnrStatis:" + map.toString());
        return map;
    }

}
