package com.valdanor.basiccomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvetor.android.common.monitor.NetworkMonitor;
import com.melvetor.android.common.netinfo.NetworkUtils;
import com.melvetor.android.common.provider.NetworkProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Network state as NetworkMonitor, started the way TzApp starts it, reports it, and its listeners
 * hearing the system's connectivity change.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    private static void setActiveNetwork(ConnectivityManager cm, int type, boolean connected) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static <T> T offMain(Callable<T> read) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(read).get(5, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void listenersHearANetworkChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        setActiveNetwork(cm, ConnectivityManager.TYPE_WIFI, true);
        // the provider TzApp hands NetworkMonitor
        NetworkMonitor.getInstance().init(app, new NetworkProvider() {
            @Override
            public void onNetworkStateChanged(boolean isNetworkConnected) {
            }

            @Override
            public boolean isDebugMode() {
                return false;
            }

            @Override
            public boolean isUrlFiltered(String url) {
                return false;
            }

            @Override
            public int getTimeout() {
                return 20000;
            }

            @Override
            public boolean isUserAgreed() {
                return true;
            }
        });
        // read off the main thread, where NetworkUtils asks the system instead of its cache
        assertTrue(offMain(() -> NetworkUtils.isConnected(app)));
        assertEquals("WIFI", offMain(() -> NetworkUtils.getNetTypeString(app)));

        CountDownLatch changed = new CountDownLatch(1);
        NetworkMonitor.getInstance().addListener(changed::countDown);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        setActiveNetwork(cm, ConnectivityManager.TYPE_MOBILE, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        end = System.currentTimeMillis() + 10000;
        while (changed.getCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            changed.await(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, changed.getCount());
        assertFalse(offMain(() -> NetworkUtils.isConnected(app)));
    }
}
