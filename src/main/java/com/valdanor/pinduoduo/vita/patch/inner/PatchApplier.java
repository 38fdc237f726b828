/*
 * Rebuilds a new folder from an old folder plus one patch file, which may be a PatchStreamReader
 * archive, a zip or a Brotli archive, and may first need AES decryption. Each apply method opens
 * three separate streams over the same patch file and advances them entry by entry in lockstep. It
 * skips directories and names containing "../". Entries ending in .diff are merged with the
 * matching old file through PatchEngine, and other entries are copied as is. A .md5checker entry
 * is parsed and kept so later diff entries whose existing target already matches can be skipped.
 * currentPath and diffLength track the entry in progress for error reports.
 */
package com.valdanor.pinduoduo.vita.patch.inner;

import com.google.a.f;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.vita.patch.listener.PatchCostListener;
import com.valdanor.pinduoduo.vita.patch.b.PatchException;
import com.valdanor.pinduoduo.vita.patch.b.PatchFailure;
import com.valdanor.pinduoduo.vita.patch.b.PatchReadException;
import com.valdanor.pinduoduo.vita.patch.b.ZipFormatException;
import com.valdanor.pinduoduo.vita.patch.c.FileUtils2;
import com.valdanor.pinduoduo.vita.patch.c.IoUtils;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;
import com.valdanor.pinduoduo.vita.patch.c.StringUtils;
import xmg.mobilebase.patch.PatchEngine;
import xmg.mobilebase.brotli.BrotliEntry;
import xmg.mobilebase.brotli.BrotliStreamReader;
import xmg.mobilebase.archive.PatchStreamEntry;
import xmg.mobilebase.archive.PatchStreamReader;
import xmg.mobilebase.archive.exception.CorruptedInputException;
import xmg.mobilebase.archive.util.FileHelper;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All apply methods on one instance share md5Checker, md5Packs, diffLength and currentPath, and
 * none of them resets these fields between calls.
 */
public class PatchApplier {
    /**
     * Keyed by the relative new path (parentDir/rightName) of each diff entry whose left and right
     * names are equal. The value is the pack listed by md5Checker for that path, or null when no
     * checker was loaded or it has no entry.
     */
    private Map<String, Md5Checker.Md5Pack> md5Packs;
    private VitaCipher keyProvider;

    /**
     * Length of the old file used by the diff in progress. It is 0 when that old file is missing
     * and -1 until the first diff is reached. Failures carry this value.
     */
    private long diffLength = -1;
    /**
     * Set from the most recently read .md5checker entry. While it is null, no diff target is ever
     * checked or skipped.
     */
    private Md5Checker md5Checker = null;
    /**
     * Name of the last entry handed to buildPatchedFile, reported with any failure.
     */
    private String currentPath;

    /**
     * Optional. When it is null, timings are measured but not reported.
     */
    private PatchCostListener listener;

    public void setListener(PatchCostListener listener) {
        this.listener = listener;
    }

    public PatchApplier(VitaCipher secureKeyProvider) {
        this.md5Packs = new HashMap<>();
        this.keyProvider = secureKeyProvider;
    }

    /**
     * Requires an existing, non-empty patch file and non-null folders, or it throws before opening
     * anything. Corrupt archive data surfaces as ZipFormatException, a PatchFailure is rethrown
     * with the current path and old length attached, and other IO errors become
     * PatchReadException.
     */
    public void apply7zPatch(String oldFolder, String patchFilePath, String newFolder, int patchType, String secureKey) throws PatchReadException, FileNotFoundException, ZipFormatException, PatchException, PatchFailure {
        File patchFile = new File(patchFilePath);
        if (!patchFile.exists() || patchFile.length() <= 0) {
            throw new FileNotFoundException("7z diff not found");
        }
        if (oldFolder == null || newFolder == null) {
            throw new IllegalArgumentException("oldPath or newPath can not be null");
        }

        PatchStreamReader streamReader = null;
        PatchStreamReader streamReaderOld = null;
        PatchStreamReader streamReaderNew = null;

        CorruptedInputException cie = null;
        IOException ioe = null;
        PatchFailure pe = null;

        try {
            // Each reader gets its own decrypted stream over the same file. All three stay on the
            // same entry, so PatchEngine can read the same entry data through three independent
            // positions.
            streamReader = new PatchStreamReader(buildInputStream(patchFile, patchType, secureKey));
            streamReaderOld = new PatchStreamReader(buildInputStream(patchFile, patchType, secureKey));
            streamReaderNew = new PatchStreamReader(buildInputStream(patchFile, patchType, secureKey));

            long t1 = System.currentTimeMillis();
            PatchStreamEntry streamEntry;
            while ((streamEntry = streamReader.nextEntry()) != null) {
                String name = streamEntry.getName();
                // The old and new readers advance before the skip checks, so skipped entries keep
                // them aligned as well.
                streamReaderOld.nextEntry();
                streamReaderNew.nextEntry();
                if (streamEntry.isDirectory()) {
                    continue;
                }
                // Entry names that could climb out of newFolder are dropped, though their readers
                // have already advanced with the others.
                if (name.contains("../")) {
                    continue;
                }

                currentPath = name;
                File targetFile = buildPatchedFile(streamReader, streamReaderOld, streamReaderNew, name, oldFolder, newFolder, patchType);
                // Runs after the file is written, so a .md5checker entry is read from its
                // extracted copy in newFolder.
                readPatchMetadata(targetFile, name);
            }
            long t2 = System.currentTimeMillis();
            if (listener != null) {
                listener.onDecompress(t2 - t1);
            }
        } catch (CorruptedInputException e) {
            cie = e;
        } catch (PatchFailure e) {
            pe = e;
        } catch (IOException e) {
            ioe = e;
        } finally {
            // Closing happens before the error branches below, so readers are released even when
            // the exception is rethrown.
            IoUtils.closeQuietly(streamReader);
            IoUtils.closeQuietly(streamReaderOld);
            IoUtils.closeQuietly(streamReaderNew);
        }
        // At most one of the three captured exceptions is set, since each catch ends the loop.
        // CorruptedInputException is replaced by a ZipFormatException that keeps only the log
        // record of the cause.
        if (cie != null) {
            Logger2.warn("Vita.Patcher", String.format("applyZipPatch failed, CorruptedInputException %s", cie.getMessage()), cie);
            throw new ZipFormatException();
        } else if (pe != null) {
            Logger2.warn("Vita.Patcher", String.format("applyZipPatch failed, ZipPatchException %s", pe.getMessage()), pe);
            pe.setFileInfo(currentPath, diffLength);
            throw pe;
        } else if (ioe != null) {
            Logger2.warn("Vita.Patcher", String.format("applyZipPatch failed, IOException %s", ioe.getMessage()), ioe);
            throw new PatchReadException(ioe, currentPath, diffLength, patchType, secureKey);
        }
    }

    /**
     * Returns a buffered stream over the file that the caller must close. Type 1 wraps it in
     * AES/CBC/PKCS5Padding decryption, and every other type value returns the stream unencrypted.
     */
    private InputStream buildInputStream(File file, int type, String secureKey) throws FileNotFoundException, PatchException {
        FileInputStream inputStream = new FileInputStream(file);
        InputStream inputStreamBufferedAndCipher = new BufferedInputStream(inputStream);
        // normal secure type
        if (type == 1) {
            Logger2.info("Vita.Patcher", "handle encrypted component.");
            try {
                long t1 = System.currentTimeMillis();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The secureKey string is resolved to key bytes by the provider. A null or empty
                // result is rejected, and that rejection, like any other failure here, is caught
                // below and rethrown as a new PatchException carrying only the message.
                byte[] normalSecureKey = keyProvider.getSecureKey(secureKey);
                if (normalSecureKey == null || normalSecureKey.length <= 0) {
                    throw new PatchException("Empty normalSecureKey");
                }
                IvParameterSpec algorithmParameterSpec = new IvParameterSpec(new byte[16]);
                // Only the first 16 bytes of the key are used, giving an AES-128 key whatever the
                // provider's key length.
                SecretKeySpec secureKeySpec = new SecretKeySpec(Arrays.copyOfRange(normalSecureKey, 0, 16), "AES");
                cipher.init(Cipher.DECRYPT_MODE, secureKeySpec, algorithmParameterSpec);
                // Decryption happens lazily as readers pull bytes, so onDecrypt receives only the
                // cipher setup time, while the decryption cost falls inside the onDecompress time.
                inputStreamBufferedAndCipher = new CipherInputStream(inputStreamBufferedAndCipher, cipher);
                long t2 = System.currentTimeMillis();
                if (listener != null) {
                    listener.onDecrypt(t2 - t1);
                }
            } catch (Exception e) {
                Logger2.warn("Vita.Patcher", String.format("buildInput failed, IOException %s", e.getMessage()), e);
                throw new PatchException(e.getMessage());
            }
        }
        return inputStreamBufferedAndCipher;
    }

    /**
     * Same lockstep scheme with ZipInputStream. Unlike the other two formats, it does not check
     * the folders for null. Its timer starts before the streams are opened, so onDecompress here
     * also includes stream and cipher setup, and no CorruptedInputException branch exists.
     */
    public void applyZipPatch(String oldFolder, String patchFilePath, String newFolder, int patchType, String secureKey) throws PatchReadException, FileNotFoundException, PatchException, PatchFailure {
        File patchFile = new File(patchFilePath);
        if (!patchFile.exists() || patchFile.length() <= 0) {
            throw new FileNotFoundException("zip diff not found");
        }
        long t1 = System.currentTimeMillis();

        ZipInputStream zo1 = null;
        ZipInputStream zo2 = null;
        ZipInputStream zo3 = null;

        PatchFailure pe = null;
        IOException ioe = null;
        try {
            zo1 = new ZipInputStream(buildInputStream(patchFile, patchType, secureKey));
            zo2 = new ZipInputStream(buildInputStream(patchFile, patchType, secureKey));
            zo3 = new ZipInputStream(buildInputStream(patchFile, patchType, secureKey));

            ZipEntry curZipEntry;
            while ((curZipEntry = zo1.getNextEntry()) != null) {
                String name = curZipEntry.getName();
                // The second and third streams are advanced before the skip checks so every stream
                // stays on the same entry.
                zo2.getNextEntry();
                zo3.getNextEntry();
                if (curZipEntry.isDirectory()) {
                    continue;
                }

                if (name.contains("../")) {
                    continue;
                }
                currentPath = name;
                File targetFile = buildPatchedFile(zo1, zo2, zo3, name, oldFolder, newFolder, patchType);
                readPatchMetadata(targetFile, name);
            }
            long t2 = System.currentTimeMillis();
            if (listener != null) {
                listener.onDecompress(t2 - t1);
            }
        } catch (PatchFailure e) {
            pe = e;
        } catch (IOException e) {
            ioe = e;
        } finally {
            IoUtils.closeQuietly(zo1);
            IoUtils.closeQuietly(zo2);
            IoUtils.closeQuietly(zo3);
        }
        if (pe != null) {
            Logger2.warn("Vita.Patcher", String.format("applyZipPatchMemOpt failed, ZipPatchException %s", pe.getMessage()), pe);
            pe.setFileInfo(currentPath, diffLength);
            throw pe;
        } else if (ioe != null) {
            Logger2.warn("Vita.Patcher", String.format("applyZipPatchMemOpt failed, ZipPatchException %s", ioe.getMessage()), ioe);
            throw new PatchReadException(ioe, currentPath, diffLength, patchType, secureKey);
        }

    }

    /**
     * Mirrors apply7zPatch with BrotliStreamReader, including the same preconditions and error
     * mapping.
     */
    public void applyBrPatch(String oldFolder, String patchFilePath, String newFolder, int patchType, String secureKey) throws PatchReadException, FileNotFoundException, ZipFormatException, PatchException, PatchFailure {

        File patchFile = new File(patchFilePath);
        if (!patchFile.exists() || patchFile.length() <= 0) {
            throw new FileNotFoundException("br diff not found");
        }
        if (oldFolder == null || newFolder == null) {
            throw new IllegalArgumentException("oldPath or newPath can not be null");
        }

        BrotliStreamReader streamReader = null;
        BrotliStreamReader streamReaderOld = null;
        BrotliStreamReader streamReaderNew = null;

        CorruptedInputException cie = null;
        IOException ioe = null;
        PatchFailure pe = null;

        try {
            streamReader = new BrotliStreamReader(buildInputStream(patchFile, patchType, secureKey));
            streamReaderOld = new BrotliStreamReader(buildInputStream(patchFile, patchType, secureKey));
            streamReaderNew = new BrotliStreamReader(buildInputStream(patchFile, patchType, secureKey));

            long t1 = System.currentTimeMillis();
            BrotliEntry streamEntry;
            while ((streamEntry = streamReader.nextEntry()) != null) {
                String name = streamEntry.getName();
                // As in the other two formats, all three readers advance before the skip checks,
                // so skipped entries keep them aligned as well.
                streamReaderOld.nextEntry();
                streamReaderNew.nextEntry();

                if (streamEntry.isDirectory()) {
                    continue;
                }
                if (name.contains("../")) {
                    continue;
                }

                currentPath = name;
                File targetFile = buildPatchedFile(streamReader, streamReaderOld, streamReaderNew, name, oldFolder, newFolder, patchType);
                readPatchMetadata(targetFile, name);
            }
            long t2 = System.currentTimeMillis();
            if (listener != null) {
                listener.onDecompress(t2 - t1);
            }
        } catch (CorruptedInputException e) {
            cie = e;
        } catch (PatchFailure e) {
            pe = e;
        } catch (IOException e) {
            ioe = e;
        } finally {
            IoUtils.closeQuietly(streamReader);
            IoUtils.closeQuietly(streamReaderOld);
            IoUtils.closeQuietly(streamReaderNew);
        }
        if (cie != null) {
            Logger2.warn("Vita.Patcher", String.format("applyBrPatchMemOpt failed, CorruptedInputException %s", cie.getMessage()), cie);
            throw new ZipFormatException();
        } else if (pe != null) {
            Logger2.warn("Vita.Patcher", String.format("applyBrPatchMemOpt failed, ZipPatchException %s", pe.getMessage()), pe);
            pe.setFileInfo(currentPath, diffLength);
            throw pe;

        } else if (ioe != null) {
            Logger2.warn("Vita.Patcher", String.format("applyBrPatchMemOpt failed, IOException %s", ioe.getMessage()), ioe);
            throw new PatchReadException(ioe, currentPath, diffLength, patchType, secureKey);
        }
    }

    /**
     * A null target means buildPatchedFile skipped an already matching file with the flag off, so
     * nothing is recorded for that entry.
     */
    private void readPatchMetadata(File target, String name) throws IOException {
        if (target == null) {
            return;
        }
        // The name is tested on the written file, and a parse result of null leaves any earlier
        // checker in place.
        if (target.getName().endsWith(".md5checker")) {
            String json = FileUtils2.readText(target);
            Md5Checker md5Checker = IoUtils.fromJson(new f(), json, Md5Checker.class);
            if (md5Checker != null) {
                this.md5Checker = md5Checker;
            }
        }
        if (name.endsWith(".diff")) {
            PatchApplier.DiffPathInfo diffPathInfo = new PatchApplier.DiffPathInfo(name);
            // Example: "res/app.js-app.js.diff" gives leftName and rightName "app.js" and
            // parentDir "res", so the key is "res" + separator + "app.js". A diff between
            // differently named files records nothing.
            if (IoUtils.isSameString(diffPathInfo.leftName, diffPathInfo.rightName)) {
                String fileName;
                if (IoUtils.isEmptyString(diffPathInfo.parentDir)) {
                    fileName = diffPathInfo.rightName;
                } else {
                    fileName = diffPathInfo.parentDir + File.separator + diffPathInfo.rightName;
                }
                md5Packs.put(fileName,
                        md5Checker == null || md5Checker.md5PackMap == null
                                ? null
                                : md5Checker.md5PackMap.get(fileName));
            }
        }
    }

    /**
     * Copies the stream into newFile.temp and then renames it over newFile, so newFile is only
     * replaced after the copy has completed without an exception.
     */
    private void writeToFile(InputStream in, File newFile) throws IOException {
        if (in == null || newFile == null) {
            throw new IOException("in or newFile is null");
        }
        String tempFilePath = newFile.getPath() + ".temp";
        File tempFile = new File(tempFilePath);
        if (tempFile.exists() && !SensitiveApiGuard.deleteFile(tempFile)) {
            return;
        }
        FileOutputStream output = null;
        try {
            tempFile = new File(tempFilePath);
            if (!tempFile.exists()) {
                FileHelper.ensureFile(tempFile);
            }
            output = new FileOutputStream(tempFile);
            byte[] buf = new byte[1024];
            int c;
            while ((c = in.read(buf)) != -1) {
                output.write(buf, 0, c);
            }
            output.flush();
        } finally {
            FileHelper.closeQuietly(output);
        }

        // Guards against the temp file vanishing between the write and the rename.
        if (!tempFile.exists()) {
            throw new IOException("Fail to write patched temp file");
        }
        //文件获取成功后重命名
        if (newFile.exists() && newFile.length() > 0) {
            if (SensitiveApiGuard.deleteFile(newFile)) {
                tempFile.renameTo(newFile);
            }
        } else {
            tempFile.renameTo(newFile);
        }
    }

    /**
     * Writes one entry into newBundleFolder and returns the written file. For a diff whose target
     * already matches md5Checker, it returns the existing file or null without patching, depending
     * on an A/B flag.
     */
    private File buildPatchedFile(InputStream in, InputStream oldPatchIn, InputStream newPatchIn, String name, String oldBundleFolder, String newBundleFolder, int type) throws IOException, PatchFailure {
        File targetFile = null;

        if (name.endsWith(".diff")) {
            PatchApplier.DiffPathInfo diffPathInfo = new PatchApplier.DiffPathInfo(name);
            // 此处根据md5去判断是否跳过替换
            String newZipPath;
            // Example: with parentDir "res" and rightName "app.js", the target is
            // newBundleFolder/res/app.js. With an empty parentDir, the target is directly under
            // newBundleFolder.
            if ("".equals(diffPathInfo.parentDir)) {
                newZipPath = newBundleFolder + File.separator + diffPathInfo.rightName;
            } else {
                newZipPath = newBundleFolder + File.separator + diffPathInfo.parentDir + File.separator + diffPathInfo.rightName;
            }
            targetFile = new File(newZipPath);
            if (md5Checker != null && targetFile.exists()) {
                try {
                    // For targets ending in ".new", the lookup key is reduced to the path relative
                    // to newBundleFolder. For other targets, the full path built above is the key.
                    if (newZipPath.endsWith(".new")) {
                        if ("".equals(diffPathInfo.parentDir)) {
                            newZipPath = diffPathInfo.rightName;
                        } else {
                            newZipPath = diffPathInfo.parentDir + File.separator + diffPathInfo.rightName;
                        }
                    }
                    Md5Checker.Md5Pack md5Pack = null;
                    if (md5Checker.md5PackMap != null) {
                        md5Pack = md5Checker.md5PackMap.get(newZipPath);
                    }

                    // A skip needs a listed pack whose length and MD5 both match the file already
                    // on disk.
                    if (md5Pack != null && md5Pack.length == targetFile.length()
                            && IoUtils.isSameString(md5Pack.md5, Md5Util.md5OfFile(targetFile))) {
                        // When the flag is on, the existing file is returned so readPatchMetadata
                        // still records it. When it is off, null makes readPatchMetadata ignore
                        // the entry.
                        boolean isFlowAnalyse = AbTestManager.getInstance().isFlowControl("ab_vita_patch_skip_old_file_5890", true);
                        if (isFlowAnalyse) {
                            return targetFile;
                        } else {
                            return null;
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // The old file is leftName inside the same parentDir under oldBundleFolder, and
            // parentDir is always joined in, even when it is empty.
            String oldZipPath = oldBundleFolder + File.separator + diffPathInfo.parentDir + File.separator + diffPathInfo.leftName;
            File oldFile = new File(oldZipPath);
            // diffLength is set to 0 before throwing so the FileNotFoundException's path report
            // shows no old data. The caller maps it to PatchReadException.
            if (!oldFile.exists()) {
                this.diffLength = 0;
                throw new FileNotFoundException();
            }
            this.diffLength = oldFile.length();
            FileInputStream oldPack = null;
            FileOutputStream targetBundle = null;

            try {
                if (!targetFile.exists()) {
                    FileHelper.ensureFile(targetFile);
                }
                targetBundle = new FileOutputStream(targetFile);
                oldPack = new FileInputStream(oldFile);
                // Writes directly into targetFile, without the temp-and-rename step used for plain
                // entries. A failed patch can therefore leave a partial target.
                PatchEngine.applyPatch(oldPack, in, oldPatchIn, newPatchIn, targetBundle, oldFile);
            } finally {
                IoUtils.closeQuietly(targetBundle);
                IoUtils.closeQuietly(oldPack);
            }
        } else {
            // Non-diff entries keep their archive path beneath newBundleFolder.
            targetFile = new File(newBundleFolder + File.separator + name);

            writeToFile(in, targetFile);
        }
        return targetFile;
    }

    /**
     * Splits a diff entry path into folder and the two file names encoded in its base name. Paths
     * that are empty or lack ".diff" leave every field null.
     */
    static class DiffPathInfo {
        String baseName;
        String parentDir;
        String leftName;
        String fileName;
        String rightName;


        DiffPathInfo(String path) {
            if (StringUtils.isEmpty(path) || !path.endsWith(".diff")) {
                return;
            }
            // Example: "res/app.js-app.js.diff" gives fileName "app.js-app.js.diff", parentDir
            // "res" and baseName "app.js-app.js" (13 chars). The split uses File.separator, so the
            // example assumes "/".
            fileName = path.substring(path.lastIndexOf(File.separator) + 1);
            parentDir = "";
            if (path.lastIndexOf(File.separator) >= 0) {
                parentDir = path.substring(0, path.lastIndexOf(File.separator));
            }
            baseName = fileName.substring(0, fileName.lastIndexOf("."));
            // The base name is cut at its middle and the single middle character is dropped. For
            // 13 chars, leftName is chars 0 to 5 ("app.js") and rightName starts at index 7
            // ("app.js"), so both names must have equal length.
            leftName = baseName.substring(0, baseName.length() / 2);
            rightName = baseName.substring(baseName.length() / 2 + 1);
        }
    }
}
