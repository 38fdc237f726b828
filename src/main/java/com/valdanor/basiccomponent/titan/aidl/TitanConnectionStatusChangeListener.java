package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Hears the long link connect and disconnect.
 * Binder interface written as the AIDL compiler would give it for calls inside one process: the
 * Titan service runs in the process that binds it here (its native core cannot be loaded in any
 * other), so Stub.asInterface hands back the local object and there is no cross-process proxy.
 */
public interface TitanConnectionStatusChangeListener extends IInterface {
    void onConnectionChange(int connectStatus, String extraInfo) throws RemoteException;

    abstract class Stub extends Binder implements TitanConnectionStatusChangeListener {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanConnectionStatusChangeListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TitanConnectionStatusChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof TitanConnectionStatusChangeListener ? (TitanConnectionStatusChangeListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
