/*
 * Turns a serialized native crash tombstone read from a stream into a short readable report: the
 * signal, the abort message, each cause, and the backtrace of the thread whose id equals the
 * tombstone's tid. When the parsed record has no signal, whatever the stream still yields is
 * returned Base64-encoded instead. Any failure during parsing or reading is logged and yields
 * null.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.os.Build;

import com.valdanor.pinduoduo.apm.tombstone.BacktraceFrame;
import com.valdanor.pinduoduo.apm.tombstone.CauseInfo;
import com.valdanor.pinduoduo.apm.tombstone.SignalInfo;
import com.valdanor.pinduoduo.apm.tombstone.ThreadInfo;
import com.valdanor.pinduoduo.apm.tombstone.Tombstone;
import com.valdanor.pinduoduo.apm.common.PapmLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

public class TombstoneParser {

    public static String parseTombstone(InputStream is) {

        try {
            Tombstone tombstone = Tombstone.parseFrom(is);
            SignalInfo signalInfo = tombstone.getSignalInfo();
            // A missing SignalInfo or signal number 0 means there is no signal to describe, so the
            // text report is not built.
            if (null == signalInfo || signalInfo.getNumber() == 0) {
                return readAsBase64(is);
            }

            StringBuilder sb = new StringBuilder();

            sb.append("signal ").append(signalInfo.getNumber()).append(" (").append(signalInfo.getName()).append(")").append("\n");

            sb.append("abortMessage:").append(tombstone.getAbortMessage()).append("\n");

            List<CauseInfo> causeInfoList = tombstone.getCausesList();
            if (null != causeInfoList) {
                for (CauseInfo causeInfo : causeInfoList) {
                    sb.append("cause:").append(causeInfo.getHumanReadable()).append("\n");
                }
            }

            ThreadInfo threadInfo = tombstone.getThreadsMap().get(tombstone.getTid());
            if (null != threadInfo) {
                sb.append("backtraceFrames:").append("\n");
                List<BacktraceFrame> backtraceFrameList = threadInfo.getCurrentBacktraceList();
                if (null != backtraceFrameList) {
                    for (int i = 0; i < backtraceFrameList.size(); ++i) {
                        BacktraceFrame frame = backtraceFrameList.get(i);
                        // Each frame becomes a line such as "#0 pc 1234 libx.so (foo16)". The
                        // function name and offset are appended with nothing between them.
                        sb.append("#").append(i).append(" pc ").append(frame.getPc()).append(" ").append(frame.getFileName()).append(" (").append(frame.getFunctionName()).append(frame.getFunctionOffset()).append(")").append("\n");
                    }
                }
            }
            return sb.toString();

        } catch (Throwable throwable) {
            PapmLogger.logInfo("Papm.ApplicationExitInfo", "parse tombstone throw " + throwable);
        }
        return null;
    }

    /**
     * Reads the stream to its end in 4 KiB chunks and encodes the bytes with java.util.Base64,
     * which exists only from API 26 (O), so older devices get null. An IOException from reading
     * reaches the catch in parseTombstone, which then returns null.
     */
    private static String readAsBase64(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];

        int readLen = 0;
        while ((readLen = is.read(buffer)) != -1) {
            bos.write(buffer, 0, readLen);
        }
        byte[] content = bos.toByteArray();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encodeToString(content);
        }
        return null;
    }
}
