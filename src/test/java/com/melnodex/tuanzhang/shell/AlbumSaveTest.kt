package com.melnodex.tuanzhang.shell

import com.melnodex.tuanzhang.base.storage.AlbumRefreshUtils
import com.melnodex.tuanzhang.util.Md5Utils
import com.melnodex.tuanzhang.util.VideoUtils
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Videos download into the album folder under their URL's hash; a failed download reports false. */
@RunWith(RobolectricTestRunner::class)
class AlbumSaveTest {
    @Test
    fun videosAreSavedIntoTheAlbum() = runBlocking {
        val server = MockWebServer()
        val bytes = ByteArray(10_000) { (it % 251).toByte() }
        server.enqueue(MockResponse().setBody(okio.Buffer().write(bytes)))
        server.enqueue(MockResponse().setResponseCode(404))
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val url = "http://localhost:" + server.port + "/clips/a.mp4"
            assertTrue(VideoUtils.saveVideoList(app, listOf(url)))
            val saved = File(AlbumRefreshUtils.getPhotoDir(app), Md5Utils.md5(url) + ".mp4")
            assertArrayEquals(bytes, saved.readBytes())

            assertFalse(VideoUtils.saveVideoList(app, listOf("http://localhost:" + server.port + "/clips/b.mp4")))

            // a link with no extension in its path is saved as .mp4
            server.enqueue(MockResponse().setBody(okio.Buffer().write(bytes)))
            val plain = "http://127.0.0.1:" + server.port + "/clips/c"
            assertTrue(VideoUtils.saveVideoList(app, listOf(plain)))
            assertArrayEquals(bytes, File(AlbumRefreshUtils.getPhotoDir(app), Md5Utils.md5(plain) + ".mp4").readBytes())

            assertFalse(VideoUtils.saveVideoList(app, emptyList()))
        } finally {
            server.shutdown()
        }
    }
}
