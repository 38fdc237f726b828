package com.valdanor.pinduoduo.command_center;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodex.api.CommandCenterHandler;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.xlog.XlogUploadTest;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A server command pushed over Titan (biz type 250001, "pull_app_log") reaches the xlog uploader
 * through the command center, and the named process's log of the given day is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
// The xlog uploader keeps its settings in statics, so this test gets a sandbox of its own.
@Config(instrumentedPackages = {"com.valdanor.pinduoduo.command_center"})
public class PullLogCommandTest {
    private final MockWebServer server = new MockWebServer();
    private final LinkedBlockingQueue<String> uploads = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        System.clearProperty("tz.test.host");
        server.shutdown();
    }

    @Test
    public void aPulledLogIsUploaded() throws Exception {
        XlogUploadTest.serveUploads(server, uploads);
        // TzApp has started the log service (xlog, its uploader and the pull_app_log listener).
        Logger2.info("PullLogCommandTest", "a line to pull");
        // The native xlog writes its buffer to the day's file on its own; the stand-in on a flush.
        PLog.appenderFlush(true);
        long now = System.currentTimeMillis() / 1000;
        String payload = "{\"taskId\":\"task-1\",\"processNames\":\"main\",\"start\":" + now + ",\"end\":" + now
                + ",\"needWifi\":false,\"ignoreSizeLimit\":true}";
        String body = "{\"type\":\"pull_app_log\",\"payload\":" + org.json.JSONObject.quote(payload) + "}";

        assertTrue(new CommandCenterHandler().handleMessage(new TitanPushMessage(250001, 0, "msg-1", body)));

        String upload = uploads.poll(20, TimeUnit.SECONDS);
        assertNotNull(upload);
        assertTrue(upload.contains("a line to pull"));
    }
}
