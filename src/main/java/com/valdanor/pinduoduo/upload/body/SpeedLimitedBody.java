/*
 * Request body that paces an upload from a byte array or a file by writing about one tenth of the
 * per-second limit, then sleeping 100 ms, so throughput stays near speedLimitKb kilobytes per
 * second. An interrupt during a sleep ends the write early.
 */
package com.valdanor.pinduoduo.upload.body;

import java.io.File;
import java.io.IOException;

import com.valdanor.logger.Logger2;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

public class SpeedLimitedBody extends RequestBody {
    private static final String TAG = "GlobalFactory.SpeedLimit";

    private MediaType mediaType;
    private File file;
    private long byteLength;
    private byte[] bytes;
    //是否是文件上传
    private boolean isFile;

    private long segmentSize;


    public SpeedLimitedBody(MediaType mediaType,File file,long speedLimitKb) {
        this.mediaType=mediaType;
        this.file = file;

        //1024 * speedLimitKb : byte per second
        //100ms,10/1
        this.segmentSize = 1024 * speedLimitKb / 10;
        this.isFile = true;
        Logger2.info(TAG, "file speed limit:%d",speedLimitKb);
    }

    public SpeedLimitedBody(MediaType mediaType,byte[] bytes,long speedLimitKb) {
        this.mediaType=mediaType;
        this.bytes = bytes;
        this.byteLength = bytes.length;
        // This uses the same pacing as the file constructor: a limit of 100 KB gives 1024*100/10 =
        // 10240 bytes per 100 ms slice.
        this.segmentSize = 1024 * speedLimitKb / 10;
        this.isFile = false;
        Logger2.info(TAG, "byte[] speed limit:%d",speedLimitKb);
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        if (isFile) {
            // The file length is read at each call, so it reflects the file's size at the moment
            // OkHttp asks.
            return file.length();
        }
        return byteLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        if (!isFile) {
            // Ceiling of byteLength over segmentSize: 25000 bytes at 10240 per slice give 3 slices
            // of 10240, 10240 and 4520 bytes.
            int loopTimes = (int) ((byteLength - 1)/ segmentSize) + 1;
            int loopTime = 0;
            int offSet = 0;
            while (loopTime < loopTimes) {
                try {
                    int realSpeedLimitBytes = (int) Math.min(byteLength - offSet,segmentSize);
                    sink.buffer().write(bytes,offSet,realSpeedLimitBytes);
                    sink.emitCompleteSegments();
                    offSet += realSpeedLimitBytes;
                    Logger2.debug(TAG, "write bytes:%d, offset:%d, finish segment, sleep", realSpeedLimitBytes,offSet);
                    // The sleep follows every slice, including the last, so even a short upload
                    // waits at least 100 ms.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger2.info(TAG, e.toString());
                    break;
                }
                loopTime++;
            }
            return;
        }

        Source source = null;
        try {
            source = Okio.source(file);
            //每次写入的字节大小
            long segmentToWrite = segmentSize;
            long totalBytesReadInSegment = 0;
            long totalBytesWrite = 0;
            long bytesRead;
            // A read can return less than asked; the bytes still owed for the slice are carried
            // into the next read, and the sleep comes only once a full segmentSize has been read.
            while ((bytesRead = source.read(sink.buffer(), segmentToWrite)) != -1) {
                sink.emitCompleteSegments();
                totalBytesWrite += bytesRead;
                totalBytesReadInSegment += bytesRead;
                Logger2.debug(TAG, "realSpeedLimitBytes:%d, segmentBytes:%d, total bytes: %d", segmentSize, totalBytesReadInSegment,totalBytesWrite);

                segmentToWrite = segmentSize;
                if (totalBytesReadInSegment >= segmentSize) {
                    totalBytesReadInSegment = 0;
                    try {
                        Logger2.debug(TAG, "finish segment, sleep");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Logger2.info(TAG, e.toString());
                        break;
                    }
                } else {
                    // Example with segmentSize 10240: a read of 8192 leaves 2048 to request next,
                    // which completes the slice and triggers the sleep.
                    segmentToWrite = segmentToWrite - totalBytesReadInSegment;
                }
            }
        } finally {
            // Closes the file source whether the loop ends normally, breaks on interrupt or
            // throws.
            Util.closeQuietly(source);
        }
    }



}
