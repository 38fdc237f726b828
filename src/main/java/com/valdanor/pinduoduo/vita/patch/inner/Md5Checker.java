/*
 * Checks an unpacked component directory against a Gson-filled list mapping relative file names to
 * an expected MD5 and length. validateFileLength compares only sizes, while validateMd5 hashes
 * each file. Both skip the entry named componentId plus ".manifest". Both also tolerate a missing
 * extra_info.json for components whose id contains "lib", after reporting it. Each returns a Pair
 * of a success flag and a message that is empty on success.
 */
package com.valdanor.pinduoduo.vita.patch.inner;

import android.os.SystemClock;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;
import com.valdanor.pinduoduo.vita.patch.c.StringUtils;

import java.io.File;
import java.util.Map;
import java.util.Objects;

public class Md5Checker {
    private static final String TAG = "Vita.Md5Checker";

    /**
     * Gson fills these three fields from the JSON keys named in the annotations.
     */
    @SerializedName(value = "version")
    public String version;

    /**
     * Keys are file paths resolved against the directory passed to either validate method.
     */
    @SerializedName(value = "md5_list")
    public Map<String, Md5Pack> md5PackMap;

    @SerializedName(value = "component_id")
    public String componentId;

    /**
     * 校验失败一个文件就停下来，成功就return true。
     */
    public Pair<Boolean, String> validateFileLength(File dir) {
        // A null or empty list fails rather than passing with nothing checked.
        if (md5PackMap == null || md5PackMap.isEmpty()) {
            Logger2.error(TAG, "validateFileLength, md5Checker pack map is null");
            return new Pair<>(false, "empty md5 checker");
        }
        long start = SystemClock.uptimeMillis();
        for (Map.Entry<String, Md5Pack> packMd5Entry : md5PackMap.entrySet()) {
            // For example, componentId "abc" skips the key "abc.manifest", whose own length is not
            // checked.
            if (StringUtils.contentEquals(packMd5Entry.getKey(), componentId + ".manifest")) {
                Logger2.verbose(TAG, "validateFileLength, skip manifest: %s", packMd5Entry.getKey());
                continue;
            }
            File typeFile = new File(dir, packMd5Entry.getKey());
            if (!typeFile.exists()) {
                // Only a missing file whose path ends with extra_info.json, in a component whose
                // id contains "lib", is forgiven; it is reported through the error reporter and
                // skipped. Any other missing file fails at once.
                if (componentId.contains("lib") && typeFile.getAbsolutePath().endsWith("extra_info.json")) {
                    VitaContext.getErrorReporter().onCompUnexpected("patchFileLengthExtraNotExist", componentId);
                    continue;
                }
                return new Pair<>(false, String.format("file not exist: %s", typeFile.getAbsolutePath()));
            }
            Md5Pack pack = packMd5Entry.getValue();
            // Sizes must match exactly; the failure message carries the file's absolute path.
            if (typeFile.length() != pack.length) {
                Logger2.error(TAG, "validateVComponentByFileLength, file length is null");
                return new Pair<>(false, "error file: " + typeFile.getAbsolutePath());
            }
        }
        long cost = SystemClock.uptimeMillis() - start;
        Logger2.verbose(TAG, "validateVComponentByFileLength, compKey: %s, cost: %s", componentId, cost);
        return new Pair<>(true, "");
    }


    /**
     * 校验失败一个文件就停下来，成功就return true。
     */
    public Pair<Boolean, String> validateMd5(File dir) {
        if (md5PackMap == null || md5PackMap.isEmpty()) {
            Logger2.error(TAG, "validateMd5, md5Checker pack map is null");
            return new Pair<>(false, "empty md5 checker");
        }
        long start = SystemClock.uptimeMillis();
        // The whole loop is inside the try, so an IOException or NoSuchAlgorithmException from
        // hashing becomes (false, its message) instead of propagating.
        try {
            for (Map.Entry<String, Md5Pack> packMd5Entry : md5PackMap.entrySet()) {
                if (StringUtils.contentEquals(packMd5Entry.getKey(), componentId + ".manifest")) {
                    Logger2.verbose(TAG, "validateFileMd5, skip manifest: %s", packMd5Entry.getKey());
                    continue;
                }
                File typeFile = new File(dir, packMd5Entry.getKey());
                if (!typeFile.exists()) {
                    if (componentId.contains("lib") && typeFile.getAbsolutePath().endsWith("extra_info.json")) {
                        VitaContext.getErrorReporter().onCompUnexpected("patchMd5ExtraNotExist", componentId);
                        continue;
                    }
                    return new Pair<>(false, String.format("file not exist: %s", typeFile.getAbsolutePath()));
                }
                // md5OfFile returns lowercase hex and Objects.equals is case-sensitive, so
                // pack.md5 must be lowercase hex to match.
                String md5InFile = Md5Util.md5OfFile(typeFile);
                Md5Pack pack = packMd5Entry.getValue();
                if (!Objects.equals(md5InFile, pack.md5)) {
                    Logger2.error(TAG, "validateVComponentByMd5, file md5 not equal");
                    return new Pair<>(false, "error file: " + typeFile.getAbsolutePath());
                }
            }
            long cost = SystemClock.uptimeMillis() - start;
            Logger2.verbose(TAG, "validateVComponentByMd5, compKey: %s, cost: %s", componentId, cost);
        } catch (Exception e) {
            Logger2.warn(TAG,"md5 check exception:", e);
            return new Pair<>(false, e.getMessage());
        }
        return new Pair<>(true, "");
    }

    /**
     * One expected record per listed file, holding the hex MD5 for validateMd5 and the byte length
     * for validateFileLength.
     */
    public static final class Md5Pack {
        /**
         * MD5
         */
        @SerializedName(value = "md5")
        public String md5;
        /**
         * 文件长度
         */
        @SerializedName(value = "length")
        public long length;
    }
}
