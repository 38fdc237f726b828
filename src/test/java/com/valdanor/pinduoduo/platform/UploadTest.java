package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melnodex.api.IUploadService;
import com.melnodex.api.UploadListener;
import com.melnodex.tuanzhang.network.AppVersion;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.melnodex.upload2.UploadConfig;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.task2.UploadStatsListener;
import com.valdanor.pinduoduo.common.upload.task2.UploadTaskInfo;
import com.valdanor.router.Router;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Uploads through GalerieService as the app sets it up (UploadConfig), against a local server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final Pattern PART_NUM = Pattern.compile("name=\"part_num1\"[^\\n]*\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(\\d+)");

    private final MockWebServer server = new MockWebServer();
    private final List<String> paths = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    private volatile boolean signatureDown;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().replaceFirst("\\?.*", "");
                String body = request.getBody().readUtf8();
                // the app's own start-up calls reach this server too: only the upload's are kept
                boolean upload = path.startsWith("/file/") || path.startsWith("/v2/") || path.startsWith("/v4/") || path.startsWith("/api/galerie/");
                synchronized (paths) {
                    if (upload) paths.add(path);
                    if (upload) bodies.add(body.length() > 2000 ? body.substring(0, 2000) : body);
                }
                switch (path) {
                    case "/file/signature":
                        if (signatureDown) {
                            return new MockResponse().setResponseCode(500).setBody("{\"error_code\":50001}");
                        }
                        return new MockResponse().setBody("{\"result\":{\"signature\":\"sign-1\"}}");
                    case "/v2/general_file":
                        return new MockResponse().setBody("{\"url\":\"https://cdn.test/a.txt\"}");
                    case "/api/galerie/large_file/v2/upload_init":
                        return new MockResponse().setBody("{\"success\":true}");
                    case "/api/galerie/large_file/v2/upload_part":
                        Matcher m = PART_NUM.matcher(body);
                        return new MockResponse().setBody("{\"uploaded_part_num_list\":[" + (m.find() ? m.group(1) : "") + "]}");
                    case "/api/galerie/large_file/v2/upload_complete":
                        return new MockResponse().setBody("{\"download_url\":\"https://cdn.test/big.bin\"}");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        HostConfig.setEnvironment(true, true);
        // as TzApp does at its start
        AppVersion.setVersion("2.18.4", 2180400);
        GalerieService.getInstance().setGalerieInnerImpl(new UploadConfig());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("tz.test.host");
        server.shutdown();
    }

    private File writeFile(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'x');
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Uploads through the app's UploadService as the JS APIs call it and waits for the outcome. */
    private String uploadThroughService(File file) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] result = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        IUploadService service = Router.build("UploadService").getGlobalService(IUploadService.class);
        // as the JS APIs call it: bucket tag, cdn sign, file path, file type
        service.asyncUploadFile(app, "bucket-a", false, file.getAbsolutePath(), "text/plain", new UploadListener() {
            @Override
            public void onUploadSuccess(String url) {
                result[0] = url;
                done.countDown();
            }

            @Override
            public void onUploadFailed(int statusCode, String message) {
                result[0] = "failed " + statusCode + " " + message;
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void uploadServiceSignsThenUploadsTheFileInOneRequest() throws Exception {
        File file = writeFile("note.txt", 1000);
        assertEquals("https://cdn.test/a.txt", uploadThroughService(file));
        assertEquals(Arrays.asList("/file/signature", "/v2/general_file"), paths);
        assertTrue(bodies.get(0).contains("bucket-a"));
        String upload = bodies.get(1);
        assertTrue(upload.contains("name=\"sign\"\r\nContent-Length: 6\r\n\r\nsign-1"));
        assertTrue(upload.contains("filename=\"" + file.getAbsolutePath() + "\""));
        assertTrue(upload.contains(new String(new char[1000]).replace('\0', 'x')));
    }

    @Test
    public void aRefusedSignatureIsRetriedThenReportedAsFailed() throws Exception {
        signatureDown = true;
        String result = uploadThroughService(writeFile("note.txt", 10));
        assertTrue(result, result.startsWith("failed 4 Signature Fail"));
        // the first attempt and three retries; the file itself is never sent
        assertEquals(Arrays.asList("/file/signature", "/file/signature", "/file/signature", "/file/signature"), paths);
    }

    /** The end of one upload as its listener hears it: error code, url and the progress before. */
    private static class Outcome implements com.valdanor.pinduoduo.common.upload.task2.UploadListener {
        final CountDownLatch done = new CountDownLatch(1);
        final List<long[]> progress = new ArrayList<>();
        volatile int errorCode;
        volatile String url;

        @Override
        public void onStart(FileUploadRequest request) {
        }

        @Override
        public void onFinish(int errorCode, String errorMsg, FileUploadRequest request, String url) {
            this.errorCode = errorCode;
            this.url = url;
            done.countDown();
        }

        @Override
        public void onProgress(long current, long total, FileUploadRequest request) {
            synchronized (progress) {
                progress.add(new long[]{current, total});
            }
        }
    }

    @Test
    public void aLargeFileGoesInPartsWithProgressAndTheMergedUrl() throws Exception {
        int size = 6 * 1024 * 1024;
        File file = writeFile("big.bin", size);
        Outcome outcome = new Outcome();
        FileUploadRequest request = FileUploadRequest.Builder.newBuilder()
                .setFilePath(file.getAbsolutePath())
                .setBucketTag("bucket-b")
                .setContentType("application/octet-stream")
                .setCallback(outcome).build();
        GalerieService.getInstance().asyncUpload(request);
        assertTrue(outcome.done.await(30, TimeUnit.SECONDS));
        assertEquals(0, outcome.errorCode);
        assertEquals("https://cdn.test/big.bin", outcome.url);
        List<long[]> progress = outcome.progress;
        List<String> sorted = new ArrayList<>(paths);
        assertEquals(Arrays.asList("/file/signature", "/api/galerie/large_file/v2/upload_init",
                "/api/galerie/large_file/v2/upload_part", "/api/galerie/large_file/v2/upload_part",
                "/api/galerie/large_file/v2/upload_complete"), sorted);
        assertTrue(bodies.get(1).contains("\"upload_sign\":\"sign-1\""));
        long[] last = progress.get(progress.size() - 1);
        assertEquals(size, last[0]);
        assertEquals(size, last[1]);
        assertTrue(progress.size() > 2 && progress.get(0)[0] < size);
    }

    @Test
    public void aFailedUploadIsReportedWithoutItsAccessToken() throws Exception {
        // as the stats reach an app that takes them through its listener (app id "10")
        List<Map<String, String>> reports = new ArrayList<>();
        UploadStatsListener stats = new UploadStatsListener() {
            @Override
            public void onUploadStats(Map<String, String> tags, Map<String, String> extras, Map<String, Long> longs, Map<String, Float> floats) {
                synchronized (reports) {
                    reports.add(extras);
                }
            }

            @Override
            public void onPartStats(int code, String message, Map<String, String> extras, Map<String, Long> longs, Map<String, Float> floats) {
                synchronized (reports) {
                    reports.add(extras);
                }
            }
        };
        UploadConfig config = new UploadConfig();
        GalerieService.getInstance().setGalerieInnerImpl((UploadTaskInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UploadTaskInfo.class}, (proxy, method, args) -> method.getName().equals("getStatsListener") ? stats
                        : method.getName().equals("getAppId") ? "10" : method.invoke(config, args)));
        // a token upload asks for its signature at a path this server answers with 404, so it fails
        Outcome outcome = new Outcome();
        FileUploadRequest request = FileUploadRequest.Builder.newBuilder()
                .setFilePath(writeFile("note.txt", 10).getAbsolutePath())
                .setBucketTag("bucket-a")
                .setContentType("text/plain")
                .setCallback(outcome).build();
        request.setAccessToken("token-1");
        GalerieService.getInstance().asyncUpload(request);
        assertTrue(outcome.done.await(20, TimeUnit.SECONDS));
        assertNotEquals(0, outcome.errorCode);
        synchronized (reports) {
            assertFalse(reports.isEmpty());
            for (Map<String, String> extras : reports) {
                assertFalse(extras.toString(), extras.containsValue("token-1"));
            }
        }
    }
}
