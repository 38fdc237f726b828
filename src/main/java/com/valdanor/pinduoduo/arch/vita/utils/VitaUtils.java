/*
 * Static helpers for component handling: process and thread checks, pruning extracted files
 * against a keep list, and RSA signature checks of a streamed file. Also zip extraction confined
 * to a target directory, MD5 hex hashing, free-space queries and small formatting helpers. The
 * methods share no mutable state. Several catch their own exceptions and return a neutral value
 * such as false or "" instead of throwing, while the unZip overloads pass failures on to the
 * caller.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.basekit.codec.Base64Utils;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VitaUtils {
    private static final String TAG = "Vita.VitaUtils";
    private static final String EMPTY_VERSION = "0.0.0";
    private static final String MANIFEST_SUFFIX = ".manifest";

    /**
     * Compares the running process name with the package name; on Android the default process
     * carries the package name, so the app's other processes give false.
     */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(PddActivityThread.currentProcessName());
    }

    /**
     * Same check as the Context overload, but the package name comes from the current application;
     * any exception is logged and reported as false.
     */
    public static boolean isMainProcess() {
        boolean isMain = false;
        try {
            isMain = PddActivityThread.currentApplication().getApplicationContext().getPackageName().equals(PddActivityThread.currentProcessName());
        } catch (Exception e) {
            Logger2.warn(TAG, "get isMainProcess exception", e);
        }
        return isMain;
    }

    /**
     * True only on the thread whose Looper is the main Looper; a thread without a Looper gets null
     * here and so false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Deletes everything inside folder depth-first, children before their directory, so each
     * directory is already emptied when its delete is attempted; folder itself is kept. If
     * listFiles returns null, for example when folder is not a directory, nothing happens.
     */
    public static void clearFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearFolder(file);
            }
            SensitiveApiGuard.deleteFile(file);
        }
    }

    /**
     * Deletes every file under dir whose path relative to dir is not in keepFilePath, and keeps
     * all files ending in ".manifest"; directories stay in place even when emptied. For dir /d and
     * keep set {"a/b.js"}, /d/a/b.js survives while /d/a/c.js is deleted.
     */
    public static void clearFilesOnKeep(final File dir, final Set<String> keepFilePath) {
        // listFiles is used only to walk the entries; the filter does the deleting and returns
        // false, so the returned array stays empty and is ignored.
        dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    innerClearFilesOnKeep(dir, file, keepFilePath);
                } else {
                    String relativePath = getRelativePath(file, dir);
                    if (!keepFilePath.contains(relativePath) && !relativePath.endsWith(MANIFEST_SUFFIX)) {
                        SensitiveApiGuard.deleteFile(file);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Recursive step of clearFilesOnKeep; baseDir stays the top directory so relative paths at any
     * depth are comparable with the keep set entries.
     */
    private static void innerClearFilesOnKeep(final File baseDir, File directory, final Set<String> keepFilePath) {
        directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    innerClearFilesOnKeep(baseDir, file, keepFilePath);
                } else {
                    String relativePath = getRelativePath(file, baseDir);
                    if (!keepFilePath.contains(relativePath) && !relativePath.endsWith(MANIFEST_SUFFIX)) {
                        SensitiveApiGuard.deleteFile(file);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Strips dir's absolute path plus the following separator from file's absolute path, e.g. dir
     * /data/x and file /data/x/js/a.js give "js/a.js". It expects file to lie under dir; if file's
     * path is no longer than dir's, the result is "".
     */
    public static String getRelativePath(File file, File dir) {
        int startIndex = dir.getAbsolutePath().length();
        if (startIndex >= file.getAbsolutePath().length()) {
            return "";
        }
        return file.getAbsolutePath().substring(startIndex + 1);
    }

    /**
     * Each of these deprecated methods only forwards to the VersionUtils method of the same name.
     */
    @Deprecated
    public static boolean largerVersion(String version1, String version2) {
        return VersionUtils.largerVersion(version1, version2);
    }

    @Deprecated
    public static boolean leftLargerOrEqualRightVersion(String version1, String version2) {
        return VersionUtils.leftLargerOrEqualRightVersion(version1, version2);
    }

    @Deprecated
    public static boolean leftLargerRightVersion(String version1, String version2) {
        return VersionUtils.leftLargerRightVersion(version1, version2);
    }


    /**
     * Checks a SHA256withRSA signature over the whole stream against the embedded public key; sign
     * is the Base64 signature. The stream is read to its end but not closed here, so the caller
     * owns it. Any failure, including bad Base64 or a read error, is logged and gives false.
     */
    public static boolean verifySign(String sign, FileInputStream fileInputStream) {
        try {
            Signature signature = Signature.getInstance("SHA256WithRSA");

            // The embedded Base64 text is decoded and rebuilt into an RSA public key by
            // restorePublicKey.
            signature.initVerify(restorePublicKey(Base64Utils.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCrk8GtjzMCjEJo10ykGYKv3tmNVutw1ZbnxoYk2k+I3Mu/+ZVc0b3DyHsnr/RfnkPRborUAlyRkER4D3xH9RHdZNFyTJTVuoObNeabUTbTBz+E7u4e803zlYtRE+ZmmBArXTvHKt88irzhRen4zxVaU6EbcqxurZGL/vOjQU1kVQIDAQAB")));

            // Reads in 32 KiB chunks and feeds only the bytes actually read into the signature, so
            // the file never has to fit in memory at once.
            byte[] data = new byte[32768];
            int size = 0;
            while ((size = fileInputStream.read(data)) != -1) {
                signature.update(data, 0, size);
            }

            boolean ok = signature.verify(Base64Utils.decode(sign));

            return ok;

        } catch (Exception e) {
            Logger2.warn(TAG, "verifySign failed", e);
        }
        return false;
    }

    /**
     * Rebuilds an RSA public key from X.509 encoded bytes; on an unknown algorithm or a malformed
     * spec it prints the stack trace and returns null.
     */
    private static PublicKey restorePublicKey(byte[] bytes) {
        PublicKey publicKey = null;
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(bytes);
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(x509EncodedKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * Opens the zip file, extracts it through the stream overload and closes the stream in finally
     * even when extraction throws; if opening fails, closeQuietly gets null and does nothing.
     */
    public static void unZip(String zipFile, String descDir) throws Exception {
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            unZip(zipInputStream, descDir);
        } finally {
            closeQuietly(zipInputStream);
        }
    }

    /**
     * Closes a possibly null resource and logs an IOException instead of throwing it, so it can
     * sit in finally blocks without replacing the original exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger2.warn(TAG, "close input stream exception", e);
            }
        }
    }

    /**
     * Bytes free on the data partition: available blocks times block size, both held as long so
     * the product does not overflow on large volumes.
     */
    public static long getAvailableInternalSpace() {
        StatFs path = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = path.getBlockSize();
        long availableBlocks = path.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Extracts each entry of the stream under descDir, creating directories as needed and
     * overwriting existing files; the stream is not closed here. Entries that would land outside
     * descDir are skipped without failing the rest of the extraction.
     */
    public static void unZip(ZipInputStream inputStream, String descDir) throws Exception {
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        // The canonical form resolves "." and ".." and symbolic links, so the containment check
        // compares real paths.
        String canonicalDescDir = pathFile.getCanonicalPath();

        byte[] buf = new byte[1024];
        ZipEntry zipEntry = inputStream.getNextEntry();
        while (zipEntry != null) {
            String fileName = zipEntry.getName();
            // Quick first filter for names such as "../x"; isInsideDir below catches any other
            // name that still resolves outside descDir.
            if (fileName.contains("../")) {
                zipEntry = inputStream.getNextEntry();
                continue;
            }
            File file = new File(descDir + File.separator + fileName);
            if (!isInsideDir(file, canonicalDescDir)) {
                zipEntry = inputStream.getNextEntry();
                continue;
            }
            // A directory entry only creates the directory; it has no data to copy.
            if (zipEntry.isDirectory()) {
                if (!file.exists()) {
                    file.mkdirs();
                }
                zipEntry = inputStream.getNextEntry();
                continue;
            }
            // Parent directories come from the output path because a zip need not list directory
            // entries before the files inside them.
            String outPath = file.getAbsolutePath();
            String outDir = outPath.substring(0, outPath.lastIndexOf(File.separator));
            File descDirFile = new File(outDir);
            if (!descDirFile.exists()) {
                descDirFile.mkdirs();
            }

            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                int len = 0;
                // read on a ZipInputStream returns -1 at the end of the current entry, so this
                // loop copies exactly one entry's data.
                while ((len = inputStream.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }
            } finally {
                closeQuietly(os);
            }

            inputStream.closeEntry();
            zipEntry = inputStream.getNextEntry();
        }

        inputStream.closeEntry();
    }

    /**
     * True when file's canonical path is canonicalDir itself or lies beneath it; the separator is
     * appended first so /data/app2 is not taken as inside /data/app.
     */
    private static boolean isInsideDir(File file, String canonicalDir) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        String prefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
        return canonicalPath.equals(canonicalDir) || canonicalPath.startsWith(prefix);
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the string's UTF-8 bytes, or "" for null or
     * empty input or any exception.
     */
    public static String md5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] resultBytes = digest.digest(str.getBytes("UTF-8"));
            String result = "";
            for (byte aResultBytes : resultBytes) {
                // Masking with 0xff turns the signed byte into 0 to 255; single digits are
                // zero-padded so byte 0x0a becomes "0a", not "a".
                String tmp = Integer.toHexString(0xff & aResultBytes);
                if (tmp.length() == 1) {
                    tmp = "0" + tmp;
                }
                result += tmp;
            }
            return result;
        } catch (Exception e) {
            Logger2.warn(TAG, "md5 exception", e);
        }
        return "";
    }


    /**
     * Removes one leading separator so the path can be used as relative, e.g. "/js/a.js" becomes
     * "js/a.js"; null or empty input is returned as is.
     */
    public static String formatPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }
        if (filePath.startsWith(File.separator)) {
            return filePath.substring(1);
        }
        return filePath;
    }

    /**
     * Rounds to two decimals half-up through BigDecimal, which starts from the float's exact
     * binary value; 2.346f becomes 2.35.
     */
    public static float formatFloat(float floatNum) {
        BigDecimal bigDecimal = new BigDecimal(floatNum);
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * A component counts as first update when the file manager reports the empty version "0.0.0"
     * for it.
     */
    public static boolean isFirstUpdate(String componentName) {
        return TextUtils.equals(EMPTY_VERSION, VitaContext.getVitaFileManager().getVersion(componentName));
    }

}
