package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QuickCallTest {
    public static class Echo {
        String name;
        int count;
    }

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void executePostsJsonAndParsesTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"tz\",\"count\":3}"));
        HttpQuickResponse<Echo> response = QuickCall.builderForUrl(server.url("/api/echo").toString())
                .headers(Collections.singletonMap("X-Test", "1"))
                .body("{\"q\":1}")
                .build()
                .execute(Echo.class);
        assertTrue(response.isSuccessful());
        assertEquals("tz", response.getBody().name);
        assertEquals(3, response.getBody().count);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("1", request.getHeader("X-Test"));
        assertEquals("{\"q\":1}", request.getBody().readUtf8());
    }

    @Test
    public void paramsPostsAUrlEncodedForm() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        QuickCall.builderForUrl(server.url("/api/form").toString())
                .params(Collections.singletonMap("bucket_tag", "a b"))
                .build()
                .execute(String.class);
        RecordedRequest request = server.takeRequest();
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        assertEquals("bucket_tag=a%20b", request.getBody().readUtf8());
    }

    @Test
    public void executeGivesUpAfterItsTimeout() throws Exception {
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        QuickCall call = QuickCall.builderForUrl(server.url("/api/slow").toString())
                .setTimeoutMillis(200)
                .build();
        HttpQuickResponse<String> response = call.execute(String.class);
        assertNull(response);
        assertTrue(call.isTimedOut());
    }

    @Test
    public void enqueueRetriesAndCallsBackOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        AtomicReference<HttpQuickResponse<String>> result = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        QuickCall.builderForUrl(server.url("/api/retry").toString())
                .setMaxRetries(1)
                .build()
                .enqueue(new QuickCall.QuickCallback<String>() {
                    @Override
                    public void onResponse(HttpQuickResponse<String> response) {
                        looper.set(Looper.myLooper());
                        result.set(response);
                        done.countDown();
                    }

                    @Override
                    public void onFailure(IOException e) {
                        done.countDown();
                    }
                });
        long deadline = System.currentTimeMillis() + 10000;
        while (done.getCount() > 0 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            done.await(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull(result.get());
        assertSame(Looper.getMainLooper(), looper.get());
        assertEquals(404, result.get().getCode());
        assertEquals("missing", result.get().getErrorBody());
        assertEquals(2, server.getRequestCount());
    }
}
