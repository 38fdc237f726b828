/*
 * Static helpers for the remote-config download path. They read streams, assets and files, and
 * write a file atomically through a synced temp file and a rename. They encrypt and decrypt config
 * bytes with a fixed AES key and IV, and check RSA signatures on downloaded bundles. They build
 * version strings from the app version name and test a target version against comma-separated
 * interval ranges, keeping one cached result per range. They also parse, diff and log config maps
 * and check which process is current. All state is static: two version caches and a concurrent
 * range-result cache.
 */
package com.valdanor.pinduoduo.arch.config.mango.gray;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.config.mango.model.ConfigBundle;
import com.valdanor.pinduoduo.arch.config.mango.model.FullValue;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.basekit.util.NumberParser;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.storage2.StorageDirs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import xmg.mobilebase.privacy.SensitiveApiGuard;

/**
 * Utility Functions
 */
public class ConfigUtils {

    /**
     * Transformation names passed to Cipher.getInstance. decryptPkcs5Config is the only user of
     * the PKCS5 variant; aesEncrypt and aesDecrypt both use PKCS7.
     */
    private static String rsaTransformation = "RSA/ECB/PKCS1Padding";
    private static String aesCbcPkcs5Transformation = "AES/CBC/PKCS5Padding";
    private static String aesCbcPkcs7Transformation = "AES/CBC/PKCS7Padding";
    /**
     * Shared by decryptConfig, decryptPkcs5Config and encryptConfig, so bytes from encryptConfig
     * can be read back with decryptConfig. decryptWithRawKey reuses aesIv with a key supplied by
     * the caller.
     */
    private static final Key aesKey = new SecretKeySpec(Base64.decode("X2EaaS0xx00teFeqi5X4Nw==", Base64.DEFAULT), "AES");
    private static final IvParameterSpec aesIv = new IvParameterSpec(new byte[]{0x21, 0x33, 0x44, 0x11, 0x42, 0x55, 0x77, 0x62, 0x01, 0x59, 0x31, 0x63, 0x16, 0x52, 0x49, 0x75});


    /**
     * Both getters read their cache first and rebuild the string when the cache is null or empty;
     * getPaddedVersionName stores its result here.
     */
    private static String dashedVersionCache = null;
    private static String paddedVersionCache = null;
    /**
     * Maps a range string to the last target version checked against it and the result. An entry
     * is reused only when the same target comes again; a different target recomputes the result
     * and overwrites the entry.
     */
    private static Map<String, Pair<String, Boolean>> rangeResultCache = new ConcurrentHashMap<>();

    /**
     * Safely close a stream.
     *
     * @param c A Closeable to close.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                Logger2.error("RemoteConfig.MUtils", e.getMessage());
            }
        }
    }

    /**
     * Copies the input in 4096-byte chunks until read returns -1. The input stream is not closed
     * here, so the caller owns it; readAsset, readFile and gunzip each close their own in a
     * finally block.
     */
    public static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int length = stream.read(buffer);
                if (length == -1) {
                    break;
                }
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Opens the asset through the application's AssetManager from Foundation. The stream is closed
     * even when reading throws, and the IOException still reaches the caller.
     */
    public static byte[] readAsset(String assetFilePath) throws IOException {
        AssetManager assets = Foundation.instance().app().getAssets();
        InputStream stream = null;
        try {
            stream = assets.open(assetFilePath);
            return readStream(stream);
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * The stream is buffered because readStream pulls 4096 bytes per call. A missing file makes
     * the FileInputStream constructor throw before anything needs closing.
     */
    public static byte[] readFile(File file) throws IOException {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(file));
            return ConfigUtils.readStream(stream);
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Clears, through StorageDirs.clear, every regular file directly in dirName whose name
     * contains the given substring. Returns false without deleting anything when the path is
     * missing, is not a directory or cannot be listed. Example: files "a.cfg" and "b.cfg" with
     * contains "cfg" clears both.
     */
    public static boolean checkFileInDirectory(String dirName, String contains) {
        File dirFile = new File(dirName);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        String[] tempList = dirFile.list();
        if (tempList == null) {
            return false;
        }
        Logger2.info("RemoteConfig.MUtils", "tempList size is: " + tempList.length);
        boolean hasFileDeleted = false;
        for (String item : tempList) {
            Logger2.info("RemoteConfig.MUtils", "file in tempList is: " + item);
            if (item.contains(contains)) {
                File cacheFile = new File(dirName, item);
                if (cacheFile.exists() && cacheFile.isFile()) {
                    // only the result of the last deletion is reported
                    hasFileDeleted = StorageDirs.clear(cacheFile, "BS");
                }
            }
        }
        return hasFileDeleted;
    }

    /**
     * Writes to "<fileName>.temp-<millis>" in the same directory, syncs it, then renames it over
     * the target so the target is replaced whole. createNewFile returning false, for example when
     * that temp name already exists, aborts with an IOException before anything is written.
     */
    public static void safelyWriteToFile(byte[] content, String dir, String fileName) throws IOException {
        File file = new File(dir, fileName);
        File tempFile = new File(dir, fileName + ".temp-" + System.currentTimeMillis());
        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            if (!tempFile.createNewFile()) {
                throw new IOException("safelyWriteToFile: create temp file fails");
            }

            inputStream = new BufferedInputStream(new ByteArrayInputStream(content));
            outputStream = new FileOutputStream(tempFile);
            byte[] buffer = new byte[4096];
            while (true) {
                int length = inputStream.read(buffer);
                if (length == -1) {
                    break;
                }
                outputStream.write(buffer, 0, length);
            }

            // ensure data written.
            outputStream.flush();
            // Forces the bytes to storage before the rename; otherwise the target could be
            // replaced by a file whose data was never persisted.
            outputStream.getFD().sync();

            // file.length() is 0 when the target does not exist yet, so a first write logs 0 as
            // the old size.
            Logger2.info("RemoteConfig.MUtils", "LocalConfigFile changes from %s to %s", file.length(), tempFile.length());
            if (!tempFile.renameTo(file)) {
                throw new IOException("tempFile rename fail");
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes a
            // temp file left by an exception or a failed rename.
            deleteTempFile(tempFile);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    private static void deleteTempFile(File file) {
        if (file == null) {
            return;
        }
        if (file.exists() && file.isFile()) {
            Logger2.info("RemoteConfig.MUtils", "write file fail, delete temp file: " + StorageDirs.clear(file, "BS"));
        }
    }


    /**
     * Decrypts with the RSA public key given as Base64 X.509 bytes. Returns null for null data or
     * a key string that is not Base64. A key that restorePublicKey cannot rebuild comes back null,
     * which makes cipher.init throw; that exception, and any padding failure, is caught and also
     * gives null.
     */
    public static byte[] rsaDecrypt(byte[] secretData, String pubStr) {
        if (secretData == null) {
            return null;
        }
        byte[] key = decodeBase64(pubStr);
        if (key == null) {
            return null;
        }

        PublicKey pubKey = restorePublicKey(key);
        try {
            Cipher cipher = Cipher.getInstance(rsaTransformation);
            cipher.init(Cipher.DECRYPT_MODE, pubKey);
            return cipher.doFinal(secretData);
        } catch (Exception e) {
            Logger2.error("RemoteConfig.MUtils", "RSADecrypt fail. " + e.getMessage());
            return null;
        }
    }

    /**
     * Encrypts with AES/CBC/PKCS7Padding. Any failure is logged and gives null, so callers must
     * check for null rather than catch.
     */
    static byte[] aesEncrypt(byte[] secretData, Key symKey, IvParameterSpec iv) {
        try {
            Cipher cipher = Cipher.getInstance(aesCbcPkcs7Transformation);
            cipher.init(Cipher.ENCRYPT_MODE, symKey, iv);
            return cipher.doFinal(secretData);
        } catch (Exception e) {
            Logger2.error("RemoteConfig.MUtils", "AESDecrypt fail. " + e.getMessage());
            return null;
        }
    }

    /**
     * Uses PKCS7 padding, the same as aesEncrypt, so that output round-trips through here.
     */
    public static byte[] aesDecrypt(byte[] encryptedData, Key aesKey, IvParameterSpec aesIv) {
        return aesDecryptWithTransformation(encryptedData, aesKey, aesIv, aesCbcPkcs7Transformation);
    }

    /**
     * Exceptions such as a wrong key length or bad padding from a wrong key are logged and turned
     * into null.
     */
    private static byte[] aesDecryptWithTransformation(byte[] encryptedData, Key aesKey, IvParameterSpec aesIv, String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            Logger2.error("RemoteConfig.MUtils", "AESDecrypt fail. " + e.getMessage());
            return null;
        }
    }

    /**
     * Wraps the raw bytes as an AES key and decrypts with the class IV. Null data returns null
     * without building the key; a key whose length AES rejects makes cipher.init fail inside
     * aesDecrypt, which gives null.
     */
    static byte[] decryptWithRawKey(byte[] data, byte[] key) {
        if (data != null) {
            return aesDecrypt(data, new SecretKeySpec(key, "AES"), aesIv);
        }
        return null;
    }

    /**
     * okio returns null for input that is not valid Base64, and that null is passed on; rsaDecrypt
     * and verifySignature both treat it as failure.
     */
    public static byte[] decodeBase64(String pubDataStr) {
        okio.ByteString base64 = okio.ByteString.decodeBase64(pubDataStr);
        if (base64 != null) {
            return base64.toByteArray();
        }
        return null;
    }

    /**
     * valid cos signature
     *
     * @param respData      cipher data
     * @param signHeaderStr signature in http header
     */
    static boolean verifySignature(byte[] respData, String signHeaderStr, String pubKeyDataStr) {
        try {
            // Checks a SHA256withRSA signature over the whole of respData. The key and the
            // signature both arrive as Base64 strings. A null key from restorePublicKey makes
            // initVerify throw, and every exception ends in the catch, so the method returns false
            // instead of throwing.
            String alg = "SHA256WithRSA";
            Signature signature = Signature.getInstance(alg);
            byte[] keyData = decodeBase64(pubKeyDataStr);
            byte[] signData = decodeBase64(signHeaderStr);
            if (keyData == null || signData == null) {
                return false;
            }

            PublicKey pubKey = restorePublicKey(keyData);
            signature.initVerify(pubKey);
            signature.update(respData);
            return signature.verify(signData);
        } catch (Exception e) {
            Logger2.error("RemoteConfig.MUtils", "verifySign fail: " + e.getMessage());
            return false;
        }
    }

    /**
     * Parses X.509 SubjectPublicKeyInfo bytes as an RSA key. On failure it logs and returns null,
     * and callers rely on the later cipher or signature init to fail on that null.
     */
    private static PublicKey restorePublicKey(byte[] keyData) {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyData);
        PublicKey pubKey = null;
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            pubKey = factory.generatePublic(spec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            Logger2.error("RemoteConfig.MUtils", "restorePublicKey fails. msg: " + e.getMessage());
        }
        return pubKey;
    }

    /**
     * A response body can be read only once, so after the bytes have been consumed a fresh body
     * with the same content type replaces it. Status and headers are copied by newBuilder.
     */
    static Response rebuildResponse(Response originResp, byte[] mediaBytes) {
        MediaType mediaType = originResp.body().contentType();
        ResponseBody responseBody = ResponseBody.create(mediaType, mediaBytes);
        return originResp.newBuilder().body(responseBody).build();
    }


    /**
     * Same fixed key and IV as decryptConfig but with PKCS5 padding, for payloads produced with
     * that transformation name.
     */
    public static byte[] decryptPkcs5Config(byte[] encryptedData) {
        return aesDecryptWithTransformation(encryptedData, aesKey, aesIv, aesCbcPkcs5Transformation);
    }

    public static byte[] decryptConfig(byte[] encryptedData) {
        return aesDecrypt(encryptedData, aesKey, aesIv);
    }

    public static byte[] encryptConfig(byte[] encryptedData) {
        return aesEncrypt(encryptedData, aesKey, aesIv);
    }

    public static String getDashedVersionName() {
        if (!TextUtils.isEmpty(dashedVersionCache)) {
            return dashedVersionCache;
        }
        String versionName = Foundation.instance().appTools().versionName();
        String[] vers = versionName.split("\\.");
        if (vers.length > 3) {
            Logger2.error("RemoteConfig.MUtils", "versionName not Valid. " + versionName);
        }
        StringBuilder versionNoDash = new StringBuilder();
        int cnt = 0;
        for (String tx : vers) {
            if (cnt <= 2) {
                versionNoDash.append(Integer.parseInt(tx));
                if (cnt < 2) {
                    versionNoDash.append("-");
                }
                cnt++;
            }
        }
        return versionNoDash.toString();
    }

    /**
     * Pads each of the first three parts to two digits and concatenates them: "6.1.12" gives
     * "060112". Parts of 100 or more are not trimmed, so "6.100.0" gives "0610000". Non-numeric
     * parts throw as in getDashedVersionName.
     */
    public static String getPaddedVersionName() {
        if (!TextUtils.isEmpty(paddedVersionCache)) {
            return paddedVersionCache;
        }
        String versionName = Foundation.instance().appTools().versionName();
        String[] vers = versionName.split("\\.");
        if (vers.length > 3) {
            Logger2.error("RemoteConfig.MUtils", "versionName not Valid. " + versionName);
        }
        StringBuilder paddedVersionBuilder = new StringBuilder();
        int cnt = 0;
        for (String tx : vers) {
            if (cnt <= 2) {
                int ver = Integer.parseInt(tx);
                if (ver < 10) {
                    paddedVersionBuilder.append("0");
                }
                paddedVersionBuilder.append(ver);

                cnt++;
            }
        }
        paddedVersionCache = paddedVersionBuilder.toString();
        return paddedVersionCache;
    }

    /**
     * Returns true when config is lower than target, comparing dot-separated numbers in order with
     * missing parts counted as 0. An empty config against a non-empty target is true, any other
     * empty input gives defVal, and identical strings give false. Example: "2.1.1" against "2.2"
     * differs at index 1 (1 < 2), so the result is true; "2.1" against "2.1.0" ends equal and
     * gives false.
     */
    public static boolean isVersionLess(String config, String target, boolean defVal) {
        if (TextUtils.isEmpty(config) && !TextUtils.isEmpty(target)) {
            return true;
        }

        if (TextUtils.isEmpty(config) || TextUtils.isEmpty(target)) {
            return defVal;
        }

        if (TextUtils.equals(config, target)) {
            return false;
        }

        String[] cfgTx = config.split("\\.");
        String[] tgTx = target.split("\\.");

        // The bound is a character count, which is at least the number of parts; iterations past
        // both arrays compare 0 with 0 and continue, so full equality falls through to false.
        int maxLength = Math.max(config.length(), target.length());
        for (int i = 0; i < maxLength; i++) {
            int cfg = 0;
            if (i < cfgTx.length) {
                // A part that does not parse maps to -1 and the whole comparison gives defVal;
                // checkLowerBound and checkUpperBound choose defVal so that an unparsable version
                // fails the bound.
                cfg = NumberParser.parseIntOrDefault(cfgTx[i], -1);
                if (cfg == -1) {
                    return defVal;
                }
            }

            int tg = 0;
            if (i < tgTx.length) {
                tg = NumberParser.parseIntOrDefault(tgTx[i], -1);
                if (tg == -1) {
                    return defVal;
                }
            }
            if (cfg == tg) {
                continue;
            }

            return tg > cfg;
        }
        return false;
    }

    /**
     * An empty range string matches every version. Otherwise the string is split on commas into
     * sections, and it matches if any non-empty section matches. Example:
     * "[1.0.0:2.0.0),[3.0.0:+∞]" with "3.1" fails the first section and passes the second. The
     * cache is checked before the full-range literal, and the result is stored per range string
     * for the last target only.
     */
    public static boolean matchesVersionRange(String targetVersion, String verRanges) {
        if (TextUtils.isEmpty(verRanges)) {
            return true;
        }

        Pair<String, Boolean> pair = rangeResultCache.get(verRanges);
        if (pair != null && Objects.equals(targetVersion, pair.first)) {
            return pair.second;
        }

        if (TextUtils.equals("(-∞:+∞)", verRanges)) {
            return true;
        }
        boolean result = false;

        String[] sections = verRanges.split(",");
        for (String verSection : sections) {
            if (!TextUtils.isEmpty(verSection) && matchesVersionSection(targetVersion, verSection)) {
                result = true;
                break;
            }
        }
        rangeResultCache.put(verRanges, Pair.create(targetVersion, result));
        return result;
    }

    /**
     * @param targetVersion 目标版本
     * @param verSection     范围，例如：[2.1.1:2.1.5)，[ ] 为闭区间，( ) 为开区间
     * @return 在此之间返回 true
     */
    public static boolean matchesVersionSection(String targetVersion, String verSection) {
        // The first character of the left part and the last character of the right part mark each
        // end; a square bracket makes that end inclusive and anything else makes it exclusive.
        // Example: "[2.1.1:2.1.5)" with "2.1.5" passes the inclusive lower bound but fails the
        // exclusive upper one, because isVersionLess("2.1.5", "2.1.5") is false.
        String[] vers = verSection.split(":");
        if (vers.length != 2 || TextUtils.isEmpty(vers[0]) || TextUtils.isEmpty(vers[1])) {
            Logger2.error("RemoteConfig.MUtils", "Error verSection: " + verSection);
            return false;
        }

        boolean leftClose = isBracket(vers[0].charAt(0));
        String left = vers[0].substring(1);

        int length = vers[1].length();
        // The right part needs at least one version character before its bracket; with only one
        // character, substring would leave an empty bound.
        if (length <= 1) {
            Logger2.error("RemoteConfig.MUtils", "Error verSection: " + verSection);
            return false;
        }
        boolean rightClose = isBracket(vers[1].charAt(length - 1));
        String right = vers[1].substring(0, vers[1].length() - 1);

        return checkLowerBound(targetVersion, leftClose, left) && checkUpperBound(targetVersion, rightClose, right);
    }

    /**
     * "-∞" leaves the lower end open. An inclusive bound requires that target is not below the
     * bound; the defVal of true makes an unparsable target count as below it, so the check fails.
     * An exclusive bound requires bound < target, and its defVal of false also fails.
     */
    private static boolean checkLowerBound(String targetVersion, boolean leftClose, String lowerBound) {
        if (TextUtils.equals(lowerBound, "-∞")) {
            return true;
        }
        return leftClose ? !isVersionLess(targetVersion, lowerBound, true) : isVersionLess(lowerBound, targetVersion, false);
    }

    /**
     * Mirrors checkLowerBound for the top end: inclusive means the bound is not below the target,
     * and exclusive means target < bound. Unparsable input fails both ways.
     */
    private static boolean checkUpperBound(String targetVersion, boolean rightClose, String upperBound) {
        if (TextUtils.equals(upperBound, "+∞")) {
            return true;
        }
        return rightClose ? !isVersionLess(upperBound, targetVersion, true) : isVersionLess(targetVersion, upperBound, false);
    }

    /**
     * Either square bracket counts as closed at either end, so only the bracket kind matters, not
     * which way it faces.
     */
    private static boolean isBracket(char letter) {
        return letter == '[' || letter == ']';
    }

    public static boolean isMainProcess() {
        return ProcessUtils.isMainProcess();
    }

    public static boolean isTitanProcess() {
        return ProcessUtils.isTitanProcess();
    }

    /**
     * Does nothing itself except ask RemoteConfigSwitches to schedule its delayed gray work.
     */
    public static void cleanup() {
        RemoteConfigSwitches.scheduleDelayGray();
    }

    /**
     * Walks the union of labels from both maps and reports each label whose string value changed,
     * mapped to its new value, or to "" when the label is gone or its new value is null. Example:
     * old {a:1, b:2} and new {a:1, c:3} give {b:"", c:"3"}. Both maps must be non-null.
     */
    public static Map<String, String> diffConfigs(Map<String, FullValue> oldConfig, Map<String, FullValue> newConfig) {
        Set<String> allLabels = new HashSet<>(oldConfig.keySet());
        allLabels.addAll(newConfig.keySet());
        Map<String, String> labelsToUpdate = new HashMap<>();
        for (String label : allLabels) {
            FullValue oldValue = oldConfig.get(label);
            String oldData = null;
            if (oldValue != null) {
                oldData = oldValue.getValue();
            }

            String newData = null;
            FullValue newValue = newConfig.get(label);
            if (newValue != null) {
                newData = newValue.getValue();
            }

            if (!Objects.equals(oldData, newData)) {
                labelsToUpdate.put(label, newData == null ? "" : newData);
            }
        }
        return labelsToUpdate;
    }

    /**
     * On a BS worker thread, packs the entries into text chunks of about 14 KB each. Every chunk
     * is then logged by a background handler task, 100 ms after the one before it. The first task
     * also logs the chunk count and version, and the last task logs completion. Entries with a
     * null key or value are skipped. The map is read later on another thread, so it should not be
     * changed after this call.
     */
    public static void printUpdatedConfigs(final String tag, final Map<String, String> configs,
                                           final String version) {
        if (configs == null) {
            return;
        }

        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "RemoteConfig#printUpdatedKey", new Runnable() {
            @Override
            public void run() {
                int printStrMaxSize = 14 * 1024;
                StringBuilder toPrintStr = new StringBuilder();
                List<StringBuilder> printStrs = new ArrayList<>();
                for (Map.Entry<String, String> entry : configs.entrySet()) {
                    if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }

                    // The check runs before appending, so an entry that alone reaches the limit
                    // still lands whole in a chunk. If the first entry is that large, an empty
                    // chunk is added first. Entries are appended with no separator between them.
                    if (toPrintStr.length() + entry.getKey().length() + entry.getValue().length() >= printStrMaxSize) {
                        printStrs.add(toPrintStr);
                        toPrintStr = new StringBuilder();
                    }
                    // For this tag only the values are logged; other tags log "key:value".
                    if ("RemoteConfig.ABWorker".equals(tag)) {
                        toPrintStr.append(entry.getValue());
                    } else {
                        toPrintStr.append(entry.getKey());
                        toPrintStr.append(":");
                        toPrintStr.append(entry.getValue());
                    }
                }

                if (toPrintStr.length() > 0) {
                    printStrs.add(toPrintStr);

                }

                final int printStrsSize = printStrs.size();
                for (int i = 0; i < printStrsSize; i++) {
                    final int index = i;
                    final int size = printStrsSize;
                    // The delay is i*100 ms, so chunk 0 goes out at once and chunk 2 after 200 ms;
                    // these delays are what keep the log lines in order.
                    HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS).postTaskDelayed("RemoteConfig#delayPrintUpdatedKey", new Runnable() {
                        @Override
                        public void run() {
                            if (index == 0) {
                                Logger2.info(tag, "toPrintStr size is %s, version is %s", size, version);
                            }

                            Logger2.info(tag, "update key-value: %s", String.valueOf(printStrs.get(index)));
                            if (index == size - 1) {
                                Logger2.info(tag, "finish update, version is %s", version);
                            }
                        }
                    }, i * 100L);
                }
            }
        });
    }


    /**
     * Decodes the bytes with the platform default charset and reads them as a ConfigBundle JSON.
     * Null bytes, a null bundle or a missing configs field all give Collections.emptyMap(), which
     * cannot be modified; parseConcurrentConfigMap copies the result for callers that need to
     * write.
     */
    public static Map<String, FullValue> parseConfigMap(byte[] bytes) {
        if (bytes == null) {
            return Collections.emptyMap();
        }

        String configStr = new String(bytes);
        ConfigBundle configBundle = GsonUtil.fromJson(configStr, ConfigBundle.class);
        if (configBundle != null && configBundle.configs != null) {
            return configBundle.configs;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a parsed entry with a null value makes
     * this copy throw NullPointerException.
     */
    public static ConcurrentHashMap<String, FullValue> parseConcurrentConfigMap(byte[] bytes) {
        Map<String, FullValue> map = parseConfigMap(bytes);
        return new ConcurrentHashMap<>(map);
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * A null value2 matches anything. Otherwise a null value1 counts as "", so it matches only an
     * empty value2.
     */
    public static boolean matchesIgnoreNull(String value1, String value2) {
        if (value2 == null) {
            return true;
        }

        if  (value1 == null) {
            value1 = "";
        }
        return value1.equals(value2);
    }

    /**
     * Linear scan; a null or empty array is false for every x.
     */
    public static boolean containsInt(int[] array, int x) {
        if (array == null || array.length == 0) {
            return false;
        }

        for(int value : array) {
            if (x == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the running app processes through SensitiveApiGuard and compares their names exactly.
     * Null entries are skipped by the inner do-while, and a null service or list gives false. Any
     * Throwable is logged and also gives false.
     */
    public static boolean isProcessRunning(String processName) {
        if (TextUtils.isEmpty(processName)) {
            Logger2.warn("RemoteConfig.MUtils", "isProcessRunning processName is empty");
            return false;
        }

        try {
            ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(Foundation.instance().app(),
                    Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processInfoList = SensitiveApiGuard.getRunningAppProcesses(am);
                if (processInfoList != null) {
                    Iterator<ActivityManager.RunningAppProcessInfo> iterator = processInfoList
                            .iterator();

                    while (true) {
                        ActivityManager.RunningAppProcessInfo info;
                        do {
                            if (!iterator.hasNext()) {
                                return false;
                            }

                            info = iterator.next();
                        } while (info == null);

                        if (processName.equals(info.processName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.warn("RemoteConfig.MUtils", "isProcessRunning exception", e);
        }

        return false;
    }

    /**
     * Null and empty strings add nothing; the total is a long.
     */
    public static long sumStringLengths(List<String> strs) {
        if (strs == null || strs.isEmpty()) {
            return 0;
        }

        long sum = 0;
        for(String str : strs) {
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            sum = sum + str.length();
        }
        return sum;
    }

    /**
     * Returns true when the "ab_migrate_old_module_data" switch is off, or when running in the
     * main process. Otherwise it returns true only in the titan process, and only while no process
     * named after the package, which is the default name of the main process, is running.
     */
    public static boolean needMigrateOldData() {
        if (!RemoteConfig.getInstance().getBoolean("ab_migrate_old_module_data", false)) {
            return true;
        }

        if (isMainProcess()) {
            return true;
        }

        return !isProcessRunning(Foundation.instance().app().getPackageName()) && isTitanProcess();
    }

    /**
     * Adds the current version name to a fixed prefix, so each app version gets its own key.
     */
    public static String getUpgradedKey() {
        String appVer = Foundation.instance().appTools().versionName();
        return "KEY_AB_UPGRADED_FOR_APP_VER_" + appVer;
    }
}
