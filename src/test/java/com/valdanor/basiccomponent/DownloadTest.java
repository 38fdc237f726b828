package com.valdanor.basiccomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import android.content.Context;

import com.valdanor.basiccomponent.download.DownloadManager;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadBatch;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadListener;
import com.valdanor.basiccomponent.net.DefaultNetDelegate;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.pinduoduo.appcontext.AppContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Downloads through the app's download service and the engine behind it, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private File saveDir;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        // as DownloadServiceImpl.initDownloadService sets the service up at app start
        DownloadManager.setNetDelegate(new DefaultNetDelegate() {
            @Override
            public Context getContext() {
                return AppContext.getApplication();
            }
        });
        IrisDownloadService.getInstance().setCallerManagerClass(DownloadManager.class);
        saveDir = new File(app.getFilesDir(), "saved");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            latch.await(20, TimeUnit.MILLISECONDS);
        }
        assertEquals("timed out", 0, latch.getCount());
    }

    private DownloadCaller<DownloadResponse> newCaller(String path) {
        return IrisDownloadService.getInstance().newCaller(new DownloadRequest.RequestBuilder()
                .setId(server.url(path).toString()).setUrl(saveDir.getAbsolutePath()).build());
    }

    /** Starts the caller; the latch opens once it completes, with its response in result. */
    private static CountDownLatch start(DownloadCaller<DownloadResponse> caller,
            AtomicReference<DownloadResponse> result) {
        CountDownLatch done = new CountDownLatch(1);
        caller.start(new DownloadCallback<DownloadResponse>() {
            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onCompleted(DownloadResponse response) {
                result.set(response);
                done.countDown();
            }
        });
        return done;
    }

    @Test
    public void aBatchSavesItsFilesAndEndsOnceWithAllResults() throws Exception {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("picture bytes"));
            urls.add(server.url("/media/" + i + ".jpg").toString());
        }
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger ends = new AtomicInteger();
        AtomicReference<List<String>> succeeded = new AtomicReference<>();
        // the batch DownloadServiceImpl.downloadMedia builds
        DownloadBatch batch = new DownloadBatch.BatchBuilder().setUrl(saveDir.getAbsolutePath())
                .addIds(urls).setSaveDir("DownloadDialog").setWifiOnly(false).build();
        IrisDownloadService.getInstance().newBatchCaller(batch).attachListener(new DownloadListener() {
            @Override
            public void onStatusChanged(String id, DownloadResponse response, int from, int to) {
            }

            @Override
            public void onBatchStatusChanged(String id, List<String> successIds, List<String> failedIds) {
                ends.incrementAndGet();
                succeeded.compareAndSet(null, new ArrayList<>(successIds));
                done.countDown();
            }
        });
        await(done);
        Thread.sleep(200);
        assertEquals(1, ends.get());
        assertEquals(new HashSet<>(urls), new HashSet<>(succeeded.get()));
        File[] files = saveDir.listFiles();
        assertEquals(4, files.length);
        for (File file : files) {
            assertEquals("picture bytes", new String(Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void anEmptyBatchStillEnds() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<List<String>> succeeded = new AtomicReference<>();
        // the batch DownloadServiceImpl.downloadMedia builds for a page that lists no media
        DownloadBatch batch = new DownloadBatch.BatchBuilder().setUrl(saveDir.getAbsolutePath())
                .addIds(new ArrayList<>()).setSaveDir("DownloadDialog").setWifiOnly(false).build();
        IrisDownloadService.getInstance().newBatchCaller(batch).attachListener(new DownloadListener() {
            @Override
            public void onStatusChanged(String id, DownloadResponse response, int from, int to) {
            }

            @Override
            public void onBatchStatusChanged(String id, List<String> successIds, List<String> failedIds) {
                succeeded.set(new ArrayList<>(successIds));
                done.countDown();
            }
        });
        await(done);
        assertTrue(succeeded.get().isEmpty());
    }

    @Test
    public void aCallerHearsProgressAndCompletion() throws Exception {
        byte[] body = new byte[64 * 1024];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        CountDownLatch done = new CountDownLatch(1);
        AtomicLong progress = new AtomicLong();
        AtomicReference<DownloadResponse> result = new AtomicReference<>();
        newCaller("/big.bin").start(new DownloadCallback<DownloadResponse>() {
            @Override
            public void onProgress(long current, long total) {
                progress.set(current);
            }

            @Override
            public void onCompleted(DownloadResponse response) {
                result.set(response);
                done.countDown();
            }
        });
        await(done);
        assertEquals(8, result.get().getStatus());
        assertEquals(body.length, progress.get());
        assertArrayEquals(body, Files.readAllBytes(new File(result.get().getFileSavePath()).toPath()));
    }

    @Test
    public void aServerErrorEndsInFailure() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        AtomicReference<DownloadResponse> result = new AtomicReference<>();
        CountDownLatch done = start(newCaller("/missing.bin"), result);
        await(done);
        assertEquals(16, result.get().getStatus());
        assertNotEquals(0, result.get().getErrorCode());
    }

    @Test
    public void cancellingARunningDownloadEndsIt() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[256 * 1024]))
                .throttleBody(4 * 1024, 100, TimeUnit.MILLISECONDS));
        AtomicReference<DownloadResponse> result = new AtomicReference<>();
        DownloadCaller<DownloadResponse> caller = newCaller("/slow.bin");
        CountDownLatch done = start(caller, result);
        server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(300);
        caller.cancel();
        await(done);
        assertEquals(16, result.get().getStatus());
        assertTrue(result.get().getErrorMsg().contains("canceled"));
    }

    @Test
    public void aDownloadStoppedByPauseAllGoesOnAfterResumeAll() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[256 * 1024]))
                .throttleBody(4 * 1024, 100, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[256 * 1024])));
        AtomicReference<DownloadResponse> result = new AtomicReference<>();
        DownloadCaller<DownloadResponse> caller = newCaller("/slow2.bin");
        CountDownLatch done = start(caller, result);
        server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(300);
        // resumeAll comes while the paused run is still ending
        downloader.IrisManager.getInstance().getDispatcher().pauseAll();
        downloader.IrisManager.getInstance().getDispatcher().resumeAll();
        await(done);
        assertEquals(8, result.get().getStatus());
    }
}
