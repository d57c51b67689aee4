/*
 * Delivers a batch result across processes over Binder: a list of phone strings paired with an
 * array of longs, sent in one call. The receiver extends Stub and implements onResult, while a
 * sender gets an IAccountResultListener from asInterface. asInterface returns the receiver object
 * directly when it lives in the same process, and otherwise returns a Proxy that packs the
 * arguments into a Parcel. Stub.onTransact unpacks the Parcel in the same order and calls
 * onResult.
 */
package com.yy.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IAccountResultListener extends IInterface {
    void onResult(List<String> phones, long[] results) throws RemoteException;

    public static abstract class Stub extends Binder implements IAccountResultListener {
        private static final String DESCRIPTOR = "com.yy.sdk.service.IAccountResultListener";
        static final int TRANSACTION_onResult = 1;

        private static class Proxy implements IAccountResultListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onResult(List<String> phones, long[] uids) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStringList(phones);
                    _data.writeLongArray(uids);
                    // Flag 1 makes the call one-way, so no reply parcel is passed and the sender
                    // does not wait for onResult to finish on the other side.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds the object only when the binder belongs to this process.
            // In that case the call needs no marshalling; any other binder gets a Proxy.
            if (iin == null || !(iin instanceof IAccountResultListener)) {
                return new Proxy(obj);
            }
            return (IAccountResultListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // The read order must match Proxy.onResult (string list first, then long
                    // array), or the values land in the wrong arguments.
                    onResult(data.createStringArrayList(), data.createLongArray());
                    return true;
                // This is IBinder.INTERFACE_TRANSACTION, which answers a descriptor query with
                // this interface's name.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
