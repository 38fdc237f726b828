package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;

/**
 * Receives the pushes the service hands to one process.
 * Binder interface written as the AIDL compiler would give it for calls inside one process: the
 * Titan service runs in the process that binds it here (its native core cannot be loaded in any
 * other), so Stub.asInterface hands back the local object and there is no cross-process proxy.
 */
public interface TitanPushMessageFilter extends IInterface {
    boolean onRecvNew(int bizType, TitanPushBizInfo msg) throws RemoteException;

    abstract class Stub extends Binder implements TitanPushMessageFilter {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TitanPushMessageFilter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof TitanPushMessageFilter ? (TitanPushMessageFilter) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
