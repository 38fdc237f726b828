/*
 * When the crash callback enables it, /proc/self/maps is copied into the tombstone directory under
 * a name hashed from the device id and the crash time string. MapsParser reads maps lines into a
 * map keyed by path, where each value is a chain of address ranges and touching segments are
 * joined into one range. filterMapEntries then keeps the paths that occur in the given pc strings
 * and formats them as text.
 */
package com.valdanor.pinduoduo.apm.crash.core;

import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfo;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.crash.util.CrashFiles;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcMapsSaver {
    private static final String TAG = "Papm.Crash.Maps";

    /**
     * The file name depends only on the device id and the time string, so two saves with the same
     * time string write to the same file.
     */
    public static void saveMapsToFile(String crashStartTimeStr) {
        if (CrashPlugin.getInstance().getCallback().isSaveMapsEnabled()) {
            crashStartTimeStr = DeviceInfo.getInstance().getDeviceId() + "_" + crashStartTimeStr;
            crashStartTimeStr = AppUtils.hash(crashStartTimeStr);

            long length = FileUtils.copy(new File("/proc/self/maps"),
                    getMapsFile(crashStartTimeStr));
            PapmLogger.logInfo(TAG, "saveMaps2File copy file length: " + length);

        }
    }

    /**
     * A path is appended once for each pc string that contains it, so it can appear more than
     * once. Each entry reads "path[start-end,...]" followed by MapRange's "]\n" and one more
     * newline.
     */
    public static String filterMapEntries(HashMap<String, MapRange> map, String[] pcInfoArgs) {
        if (map == null || pcInfoArgs == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            if (key == null) {
                continue;
            }
            for (String pcInfoArg : pcInfoArgs) {
                if (pcInfoArg.contains(key)) {
                    sb.append(key);
                    sb.append(map.get(key));
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    public static File getMapsFile(String mapsHashStr) {
        String fileName = mapsHashStr + ".maps";
        return new File(CrashFiles.getDefaultTombstoneDir(), fileName);
    }

    /**
     * Only lines whose device field starts with "fd:" match the pattern. The third group, the path
     * text, is the map key.
     */
    public static class MapsParser implements FileUtils.LineHandler {
        // Matches a /proc/self/maps line: start-end, permissions, offset, device, inode and path.
        private String regex = "([0-9a-zA-Z]+)-([0-9a-zA-Z]+)\\s+[rwxps-]{4}\\s+[0-9a-z]+\\s+fd:[0-9]{2}\\s+[0-9]+\\s+(.*)";
        private Pattern pattern = Pattern.compile(regex);
        private HashMap<String, MapRange> rangesByPath = new HashMap<>();

        @Override
        public Object getResult() {
            return getRanges();
        }

        @Override
        public void processLine(String line) {
            Matcher matcher = pattern.matcher(line);
            // find is used rather than matches, so a line with extra leading text still matches.
            if (matcher.find()) {
                MapRange range = rangesByPath.get(matcher.group(3));
                if (range == null) {
                    MapRange mapRange = new MapRange(matcher.group(1), matcher.group(2));
                    rangesByPath.put(matcher.group(3), mapRange);
                } else {
                    range.merge(new MapRange(matcher.group(1), matcher.group(2)));
                }
            }
        }

        public HashMap<String, MapRange> getRanges() {
            return rangesByPath;
        }

        @Override
        public String getResultString() {
            StringBuilder builder = new StringBuilder();
            for (String key : rangesByPath.keySet()) {
                MapRange ranges = rangesByPath.get(key);
                builder.append(key);
                builder.append(ranges);
            }
            return builder.toString();
        }
    }

    /**
     * A singly linked chain of address ranges for one path. start and end are kept as the hex
     * strings read from the file.
     */
    static class MapRange {
        public String start;
        public String end;
        public MapRange next;

        public MapRange() {
        }

        public MapRange(String start, String end) {
            this.start = start;
            this.end = end;
            this.next = null;
        }

        // Extends a range that ends where the other begins, otherwise appends the other to the chain.
        public void merge(MapRange other) {
            if (other == null) {
                return;
            }
            // Ranges join only when the end and start strings are equal, ignoring case. Given the
            // chain [1000-2000], merging 2000-3000 gives [1000-3000], while merging 4000-5000 adds
            // a new link, giving [1000-2000,4000-5000].
            for (MapRange p = this, prev = null; p != null; ) {
                if (p.end.equalsIgnoreCase(other.start)) {
                    p.end = other.end;
                    return;
                }
                prev = p;
                p = p.next;
                if (p == null) {
                    prev.next = other;
                }
            }
        }

        /**
         * Prints the chain in link order as "[start-end,start-end]" and ends with a newline.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (MapRange range = this, prev = null; range != null; ) {
                if (prev != null) {
                    builder.append(",");
                }
                prev = range;
                builder.append(range.start);
                builder.append("-");
                builder.append(range.end);
                range = range.next;
            }
            builder.append("]\n");
            return builder.toString();
        }
    }
}
