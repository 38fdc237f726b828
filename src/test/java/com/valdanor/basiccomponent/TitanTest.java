package com.valdanor.basiccomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.melnodex.api.UserProtocolHelper;
import com.tencent.mars.comm.AppStatusManager;
import com.tencent.mars.comm.WakerLock;

import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.HeartBeatConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.api.TitanApiCall;
import com.valdanor.basiccomponent.titan.api.TitanApiCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.TitanApiResponse;
import com.valdanor.basiccomponent.titan.client.TitanServiceLocalProxy;
import com.valdanor.basiccomponent.titan.inbox.Inbox;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.melnodex.titan.TitanAppDelegate;
import com.valdanor.melnodex.titan.TitanReporter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Titan set up as TitanInitializer sets it up, with its long-link host on this machine; the native
 * long-link core cannot be loaded here, so the link stays down and API calls are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class TitanTest {

    @Test
    public void initJoinsHandlersAndListenersWhileTheNativeCoreIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int[] ports = {80, 443};
        HostNetConfig host = new HostNetConfig(1, "127.0.0.1", new String[]{}, ports, new String[]{}, ports, true, false);
        Titan.init(app, new TitanNetworkConfig(new HostNetConfig[]{host}, null, new String[]{"127.0.0.1"}, "", 25,
                new HeartBeatConfig(-1, -1, new HashMap<>())), null, new TitanAppDelegate(), new TitanReporter());

        assertFalse(Titan.isConnected());
        AtomicInteger status = new AtomicInteger(Integer.MIN_VALUE);
        Titan.registerConnectionStatusChangeListener(new ConnectionStatusChangeListener() {
            @Override
            public void onConnectionChanged(int connectStatus) {
                status.set(connectStatus);
            }

            @Override
            public void onLocalSocketChanged(String localIp, int localPort) {
            }
        });
        assertEquals(-1, status.get());

        AtomicReference<TitanPushMessage> pushed = new AtomicReference<>();
        CountDownLatch pushDone = new CountDownLatch(1);
        int id = Titan.registerTitanPushHandler(77, message -> {
            pushed.set(message);
            pushDone.countDown();
            return true;
        });
        assertTrue(id >= 0);
        byte[] payload = "hello".getBytes();
        assertTrue(TitanServiceLocalProxy.getInstance().handlePush(77, new TitanPushBizInfo("m1", payload.length, payload, 0, 0, 0), true));
        assertTrue(pushDone.await(5, TimeUnit.SECONDS));
        assertEquals("hello", pushed.get().msgBody);

        CountDownLatch apiDone = new CountDownLatch(1);
        AtomicInteger errorCode = new AtomicInteger();
        AtomicReference<TitanApiResponse> response = new AtomicReference<>();
        Titan.startApi(TitanApiRequest.with().url("http://127.0.0.1/api/ping").get().build(), new TitanApiCallBack() {
            @Override
            public void onResponse(TitanApiCall call, int code, TitanApiResponse r) {
                errorCode.set(code);
                response.set(r);
                apiDone.countDown();
            }

            @Override
            public void onFailure(TitanApiCall call, Exception e) {
                apiDone.countDown();
            }
        });
        assertTrue(apiDone.await(5, TimeUnit.SECONDS));
        assertEquals(TitanApiErrorCode.TITAN_NOT_CONNECTED.getValue(), errorCode.get());
        assertNull(response.get());
    }

    @Test
    public void anInboxRegisteredForTwoTypesReceivesTheSecond() throws Exception {
        CountDownLatch received = new CountDownLatch(1);
        Inbox inbox = (bizType, message) -> {
            received.countDown();
            return true;
        };
        Titan.registerInbox(81, inbox);
        Titan.registerInbox(82, inbox);
        byte[] payload = "hello".getBytes();
        assertTrue(TitanServiceLocalProxy.getInstance().handlePush(82, new TitanPushBizInfo("m2", payload.length, payload, 0, 0, 0), true));
        assertTrue(received.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aPushListWithAnEmptyMessageCrossesProcessesIntact() {
        // the push list as the titan process hands it to the app's process
        ArrayList<TitanPushBizInfo> infos = new ArrayList<>();
        infos.add(new TitanPushBizInfo("empty", 0, null, 7, 2, 1000L));
        byte[] payload = "hello".getBytes();
        infos.add(new TitanPushBizInfo("full", payload.length, payload, 8, 3, 2000L));
        Parcel parcel = Parcel.obtain();
        try {
            new TitanPushBizList(infos).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            ArrayList<TitanPushBizInfo> read = TitanPushBizList.CREATOR.createFromParcel(parcel).getPushBizInfosList();

            assertEquals(2, read.size());
            assertEquals(7, read.get(0).getOffset());
            assertEquals(2, read.get(0).getSubType());
            assertEquals(1000L, read.get(0).getTimestamp());
            assertEquals("full", read.get(1).getMsgId());
            assertEquals("hello", new String(read.get(1).getPayload()));
            assertEquals(2000L, read.get(1).getTimestamp());
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void anHttpRequestWhoseBodyBreaksOffIsReportedAsAFailure() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("a body the connection drops halfway")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.start();
        try {
            CountDownLatch done = new CountDownLatch(1);
            AtomicReference<Exception> failure = new AtomicReference<>();
            // the HTTP delegate the app's TitanAppDelegate hands to Titan
            new TitanAppDelegate().getHttpRequestDelegate().sendHttpRequest("GET", server.url("/titan").toString(),
                    null, null, null, new ITitanAppDelegate.IHttpRequestCallback() {
                        @Override
                        public void onResponse(int statusCode, Map<String, String> headers, byte[] body) {
                            done.countDown();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            failure.set(e);
                            done.countDown();
                        }
                    });
            assertTrue("caller never told", done.await(10, TimeUnit.SECONDS));
            assertTrue(failure.get() != null);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aWakeLockHeldWhileTheAppComesToTheForegroundChargesTheTimeBeforeToTheBackground() throws Exception {
        // an agreed user, for whom the app takes wake locks, with the app in the background, as the
        // titan service broadcasts it
        UserProtocolHelper.userAgree();
        AppStatusManager.broadcastAppStatus(false);
        WakerLock lock = new WakerLock(RuntimeEnvironment.getApplication(), "test");
        lock.lock("test", 60000);
        ShadowLooper.idleMainLooper();
        assertTrue(lock.isLocking());
        Thread.sleep(20);
        AppStatusManager.broadcastAppStatus(true);
        ShadowLooper.idleMainLooper();

        // the open record of this lock, which the release report is built from
        Field recordField = WakerLock.class.getDeclaredField("curLockRecord");
        recordField.setAccessible(true);
        Object record = recordField.get(lock);
        Method background = record.getClass().getMethod("getBackgroudLockDuration");
        background.setAccessible(true);
        long backgroundMillis = (Long) background.invoke(record);
        lock.unLock();
        ShadowLooper.idleMainLooper();

        assertTrue("background time " + backgroundMillis, backgroundMillis >= 20);
        assertFalse(lock.isLocking());
        // released, the lock no longer listens, so AppStatusManager does not keep it
        Field listeners = AppStatusManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        Field listener = WakerLock.class.getDeclaredField("appStatusListener");
        listener.setAccessible(true);
        assertFalse(((List<?>) listeners.get(null)).contains(listener.get(lock)));
    }
}
