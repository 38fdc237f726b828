/*
 * Hand-written Binder interface for one call, getStdId, exchanged under the descriptor
 * com.oplus.stdid.IStdID. Stub.asInterface returns the local object when the binder is in the same
 * process; otherwise it wraps the binder in Proxy. Proxy writes the token and three strings into a
 * Parcel and sends TRANSACTION_getStdId. On the receiving side, onTransact reads the strings back
 * in the same order and writes a no-exception marker followed by the result.
 */
package com.oplus.stdid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOplusStdId extends IInterface {

    String getStdId(String pkg, String id, String salt) throws RemoteException;

    abstract class Stub extends Binder implements IOplusStdId {

        /**
         * A null binder yields null, so callers must check the result before use.
         */
        public static IOplusStdId asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.oplus.stdid.IStdID");
            if (iInterface != null && iInterface instanceof IOplusStdId) {
                // Same process
                return (IOplusStdId) iInterface;
            }
            // Remote Process
            return new Proxy(obj);
        }

        /**
         * Equal to FIRST_CALL_TRANSACTION; Proxy and onTransact must agree on this code.
         */
        static final int TRANSACTION_getStdId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.oplus.stdid.IStdID");
                    return true;
                }
                case TRANSACTION_getStdId: {
                    // Rejects a parcel whose interface token differs. The three reads below must
                    // stay in the order pkg, id, salt that Proxy writes.
                    data.enforceInterface("com.oplus.stdid.IStdID");
                    String _arg0 = data.readString(); // pkg
                    String _arg1 = data.readString(); // id
                    String _arg2 = data.readString(); // salt
                    String _result = this.getStdId(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOplusStdId {

            /**
             * Used only when non-null, and only after transact returns false.
             */
            public static IOplusStdId sDefaultImpl;

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getStdId(String pkg, String id, String salt) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.oplus.stdid.IStdID");
                    data.writeString(pkg);
                    data.writeString(id);
                    data.writeString(salt);
                    boolean status = remote.transact(Stub.TRANSACTION_getStdId, data, reply, 0);
                    // transact returns false when the remote did not handle the code. With no
                    // default implementation set, the reply is read anyway.
                    if (!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getStdId(pkg, id, salt);
                    }
                    // Rethrows an exception written by the remote side, so it must come before the
                    // result string is read.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    // Both parcels came from the pool and go back in finally, including on the
                    // early return to the default implementation.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
        public static IOplusStdId getDefaultImpl() { return Proxy.sDefaultImpl; }
    }
}
