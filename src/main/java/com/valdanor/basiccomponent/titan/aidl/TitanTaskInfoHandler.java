package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.Map;

/**
 * Receives the service's task and push reports.
 * Binder interface written as the AIDL compiler would give it for calls inside one process: the
 * Titan service runs in the process that binds it here (its native core cannot be loaded in any
 * other), so Stub.asInterface hands back the local object and there is no cross-process proxy.
 */
public interface TitanTaskInfoHandler extends IInterface {
    void handle(String taskInfo) throws RemoteException;

    void handlePushProfile(String pushProfile) throws RemoteException;

    void handleTitanTask(Map header, Map protoContent, Map body, String host, long timestamp) throws RemoteException;

    abstract class Stub extends Binder implements TitanTaskInfoHandler {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TitanTaskInfoHandler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof TitanTaskInfoHandler ? (TitanTaskInfoHandler) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
