package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;

/**
 * A raw long-link task: its request bytes, response parsing and properties.
 * Binder interface written as the AIDL compiler would give it for calls inside one process: the
 * Titan service runs in the process that binds it here (its native core cannot be loaded in any
 * other), so Stub.asInterface hands back the local object and there is no cross-process proxy.
 */
public interface TaskWrapper extends IInterface {
    byte[] req2buf() throws RemoteException;

    int buf2resp(byte[] buffer, int type) throws RemoteException;

    void onTaskStart() throws RemoteException;

    void onTaskEnd(int errType, int errCode) throws RemoteException;

    Bundle getProperties() throws RemoteException;

    abstract class Stub extends Binder implements TaskWrapper {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TaskWrapper";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TaskWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof TaskWrapper ? (TaskWrapper) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
