package com.valdanor.basiccomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.melnodex.api.UserProtocolHelper;
import com.melvetor.android.common.monitor.NetworkMonitor;
import com.melvetor.android.common.netinfo.NetworkUtils;
import com.melvetor.android.common.provider.NetworkProvider;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Network state as NetworkMonitor, started the way TzApp starts it, reports it, and its listeners
 * hearing the system's connectivity change.
 */
@RunWith(RobolectricTestRunner.class)
// NetworkMonitor registers for changes once per process, so this test gets a sandbox (process) of
// its own instead of one where another test already started the monitor.
@Config(instrumentedPackages = {"com.melvetor.android.common"})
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

    private static void changeNetworkAndWait(Application app, ConnectivityManager cm, int type, boolean connected,
                                             AtomicReference<CountDownLatch> heard) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        heard.set(latch);
        setActiveNetwork(cm, type, connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long end = System.currentTimeMillis() + 10000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            latch.await(20, TimeUnit.MILLISECONDS);
        }
        assertEquals("listener not told", 0, latch.getCount());
    }

    @Test
    public void listenersHearNetworkChangesAndTheStateFollows() throws Exception {
        // the application the app's network classes work with
        Application app = PddActivityThread.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        AtomicReference<CountDownLatch> heard = new AtomicReference<>(new CountDownLatch(1));
        NetworkMonitor.getInstance().addListener(() -> heard.get().countDown());
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        changeNetworkAndWait(app, cm, ConnectivityManager.TYPE_WIFI, true, heard);
        // read off the main thread, where NetworkUtils asks for the current snapshot instead of
        // the main thread's cache
        assertTrue(offMain(() -> NetworkUtils.isConnected(app)));
        assertEquals("WIFI", offMain(() -> NetworkUtils.getNetTypeString(app)));

        changeNetworkAndWait(app, cm, ConnectivityManager.TYPE_MOBILE, false, heard);
        assertFalse(offMain(() -> NetworkUtils.isConnected(app)));

        // the operator name each snapshot carries (NetworkInfoFuture), read for a mobile network and
        // not for Wi-Fi, once the user has agreed and the app may read the network's extra info
        UserProtocolHelper.userAgree();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf(mobile).setExtraInfo("cmnet");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"home\"");
        Method operatorName = Class.forName("com.melvetor.android.common.netinfo.NetworkTypeUtils")
                .getDeclaredMethod("getOperatorName", NetworkInfo.class);
        operatorName.setAccessible(true);
        assertEquals("cmnet", operatorName.invoke(null, mobile));
        assertEquals("", operatorName.invoke(null, wifi));
    }
}
