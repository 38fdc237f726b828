/*
 * Keeps break points for resumable uploads, each a MultipartSignInfo keyed by file md5, both in
 * memory and in a persistent store. In the store, "md5_set" lists the stored keys and each md5 key
 * holds the serialized info. The singleton constructor loads every entry and discards those signed
 * more than 10 hours ago. queryBreakPoint claims the md5 in md5InUse on every call that gets past
 * the empty check, including conflict and no-match results. Callers must call releaseMd5
 * afterwards, or later queries for that md5 return MD5_IN_USE. All public instance methods
 * synchronize on the instance.
 */
package com.valdanor.pinduoduo.common.upload.checksum;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.MultipartSignInfo;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes;
import com.valdanor.pinduoduo.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.storage.MmkvManager;
import com.valdanor.pinduoduo.storage.module.BusinessModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class UploadBreakPointHelper {

    private final ExtendedPreferences breakPointStore;
    private final HashMap<String, MultipartSignInfo> breakPoints;
    /**
     * This holds only in-process claims. It is never persisted, so it starts empty after a
     * restart.
     */
    private final Set<String> md5InUse;

    private UploadBreakPointHelper() {
        breakPoints = new HashMap<>();
        md5InUse = new HashSet<>();
        breakPointStore= MmkvManager.openBusinessModule(BusinessModule.Network,
                "galerie_break_point", false);
        Set<String> md5Set = breakPointStore.getStringSet("md5_set", new HashSet<String>());
        Set<String> removeSet = new HashSet<>();
        // valid time for 10 h
        long currentTime = System.currentTimeMillis();
        for (String md5 : md5Set) {
            String breakPointStr = breakPointStore.getString(md5, null);
            // An md5 listed in md5_set whose string is empty or does not parse is neither loaded
            // nor dropped from the set.
            if (!TextUtils.isEmpty(breakPointStr)) {
                MultipartSignInfo breakPointInfo = BreakPointInfoParser.stringToBreakPointInfo(breakPointStr);
                if (breakPointInfo != null) {
                    // Entries older than 36,000,000 ms are dropped. A sign time 11 hours ago gives
                    // 39,600,000, which exceeds the limit, so the entry is removed.
                    if (currentTime - breakPointInfo.getSignTime() > 36_000_000L) {
                        removeSet.add(md5);
                        breakPointStore.remove(md5);
                    } else {
                        breakPoints.put(md5, breakPointInfo);
                    }
                }
            }
        }
        // Removal happens after the loop because removing from md5Set while iterating it would
        // throw ConcurrentModificationException.
        for (String md5 : removeSet) {
            md5Set.remove(md5);
        }
        breakPointStore.putStringSet("md5_set", md5Set);
        Logger2.info("Galerie.Upload.UploadBreakPointHelper", "load all break point" + md5Set.toString()
                + "remove over time break point:" + removeSet.toString());
    }
    public static UploadBreakPointHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder {
        private static final UploadBreakPointHelper INSTANCE = new UploadBreakPointHelper();
    }

    public synchronized Pair<String,MultipartSignInfo> queryBreakPoint(final String md5,final long fileSize, final long lastModified) {
        Logger2.info("Galerie.Upload.UploadBreakPointHelper", "search BreakPointStore by md5:" + md5);
        if (TextUtils.isEmpty(md5)) {
            return new Pair<>(UploadTypes.UploadResult.MD5_FAIL.getValue(), null);
        }
        // The claim is taken before the lookup, so any result below this point leaves the md5
        // claimed until releaseMd5.
        boolean isMd5Use = md5InUse.contains(md5);
        Logger2.info("Galerie.Upload.UploadBreakPointHelper", "isMd5Use:" + isMd5Use);
        if (isMd5Use) {
            return new Pair<>(UploadTypes.UploadResult.MD5_IN_USE.getValue(), null);
        } else {
            md5InUse.add(md5);
        }
        MultipartSignInfo breakPoint = breakPoints.get(md5);
        if (breakPoint != null) {
            // Checks run in a fixed order: size, then last-modified time, then sign age. A size
            // mismatch is reported even when the entry has also expired.
            if (breakPoint.getFileSize() != fileSize) {
               return new Pair<>(UploadTypes.UploadResult.SIZE_CONFLICT.getValue(), null);
            } else if (breakPoint.getLastModified() != lastModified) {
                return new Pair<>(UploadTypes.UploadResult.MODIFY_CONFLICT.getValue(), null);
            } else if (System.currentTimeMillis() - breakPoint.getSignTime() > 36_000_000L) { // valid time for 10h, exceed reget sign
                // The expired entry is deleted from memory and store, but the md5 stays claimed.
                removeBreakPoint(md5);
               return new Pair<>(UploadTypes.UploadResult.SIGN_TIME_OVER.getValue(), null);
            } else {
               return new Pair<>(UploadTypes.UploadResult.SUCCESS.getValue(), breakPoint);
            }
        } else {
            return new Pair<>(UploadTypes.UploadResult.NONE_MATCH.getValue(), null);
        }
    }

    public synchronized void updateBreakPoint(final String md5, final MultipartSignInfo breakPointInfo) {
        Logger2.info("Galerie.Upload.UploadBreakPointHelper", "update BreakPointStore" + md5);
        breakPoints.put(md5, breakPointInfo);
        // The key list is rewritten to the store together with the entry so that the constructor's
        // load can find the new md5.
        Set<String> md5Set = breakPointStore.getStringSet("md5_set", new HashSet<String>());
        md5Set.add(md5);
        breakPointStore.putStringSet("md5_set", md5Set);
        breakPointStore.putString(md5, BreakPointInfoParser.breakPointInfoToString(breakPointInfo));
    }

    public synchronized void removeBreakPoint(final String md5) {
        Logger2.info("Galerie.Upload.UploadBreakPointHelper", "remove BreakPointStore" + md5);
        breakPoints.remove(md5);
        Set<String> md5Set = breakPointStore.getStringSet("md5_set", new HashSet<String>());
        md5Set.remove(md5);
        breakPointStore.putStringSet("md5_set", md5Set);
        breakPointStore.remove(md5);
    }

    public synchronized void releaseMd5(final String md5) {
        Logger2.info("Galerie.Upload.UploadBreakPointHelper", "release md5" + md5);
        md5InUse.remove(md5);
    }
}
