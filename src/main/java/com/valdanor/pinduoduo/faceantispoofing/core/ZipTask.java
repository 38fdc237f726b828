/*
 * Packs every file of a directory into one zip, encrypts the zip with a key and reports the
 * encrypted path through a callback. zipDirectoryAsync posts the work to the FAS worker pool, so
 * the callbacks run on that worker thread and not on the caller's. The zip is first written to
 * encryptFileName. CipherUtil then writes the encrypted result to zipFileName, and the
 * intermediate zip is removed. Source files are cleared one by one as each is added.
 */
package com.valdanor.pinduoduo.faceantispoofing.core;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.storage2.StorageDirs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 该类主要用做文件压缩处理，将多个文件压缩成一个zip文件
 */
public class ZipTask {

    /**
     * Returns at once; the outcome reaches the caller only through the callback.
     */
    public void zipDirectoryAsync(String salt, String srcDir, String encryptedFileName, String zipFileName, ZipCallback uploadCallback) {
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.FAS, "FaceAntiSpoofing.ZipUtil#zipMultiFile", () -> runZip(salt, srcDir, encryptedFileName, zipFileName, uploadCallback));
    }

    private void runZip(String salt, String srcDir, String encryptedFileName, String zipFileName, ZipCallback uploadCallback) {
        zipDirectory(salt, srcDir, encryptedFileName, zipFileName, uploadCallback);
    }

    /**
     * 将多个文件zip成一个文件
     *
     * @param key             key
     * @param srcDirPath      srcDirPath
     * @param encryptFileName encryptFileName
     * @param zipFileName     zipFileName
     * @param callback        callback
     */
    private void zipDirectory(String key, String srcDirPath, String encryptFileName, String zipFileName, ZipCallback callback) {

        try {
            Logger2.info("FaceAntiSpoofing.ZipUtil", "start zipping");
            // The output streams are opened before the source is checked. A source that is not a
            // directory throws, and the catch reports onZipFailure.
            FileUtil.createFile(encryptFileName);
            FileOutputStream fileOutputStream = new FileOutputStream(encryptFileName);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            // A single 1 KB buffer is reused to copy every entry.
            byte[] b = new byte[1024];
            File srcDirFile = new File(srcDirPath);
            if (!srcDirFile.isDirectory()) {
                throw new IllegalArgumentException(srcDirPath + " is not a directory!");
            }

            // 遍历文件夹下的文件，将该文件夹下所有文件压成一个文件
            File[] files = srcDirFile.listFiles();
            // When listFiles returns null, the loop and the close are skipped, and encryption
            // still runs on the intermediate file.
            if (files != null) {
                int sum = files.length;
                int num = 1;
                for (File file : files) {
                    // 读文件
                    FileInputStream fileInputStream = new FileInputStream(file);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                    // 写文件
                    zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
                    int read;
                    while ((read = bufferedInputStream.read(b)) != -1) {
                        zipOutputStream.write(b, 0, read);
                    }
                    Logger2.info("FaceAntiSpoofing.ZipUtil", num + " file is zipped, total file number is " + sum);
                    num++;
                    bufferedInputStream.close();
                    // 删除已压缩的源文件
                    StorageDirs.clear(file, "com.valdanor.pinduoduo.faceantispoofing.utils");
                }
                // Closing writes the end of the zip archive. Encrypting before the close would
                // read an incomplete file.
                zipOutputStream.close();
            }

            boolean isSuccess = CipherUtil.encryptFile(key, encryptFileName, zipFileName);
            if (isSuccess) {
                callback.onZipSuccess(zipFileName);
            } else {
                callback.onZipFailure();
            }
            // 删除压缩文件
            FileUtil.removeFile(encryptFileName);

        } catch (Exception e) {
            // Every exception, including the not-a-directory check, ends here with onZipFailure.
            Logger2.info("FaceAntiSpoofing.ZipUtil", "zip file failed : " + e);
            callback.onZipFailure();
        }

    }

    /**
     * ZipCallback
     */
    public interface ZipCallback {

        /**
         * success callback
         *
         * @param zipFile zipFile
         */
        void onZipSuccess(String zipFile);

        /**
         * failed callback
         */
        void onZipFailure();
    }


}
