package com.valdanor.basiccomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.HeartBeatConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.api.TitanApiCall;
import com.valdanor.basiccomponent.titan.api.TitanApiCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.TitanApiResponse;
import com.valdanor.basiccomponent.titan.client.TitanServiceLocalProxy;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.melnodex.titan.TitanAppDelegate;
import com.valdanor.melnodex.titan.TitanReporter;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
