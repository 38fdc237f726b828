package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Asked for the multicast groups to join again.
 * Binder interface written as the AIDL compiler would give it for calls inside one process: the
 * Titan service runs in the process that binds it here (its native core cannot be loaded in any
 * other), so Stub.asInterface hands back the local object and there is no cross-process proxy.
 */
public interface OnRefreshGroupInfoList extends IInterface {
    void OnRefreshMulticastGroupList() throws RemoteException;

    abstract class Stub extends Binder implements OnRefreshGroupInfoList {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.OnRefreshGroupInfoList";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnRefreshGroupInfoList asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof OnRefreshGroupInfoList ? (OnRefreshGroupInfoList) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
