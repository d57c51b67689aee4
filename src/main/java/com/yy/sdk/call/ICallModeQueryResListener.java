/*
 * Carries the answer to a call-mode query from the sender to a listener object across a Binder:
 * either success with a CallModeQueryResInfo, which may be null, or failure with an error code.
 * The receiver extends Stub, whose onTransact sends each code to the matching method. The sender
 * gets a Proxy from asInterface, which packs the argument and sends it with FLAG_ONEWAY, so the
 * sender never waits and gets back no result or exception.
 */
package com.yy.sdk.call;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yy.sdk.call.data.CallModeQueryResInfo;

/**
 * Binder callback for a call-mode query: the server's answer, or an error code. It is one-way.
 */
public interface ICallModeQueryResListener extends IInterface {
    void onCallModeQueryResSucc(CallModeQueryResInfo res) throws RemoteException;

    void onCallModeQueryResFailed(int errCode) throws RemoteException;

    public static abstract class Stub extends Binder implements ICallModeQueryResListener {
        /**
         * Token checked by enforceInterface and registered by attachInterface; sender and receiver
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.yy.sdk.call.ICallModeQueryResListener";
        static final int TRANSACTION_onCallModeQueryResSucc = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onCallModeQueryResFailed = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static class Proxy implements ICallModeQueryResListener {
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

            public void onCallModeQueryResSucc(CallModeQueryResInfo res) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Nullable parcelable: 0 for null, else 1 and the object.
                    if (res != null) {
                        _data.writeInt(1);
                        res.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With FLAG_ONEWAY, transact returns without waiting and no reply parcel is
                    // passed, so the sender cannot learn whether or how the listener handled the
                    // result.
                    this.mRemote.transact(TRANSACTION_onCallModeQueryResSucc, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onCallModeQueryResFailed(int errCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errCode);
                    this.mRemote.transact(TRANSACTION_onCallModeQueryResFailed, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the listener itself when it lives in this process, and
         * otherwise a Proxy whose calls go through transact.
         */
        public static ICallModeQueryResListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ICallModeQueryResListener)) {
                return new Proxy(obj);
            }
            return (ICallModeQueryResListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * The two callback cases write nothing to reply because one-way calls have no reply to
         * fill; only the descriptor query answers.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onCallModeQueryResSucc:
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag gives a null result object, and any other value builds one from the
                    // bytes that follow, mirroring the Proxy's 1 or 0.
                    onCallModeQueryResSucc(data.readInt() != 0 ? CallModeQueryResInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onCallModeQueryResFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onCallModeQueryResFailed(data.readInt());
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
