/*
 * Binder plumbing for a two-method callback. Stub is what the receiving side subclasses, and
 * asInterface gives a caller either that same local object or a Proxy. The Proxy writes each call
 * into a Parcel and sends it through transact. Both calls go out with FLAG_ONEWAY and no reply
 * parcel. On the receiving side, onTransact checks the interface token and then dispatches by
 * transaction code.
 */
package com.yy.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for the outcome of one operation: success, or failure with a reason code. It is
 * one-way, so the caller never waits for the receiver.
 */
public interface IResultListener extends IInterface {
    void onOpSuccess() throws RemoteException;

    void onOpFailed(int reason) throws RemoteException;

    public static abstract class Stub extends Binder implements IResultListener {
        private static final String DESCRIPTOR = "com.yy.sdk.service.IResultListener";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION that Proxy and onTransact must agree on,
         * so renumbering them changes the wire contract between processes.
         */
        static final int TRANSACTION_onOpSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onOpFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static class Proxy implements IResultListener {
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

            public void onOpSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null reply parcel goes with FLAG_ONEWAY: transact returns without waiting,
                    // and nothing the receiver throws comes back to this caller.
                    this.mRemote.transact(TRANSACTION_onOpSuccess, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onOpFailed(int reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The reason goes after the token, and onTransact reads it with readInt in
                    // that same order.
                    _data.writeInt(reason);
                    this.mRemote.transact(TRANSACTION_onOpFailed, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface yields the Stub itself when the binder lives in this process, so
            // calls then go straight to its methods without parceling; any other binder is wrapped
            // in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IResultListener)) {
                return new Proxy(obj);
            }
            return (IResultListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onOpSuccess:
                    // enforceInterface throws SecurityException when the token that Proxy wrote
                    // does not match DESCRIPTOR, so the callback is never run on a mismatched
                    // parcel.
                    data.enforceInterface(DESCRIPTOR);
                    onOpSuccess();
                    return true;
                case TRANSACTION_onOpFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onOpFailed(data.readInt());
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here go to Binder, which handles the platform's own
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
