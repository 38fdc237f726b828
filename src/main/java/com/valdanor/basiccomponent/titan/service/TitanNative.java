/*
 * Process-wide owner of the native Titan engine's setup and teardown. onCreate loads the native
 * library and builds the ServiceStub on a handler from the thread registry. It then installs the
 * stub as the native callback, starts the native logic and subscribes to network changes.
 * onDestroy stops the native logic, destroys the local proxy and unsubscribes. The context field
 * serves as the initialised flag: it is set only after setup succeeds and cleared in onDestroy,
 * and both methods are synchronized so they cannot interleave.
 */
package com.valdanor.basiccomponent.titan.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.titan.client.TitanServiceLocalProxy;
import com.valdanor.basiccomponent.titan.connectivity.ConnectionReceiver;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.jni.C2Java;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;

public class TitanNative {

    private static final String TAG = "TitanNative";

    private ServiceStub stub;

    private Context context;

    /**
     * Tracks whether subscription succeeded, so onDestroy unregisters only a listener that was
     * actually added.
     */
    private boolean receiverRegistered = false;

    private ConnectionReceiver.OnNetworkChangeListener onNetworkChangeListener;

    private static class SingletonHolder {
        private static final TitanNative INSTANCE = new TitanNative();
    }

    public static TitanNative getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TitanNative() {
    }

    public ServiceStub getStub() {
        return stub;
    }

    public synchronized boolean onCreate(Context context) {
        // A non-null context means setup already ran; repeat calls report success without redoing
        // it.
        if (this.context != null) {
            Logger2.info(TAG, "onCreate but conext not null, task as onCreate succ");
            return true;
        }
        if (context == null) {
            Logger2.error(TAG, "onCreate but context is null");
            return false;
        }
        // Returns before any state is changed, so a later call can attempt the whole setup again.
        if (!TitanSoManager.loadLibrary(context)) {
            Log.e(TAG, "titan native create failed, load so failed");
            return false;
        }
        // The stub and the native logic are given the same handler.
        Handler handler = ThreadRegistry.attachHandler(0);
        this.stub = new ServiceStub(context, handler);

        // Passes log level 0 in debug builds and 2 otherwise.
        TitanLogic.RegisterNativeXlog("libmarsxlog.so", TitanUtil.isDebugBuild(context) ? 0 : 2);
        // The stub is installed as the native callback target before the native logic is
        // initialised.
        C2Java.setCallBack(stub);
        TitanLogic.init(context, handler);
        // A failed subscription is logged and does not fail onCreate; receiverRegistered then
        // stays false.
        try {
            onNetworkChangeListener = new ConnectionReceiver.OnNetworkChangeListener() {

                @Override
                public void onNetworkChange(boolean connected) {
                    TitanLogic.OnNetWorkChanged(connected);
                }
            };
            ConnectionReceiver.getsIntance().registerNetworkListener(context, onNetworkChangeListener);
            receiverRegistered = true;
        } catch (Throwable e) {
            Logger2.error(TAG, "registerReceiver exception:%s", e.toString());
        }
        // Assigned only here, after setup, so a failed load above leaves the instance
        // uninitialised.
        this.context = context;
        Logger2.info(TAG, "onCreate succ");
        TitanLogic.initAndRegisterTitanAbAndConfig();
        return true;
    }

    /**
     * Never changed in this class, so the getter returns true.
     */
    private static boolean invokeAppEventOnSession = true;

    public static boolean isInvokeAppEventOnSession() {
        return invokeAppEventOnSession;
    }

    public synchronized void onDestroy() {
        // A null context means either onCreate never succeeded or onDestroy already ran.
        if (context == null) {
            Logger2.info(TAG, "onDestroy has already called, ignore");
            return;
        }
        TitanLogic.Stop();
        TitanServiceLocalProxy.getInstance().destroy();
        if (receiverRegistered) {
            try {
                ConnectionReceiver.getsIntance().unRegisterNetworkListener(onNetworkChangeListener);
            } catch (Throwable e) {
                Logger2.error(TAG, "registerReceiver exception:%s", e.toString());
            }
        }
        // Clearing the context lets a following onCreate run the full setup again.
        context = null;
        Logger2.info(TAG, "titan native destroyed");
    }

    public synchronized Context getContext() {
        return context;
    }
}
