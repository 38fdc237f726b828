package com.valdanor.pinduoduo.titan.connect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Hears the state of each long link type.
 * Binder interface written as the AIDL compiler would give it for calls inside one process: the
 * Titan service runs in the process that binds it here (its native core cannot be loaded in any
 * other), so Stub.asInterface hands back the local object and there is no cross-process proxy.
 */
public interface MultiConnectStatusListener extends IInterface {
    void onConnectionChange(int type, int status, String extraInfo) throws RemoteException;

    abstract class Stub extends Binder implements MultiConnectStatusListener {
        private static final String DESCRIPTOR = "com.valdanor.pinduoduo.titan.connect.MultiConnectStatusListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MultiConnectStatusListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof MultiConnectStatusListener ? (MultiConnectStatusListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
