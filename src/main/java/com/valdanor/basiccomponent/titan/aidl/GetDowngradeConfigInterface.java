package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;

/**
 * Hands the service the current downgrade config.
 * Binder interface written as the AIDL compiler would give it for calls inside one process: the
 * Titan service runs in the process that binds it here (its native core cannot be loaded in any
 * other), so Stub.asInterface hands back the local object and there is no cross-process proxy.
 */
public interface GetDowngradeConfigInterface extends IInterface {
    TitanDowngradeConfig GetDowngradeConfig() throws RemoteException;

    abstract class Stub extends Binder implements GetDowngradeConfigInterface {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.GetDowngradeConfigInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GetDowngradeConfigInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof GetDowngradeConfigInterface ? (GetDowngradeConfigInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
