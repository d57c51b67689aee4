/*
 * Reports the outcome of an operation across processes over Binder as exactly one of two
 * callbacks. onOpSuccess carries an int uid and onOpFailed carries an int error code. A sender
 * obtains an IDetectListener through Stub.asInterface, which returns the local Stub in-process and
 * a Proxy for a remote binder. The Proxy tags each call with a transaction code and writes one int
 * after the interface token. Stub.onTransact uses that code to choose which method to invoke on
 * the receiver.
 */
package com.yy.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDetectListener extends IInterface {
    void onOpFailed(int errorCode) throws RemoteException;

    void onOpSuccess(int uid) throws RemoteException;

    public static abstract class Stub extends Binder implements IDetectListener {
        private static final String DESCRIPTOR = "com.yy.sdk.service.IDetectListener";
        /**
         * The codes are fixed by position and shared by Proxy and onTransact: success sends 1 and
         * failure sends 2. Swapping them on only one side would deliver an error code as a uid.
         */
        static final int TRANSACTION_onOpFailed = 2;
        static final int TRANSACTION_onOpSuccess = 1;

        private static class Proxy implements IDetectListener {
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

            public void onOpSuccess(int uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(uid);
                    // The call is one-way (flag 1) with no reply parcel, so any exception thrown
                    // by the receiver does not reach this caller.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onOpFailed(int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    // This sends the same one-way, single-int layout as onOpSuccess; only the
                    // transaction code (2) tells the receiver that the int is an error code.
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDetectListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process yields no local interface, so the method calls go
            // through a Proxy that marshals them.
            if (iin == null || !(iin instanceof IDetectListener)) {
                return new Proxy(obj);
            }
            return (IDetectListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface checks the token written by writeInterfaceToken before the
                    // int is read, rejecting parcels meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    onOpSuccess(data.readInt());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onOpFailed(data.readInt());
                    return true;
                // This is IBinder.INTERFACE_TRANSACTION; the reply carries this interface's
                // descriptor.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
