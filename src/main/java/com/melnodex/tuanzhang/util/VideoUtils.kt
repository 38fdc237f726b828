/*
 * Downloads each video URL in order into the photo directory, names the file by the URL's MD5 plus
 * its extension, and asks the album to index it. It returns false at the first checked failure,
 * keeping files already saved, and returns true only after every URL is written.
 */
package com.melnodex.tuanzhang.util

import android.content.Context
import android.text.TextUtils
import com.melnodex.tuanzhang.base.storage.AlbumRefreshUtils
import com.valdanor.logger.Logger2 as Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object VideoUtils {
    private const val TAG = "VideoUtils"
    suspend fun saveVideoList(context: Context, videoUrlList: List<String>):Boolean = withContext(
        Dispatchers.IO){
        if(videoUrlList.isEmpty()){
            return@withContext false
        }

        videoUrlList.forEach {
            // 文件后缀取自链接，缺省为 .mp4
            var suffix: CharSequence? = ".mp4"
            // The suffix runs from the last '.' in the URL's last path segment (query and
            // fragment excluded) to its end. With no dot there, or a dot at index 0, it stays .mp4.
            val urlPath = it.substringBefore('?').substringBefore('#')
            val dotIndex = urlPath.lastIndexOf(".")
            // For example .../clip.mov?x=1 gives .mov, while .../a.b/clip has its last dot before
            // the last slash and keeps .mp4.
            if(dotIndex > 0 && dotIndex > urlPath.lastIndexOf("/")){
                suffix = urlPath.subSequence(dotIndex, urlPath.length)
            }
            val dirName: String = AlbumRefreshUtils.getPhotoDir(context)
            if (TextUtils.isEmpty(dirName)) {
                Logger.error(TAG,"invalid dirName $dirName")
                return@withContext false
            }
            // Naming by the URL's MD5 maps the same URL to the same file, so saving it again
            // overwrites the earlier download.
            val videoFile = File(dirName, Md5Utils.md5(it) + suffix)
            // Canonical paths resolve .. segments and symbolic links, so this rejects any target
            // that would land outside the photo directory.
            if (!isInsideDir(File(dirName), videoFile)) {
                Logger.error(TAG, "invalid file path for $it")
                return@withContext false
            }
            if (!videoFile.exists()) {
                videoFile.createNewFile()
            }
            //下载
            val client: OkHttpClient =
                OkHttpClient()
            val request = Request.Builder().url(it).header("Connection", "close").build()
            var inputStream: InputStream? = null
            var fos: FileOutputStream? = null;
            var response:Response? = null
            try {
                response = client.newCall(request).execute()
                if (response == null) {
                    return@withContext false
                }
                if (!response.isSuccessful) {
                    return@withContext false
                }
                val body = response.body() ?: return@withContext false
                inputStream = body.byteStream()
                fos = FileOutputStream(videoFile)
                // Copies the body in 4 KB chunks until read returns -1 at end of stream;
                // FileOutputStream truncates any earlier content of the file.
                val buffer = ByteArray(1024 * 4);
                var len = inputStream.read(buffer);
                while (len != -1) {
                    fos.write(buffer, 0, len);
                    len = inputStream.read(buffer);
                }

                inputStream.close();
                fos.close();

                // Both refresh calls run only after the whole body has been written to the file.
                AlbumRefreshUtils.refreshAlbumWithBroadcast(context, videoFile.absolutePath)
                AlbumRefreshUtils.refreshVideoWithInsertDB(context, videoFile.absolutePath)
            } catch (e: IOException){
                Logger.info(TAG,e)
                return@withContext false
            }finally {
                // Runs on every exit from the try, including the early returns, so each response
                // is closed.
                response?.close()
            }
        }

        return@withContext true
    }

    /**
     * Appending the separator stops a sibling that shares the prefix from passing: for dir /a/dir,
     * /a/dirX/f is rejected while /a/dir/f is accepted.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }
}
