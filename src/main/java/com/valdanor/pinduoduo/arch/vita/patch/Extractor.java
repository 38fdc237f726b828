/*
 * Unpacks a bundled component from the app assets into a target directory, with one shared
 * implementation per format: plain folder copy, 7z, zip and Brotli, plus EMPTY, which always
 * throws. The archive variants open the asset through the application context's AssetManager, hand
 * the stream to the matching decoder, and close it in finally, so the stream is released whether
 * decoding succeeds or throws.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

import android.app.PddActivityThread;
import android.content.Context;

import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

import xmg.mobilebase.brotli.BrotliDecoder;
import xmg.mobilebase.sevenzip.SevenZipDecoder;

public interface Extractor {
    String TAG = "Vita.Extractor";

    /**
     * Used as a placeholder when no bundled format is found; its exception becomes the caller's
     * failure message.
     */
    Extractor EMPTY = new Extractor() {
        @Override
        public void extract(String assetFilePath, String unzipTargetDir) throws Exception {
            throw new Exception("empty extractor");
        }
    };

    Extractor flatExtractor = new Extractor() {
        @Override
        public void extract(String assetFilePath, String unzipTargetDir) throws Exception {
            // The asset path names a folder, so its files are copied rather than decoded.
            FileUtils.copyAssetsFiles(assetFilePath, unzipTargetDir);
        }
    };

    Extractor sevenZExtractor = new Extractor() {
        @Override
        public void extract(String assetFilePath, String unzipTargetDir) throws Exception {
            Context context = PddActivityThread.currentApplication().getApplicationContext();
            InputStream innerStream = null;
            try {
                innerStream = context.getAssets().open(assetFilePath);
                // The seven-zip decoder reads the raw asset stream and writes the entries under
                // the target directory.
                SevenZipDecoder.decompressToDir(innerStream, unzipTargetDir);
            } finally {
                VitaUtils.closeQuietly(innerStream);
            }
        }
    };


    Extractor zipExtractor = new Extractor() {
        @Override
        public void extract(String assetFilePath, String unzipTargetDir) throws Exception {
            Context context = PddActivityThread.currentApplication().getApplicationContext();
            InputStream innerStream = null;
            // Only the zip stream is closed in finally; the comment inside explains why that
            // covers the asset stream too.
            ZipInputStream innerZipStream = null;
            try {
                innerStream = context.getAssets().open(assetFilePath);
                innerZipStream = new ZipInputStream(innerStream);
                VitaUtils.unZip(innerZipStream, unzipTargetDir);
            } finally {
                //innerStream 会在closeZipInputStream里面关闭
                VitaUtils.closeQuietly(innerZipStream);
            }
        }
    };

    Extractor brotliExtractor = new Extractor() {
        @Override
        public void extract(String assetFilePath, String unzipTargetDir) throws Exception {
            Context context = PddActivityThread.currentApplication().getApplicationContext();
            InputStream innerStream = null;

            try {
                innerStream = context.getAssets().open(assetFilePath);
                // The Brotli decoder gets the raw asset stream and writes its output under the
                // target directory.
                BrotliDecoder.decompressToDir(innerStream, unzipTargetDir);
            } finally {
                VitaUtils.closeQuietly(innerStream);
            }
        }
    };

    /**
     * 从assets里面，拿到目标路径的压缩文件，进行解压；并提供unzipTargetDir进行存储
     * @param assetFilePath assets内的文件路径
     * @param unzipTargetDir 解压目标目录
     * @throws Exception 解压失败
     */
    void extract(String assetFilePath, String unzipTargetDir) throws Exception;
}
