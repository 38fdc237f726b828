/*
 * Loads an Md5Checker from a JSON file; on any failure it reports the file's state through the
 * Vita error reporter and returns null instead of throwing. A null path or a path that is not an
 * existing file returns null without a report. Every read attempt, whether it succeeds or not,
 * logs its elapsed time in the finally block.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.os.SystemClock;

import com.google.gson.JsonSyntaxException;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.vita.patch.c.FileUtils2;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Md5CheckerReader {
    private static final String TAG = "Vita.Md5CheckerReader";

    public static Md5Checker parseMd5Checker(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        long tick = SystemClock.uptimeMillis();
        String json = null;
        try {
            json = FileUtils2.readString(file);
            Md5Checker md5Checker = JsonFormatUtils.getGson().fromJson(json, Md5Checker.class);
            // Gson yields null rather than throwing for input with no JSON value, such as an empty
            // file, so this turns that case into an exception that goes through the same reporting
            // path.
            if (md5Checker == null) {
                throw new Exception("empty md5Checker: " + path);
            }
            return md5Checker;
        } catch (Exception e) {
            // The report type separates read failures, malformed JSON and everything else,
            // including the null result above.
            String type;
            if (e instanceof IOException) {
                type = "invalidMd5CheckerWithIOE";
            } else if (e instanceof JsonSyntaxException) {
                type = "invalidMd5CheckerWithJSE";
            } else {
                type = "invalidMd5Checker";
            }
            Map<String, String> map = new HashMap<>();
            // json stays null when reading the file itself failed, so a null here means the file
            // could not be read.
            map.put("parsed_md5_checker", json);
            map.put("exception", e.toString());
            map.put("can_read", String.valueOf(file.canRead()));
            map.put("last_modified", String.valueOf(file.lastModified()));
            map.put("file_length", String.valueOf(file.length()));

            VitaContext.getErrorReporter().onUnexpected(type, map);
            Logger2.warn(TAG, "parseMd5Checker error", e);
        } finally {
            Logger2.verbose(TAG, "parse md5 checker: %s, cost: %s", path, SystemClock.uptimeMillis() - tick);
        }
        return null;
    }
}
