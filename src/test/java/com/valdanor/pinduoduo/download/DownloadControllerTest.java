package com.valdanor.pinduoduo.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.melnodex.tuanzhang.download.DownloadServiceHelper;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.internal.AppToolsImpl;
import com.valdanor.pinduoduo.download.entity.ResourceInfo;
import com.valdanor.pinduoduo.download.util.Md5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** DownloadControllerImpl over the app's download service, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    static class Resource extends ResourceInfo {
    }

    /** A task the way the controller's callers describe one: a resource, a key and a callback. */
    static class Task implements DownloadTask<Resource> {
        final Resource resource = new Resource();
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        String key;

        @Override public Resource getResource() { return resource; }
        @Override public String getFileName() { return "package.bin"; }
        @Override public String getDownloadKey() { return key; }
        @Override public boolean isCancelled() { return false; }
        @Override public void onDownloaded(DownloadInfo info) { events.add(info); }
        @Override public void onError(Exception e) { events.add(e); }
        @Override public boolean isNewVersion(DownloadInfo info) { return false; }
        @Override public int getDownloadType() { return -1; }
        @Override public void setTaskId(String taskId) { key = taskId; }

        @Override
        public DownloadCallback<DownloadResponse> getCallback() {
            return new DownloadCallback<DownloadResponse>() {
                @Override public void onProgress(long current, long total) { }
                @Override public void onCompleted(DownloadResponse response) { events.add(response); }
            };
        }
    }

    @Test
    public void downloadsOnceThenReusesTheVerifiedFile() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Foundation.setAppToolsImplClz(AppToolsImpl.class);
        Foundation.init((msg, e) -> { }, app, () -> "pdd-1");
        DownloadServiceHelper.initDownloadService(app);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("package bytes"));
        server.start();
        try {
            DownloadControllerImpl controller = new DownloadControllerImpl(app);
            Task task = new Task();
            task.resource.url = server.url("/package.bin").toString();
            task.resource.buildNo = 7;
            File expected = File.createTempFile("expected", ".bin");
            Files.write(expected.toPath(), "package bytes".getBytes(StandardCharsets.UTF_8));
            task.resource.md5 = Md5Util.computeMd5(expected);

            assertTrue(controller.startDownload(task, true));
            DownloadResponse response = (DownloadResponse) task.events.poll(15, TimeUnit.SECONDS);
            assertNotNull(response);
            assertEquals(8, response.getStatus());
            assertTrue(response.getAppData().contains("\"build_no\":7"));
            File saved = new File(response.getFileSavePath());
            assertEquals(app.getFilesDir(), saved.getParentFile());
            assertEquals("package bytes", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

            DownloadController.DownloadInfo status = controller.getStatus(task.key);
            assertTrue(status.finished);
            assertEquals(saved.getAbsolutePath(), status.filePath);

            // the same key again: the finished file matches its md5 and is handed back, unfetched
            assertTrue(controller.startDownload(task, true));
            DownloadInfo reused = (DownloadInfo) task.events.poll(5, TimeUnit.SECONDS);
            assertEquals(saved.getAbsolutePath(), reused.getFilePath());
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }
}
