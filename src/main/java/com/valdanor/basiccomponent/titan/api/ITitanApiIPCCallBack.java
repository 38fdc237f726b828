package com.valdanor.basiccomponent.titan.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the answer of one API call made over the long link.
 * Binder interface written as the AIDL compiler would give it for calls inside one process: the
 * Titan service runs in the process that binds it here (its native core cannot be loaded in any
 * other), so Stub.asInterface hands back the local object and there is no cross-process proxy.
 */
public interface ITitanApiIPCCallBack extends IInterface {
    void onResponse(int errorCode, String errorMsg, TitanApiResponse response, int sendState) throws RemoteException;

    abstract class Stub extends Binder implements ITitanApiIPCCallBack {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITitanApiIPCCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITitanApiIPCCallBack ? (ITitanApiIPCCallBack) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
