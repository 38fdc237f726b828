/*
 * Serves almighty model packages from files bundled in the app's assets instead of downloading
 * them. getPath does the core work. For its single supported key, it unpacks the matching asset
 * zip into filesDir/component/<key> on first use and returns that directory. For any other key it
 * returns "". Each download overload ends in the four-argument download, which asks getPath for
 * each package, so a download call can trigger the unpacking. The version, update-state and
 * blacklist methods return fixed values or do nothing.
 */
package com.melnodex.tuanzhang.almighty;

import android.content.Context;

import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;
import com.valdanor.almighty.util.ZipUtils;
import com.valdanor.logger.Logger2;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class AlmightyFileSystemImpl implements AlmightyFileSystem {
    private Context context;
    public AlmightyFileSystemImpl(Context context) {
        this.context = context;
    }

    @Override
    public void download(String packageLib, AlmightyFileDownloadListener listener) {
        // A single name is wrapped in a one-element list and requested with background set to
        // false.
        download(Collections.singletonList(packageLib), listener, false);
    }

    public void download(List<String> packages, AlmightyFileDownloadListener listener,
                              boolean background) {
        download(packages, listener, background, null);
    }

    @Override
    public void downloadAll(List<String> packages,
                               AlmightyFileDownloadListener listener,
                               boolean background, String version) {
        // The version is passed along, but the four-argument download never reads it.
        download(packages, listener, background, version);
    }

    /**
     * Nothing is fetched from a server: a package succeeds when getPath can provide it from the
     * bundled assets, and fails otherwise.
     */
    @Override
    public void download(List<String> packages,
                               AlmightyFileDownloadListener listener,
                               boolean background, String version) {
        for (String name : packages) {
            // The listener is called exactly once per name, in list order. An empty list produces
            // no callbacks.
            if (getPath(name).isEmpty()) {
                listener.onFailed(name);
            } else {
                listener.onSuccess(name);
            }
        }
    }

    @Override
    public String getPath(String key) {
        // Any key other than this one yields "", so download reports it as failed.
        if (!key.equals("com.valdanor.pinduoduo.almighty.model.faceantispoofing")) {
            return "";
        }
        String rootPath = context.getFilesDir().getPath() + "/component/";
        String destPath = rootPath + key;
        // An existing destination directory is taken as proof of an earlier unpack, so later calls
        // skip both the copy and the unzip.
        if (new File(destPath).exists()) {
            Logger2.info("DDTZ.AlmightyFileSystemImpl", "%s has init", destPath);
            return destPath;
        }
        File root = new File(rootPath);
        if (!root.exists()) {
            // If the directory cannot be created, opening the output file fails inside
            // copyStreamToFile. That makes it return false, the zip file is then missing, and the
            // check below returns "".
            root.mkdirs();
        }
        try {
            String zipName = "com.valdanor.pinduoduo.almighty.model.faceantispoofing.zip";
            String zipPath = rootPath + zipName;
            InputStream inputStream = context.getResources().getAssets().open(zipName);
            Logger2.info("DDTZ.AlmightyFileSystemImpl", "now copy assets to:%s", zipPath);
            // The boolean result is ignored, because the existence check that follows decides
            // whether the copy produced a usable zip.
            copyStreamToFile(inputStream, zipPath);
            File zipPathFile = new File(zipPath);
            if (!zipPathFile.exists()) {
                Logger2.error("DDTZ.AlmightyFileSystemImpl", "zipPath copy failed");
                return "";
            }
            Logger2.info("DDTZ.AlmightyFileSystemImpl", "now unzip to :%s", destPath);
            // Unpacks into destPath, the same path the early-return check tests, so a successful
            // unzip here makes future calls return immediately.
            ZipUtils.unzip(zipPath, destPath);
            Logger2.info("DDTZ.AlmightyFileSystemImpl", "unZip success");
            // Deletes the copied zip after extraction, which leaves only the unpacked directory
            // under the component folder.
            SensitiveApiGuard.deleteFile(zipPathFile);
            return destPath;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Copies the stream in 8 KB chunks and returns true only when reading, writing and both closes
     * succeed. Any exception is logged and gives false. The finally block closes both streams
     * quietly, so the failure path releases them as well.
     */
    private static boolean copyStreamToFile(InputStream in, String fileName) {
        FileOutputStream fostream = null;
        try {
            fostream = new FileOutputStream(fileName);
            byte[] buffer = new byte[8192];
            int bytesRead;
            // The loop ends when read returns -1 at the end of the stream, and also on a
            // zero-length read.
            while ((bytesRead = in.read(buffer)) > 0) {
                fostream.write(buffer, 0, bytesRead);
            }
            in.close();
            fostream.close();
            return true;
        } catch (Exception e) {
            Logger2.error("DDTZ.AlmightyFileSystemImpl", "copyAndClose " + e);
            return false;
        } finally {
            com.melvetor.android.common.netinfo.CloseUtils.closeQuietly(in);
            com.melvetor.android.common.netinfo.CloseUtils.closeQuietly(fostream);
        }
    }

    @Override
    public void addBlacklist(List<String> list) {

    }

    @Override
    public String getVersion(String key) {
        // Returns the same version string for every key.
        return "0.9.0";
    }

    @Override
    public boolean isUpdating(String key) {
        return false;
    }

    @Override
    public void removeBlacklist(List<String> list) {

    }
}
