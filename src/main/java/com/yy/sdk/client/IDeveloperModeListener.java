/*
 * Tells a listener, through a one-way Binder call, that developer mode has turned on or off. The
 * receiver extends Stub, whose onTransact reads the flag and calls onDevModeChange. The sender
 * gets a Proxy from asInterface, which writes the token and the flag and returns without waiting
 * for the listener.
 */
package com.yy.sdk.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback told when the service's developer mode turns on or off. It is one-way.
 */
public interface IDeveloperModeListener extends IInterface {
    void onDevModeChange(boolean on) throws RemoteException;

    public static abstract class Stub extends Binder implements IDeveloperModeListener {
        private static final String DESCRIPTOR = "com.yy.sdk.client.IDeveloperModeListener";
        static final int TRANSACTION_onDevModeChange = IBinder.FIRST_CALL_TRANSACTION + 0;

        private static class Proxy implements IDeveloperModeListener {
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

            public void onDevModeChange(boolean on) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(on ? 1 : 0);
                    // The flag goes as 1 or 0 with FLAG_ONEWAY and a null reply, so the sender
                    // learns nothing about how the listener handled it.
                    this.mRemote.transact(TRANSACTION_onDevModeChange, _data, null, IBinder.FLAG_ONEWAY);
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
         * otherwise a new Proxy.
         */
        public static IDeveloperModeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IDeveloperModeListener)) {
                return new Proxy(obj);
            }
            return (IDeveloperModeListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onDevModeChange:
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int means on; nothing is written to reply because the call is
                    // one-way.
                    onDevModeChange(data.readInt() != 0);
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
