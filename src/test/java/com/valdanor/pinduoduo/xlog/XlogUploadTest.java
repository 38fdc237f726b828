package com.valdanor.pinduoduo.xlog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodex.api.LogHelper;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.tencent.mars.xlog.PLog;
import com.valdanor.logger.Logger2;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's log upload (LogHelper.uploadLog): today's main-process xlog file goes through the
 * upload service to the log upload host, here a local server reached through the test host
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
// The xlog uploader keeps its settings in statics, so this test gets a sandbox of its own.
@Config(instrumentedPackages = {"com.valdanor.pinduoduo.xlog"})
public class XlogUploadTest {
    private final MockWebServer server = new MockWebServer();
    private final LinkedBlockingQueue<String> uploads = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        System.clearProperty("tz.test.host");
        server.shutdown();
    }

    @Test
    public void todaysLogFileIsUploaded() throws Exception {
        serveUploads(server, uploads);
        // TzApp has started the log service (xlog and its uploader) and the upload service.
        Logger2.info("XlogUploadTest", "a line for the log file");
        // a day's worth of lines, so the upload's own progress lines reach the file as it streams
        for (int i = 0; i < 1000; i++) {
            Logger2.info("XlogUploadTest", "line " + i + " " + "0123456789".repeat(100));
        }
        // The native xlog writes its buffer to the day's file on its own; the stand-in on a flush.
        PLog.appenderFlush(true);

        LogHelper.uploadLog("", "trace-1");

        String upload = uploads.poll(20, TimeUnit.SECONDS);
        assertNotNull(upload);
        assertTrue(upload.contains("main_"));
        assertTrue(upload.contains("a line for the log file"));
        // the body the server took by its declared length is whole: it ends with the closing boundary
        assertTrue(upload.endsWith(upload.substring(0, upload.indexOf("\r\n")) + "--\r\n"));
    }

    @Test
    public void aFailedForceUploadIsRetried() throws Exception {
        serveUploads(server, uploads);
        // the host fails every call until the test lets it through
        AtomicBoolean failing = new AtomicBoolean(true);
        Dispatcher served = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return failing.get() ? new MockResponse().setResponseCode(500) : served.dispatch(request);
            }
        });
        Logger2.info("XlogUploadTest", "a line for the forced upload");
        PLog.appenderFlush(true);

        LinkedBlockingQueue<Boolean> completions = new LinkedBlockingQueue<>();
        XlogUploader.newRequestBuilder("force-1")
                .setTags(new String[]{"main"})
                .addDateKey(System.currentTimeMillis())
                .setAutoRetry(false)
                .setForceUpload(true)
                .setListener(new XlogUploadListener() {
                    @Override
                    public void onProgress(long progress, long total) {
                    }

                    @Override
                    public void onComplete(boolean hasError, Map<String, String> errMsgMap, Map<String, String> successMsgMap) {
                        completions.add(hasError);
                    }

                    @Override
                    public void onFinish() {
                    }
                })
                .submit();
        // the first attempt ends with its one file failed
        assertNotNull(completions.poll(60, TimeUnit.SECONDS));

        // the server is back; a network change retries the failed upload
        failing.set(false);
        XlogUploadRecorder.getInstance().retryFailedRequests();

        String upload = uploads.poll(20, TimeUnit.SECONDS);
        assertNotNull(upload);
        assertTrue(upload.contains("a line for the forced upload"));
    }

    /** The log upload host: signs and takes each file, keeping the upload's body; the app's test hosts point at it. */
    public static void serveUploads(MockWebServer server, Queue<String> uploads) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().replaceFirst("\\?.*", "");
                if (path.equals("/file/signature")) {
                    return new MockResponse().setBody("{\"result\":{\"signature\":\"sign-1\"}}");
                }
                if (path.equals("/v2/general_file")) {
                    uploads.add(request.getBody().readUtf8());
                    return new MockResponse().setBody("{\"url\":\"https://cdn.test/main.xlog\"}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        HostConfig.setEnvironment(true, true);
    }
}
