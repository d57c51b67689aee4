/*
 * Forwards a single event record from one process to another over Binder. The record holds a
 * session id, an int event, a message, a long value and a float value. Stub.asInterface gives
 * callers either the in-process receiver itself or a Proxy around a remote binder. The Proxy
 * writes the five fields in a fixed order as a one-way transaction 1, and Stub.onTransact reads
 * them back in that same order before calling the receiver's onEventResult.
 */
package com.yy.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEventResultListener extends IInterface {
    void onEventResult(String sessionId, int event, String msg, long value, float value2) throws RemoteException;

    public static abstract class Stub extends Binder implements IEventResultListener {
        private static final String DESCRIPTOR = "com.yy.sdk.service.IEventResultListener";
        static final int TRANSACTION_onEventResult = 1;

        private static class Proxy implements IEventResultListener {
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

            public void onEventResult(String sessionId, int event, String msg, long value, float value2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(sessionId);
                    _data.writeInt(event);
                    _data.writeString(msg);
                    _data.writeLong(value);
                    _data.writeFloat(value2);
                    // This is one-way (flag 1), so the sender continues without waiting for
                    // onEventResult to run in the receiving process.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEventResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface exists only for a binder created in this process; any other binder
            // is wrapped in a Proxy.
            if (iin == null || !(iin instanceof IEventResultListener)) {
                return new Proxy(obj);
            }
            return (IEventResultListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates the arguments left to right, so the reads follow the write
                    // order of Proxy.onEventResult: string, int, string, long, float. Reordering
                    // either side would misread the parcel.
                    onEventResult(data.readString(), data.readInt(), data.readString(), data.readLong(), data.readFloat());
                    return true;
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
