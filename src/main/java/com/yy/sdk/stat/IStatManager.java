/*
 * Binder glue for the service's call statistics. Stub subclasses implement the four methods in the
 * receiving process, and asInterface gives callers either that local object or a Proxy that
 * marshals the arguments into a Parcel. Each Proxy call passes a reply Parcel and flag 0, so the
 * caller blocks until onTransact returns. The reply starts with the status that writeNoException
 * puts there, and readException reads it back. Parcelable arguments are written as a presence int,
 * either 1 followed by the object or 0 for null, and onTransact decodes them with the type's
 * CREATOR in the same order.
 */
package com.yy.sdk.stat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the service's call statistics (StatManager). Every call waits for the reply.
 */
public interface IStatManager extends IInterface {
    void logCallStart(CallStat stat) throws RemoteException;

    void sendStat(CallStat stat, PMiuiVoipCallStat miuiCallStat) throws RemoteException;

    void sendClickCountStats(int clickCount, int eventId, int flag, int param0, String param1) throws RemoteException;

    int getSeq() throws RemoteException;

    public static abstract class Stub extends Binder implements IStatManager {
        private static final String DESCRIPTOR = "com.yy.sdk.stat.IStatManager";
        /**
         * Proxy and onTransact index these same constants, so both ends of a binder must be built
         * with the same numbering.
         */
        static final int TRANSACTION_logCallStart = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_sendStat = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendClickCountStats = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getSeq = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStatManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process returns the Stub itself, and its calls skip parceling;
            // any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IStatManager)) {
                return new Proxy(obj);
            }
            return (IStatManager) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_logCallStart: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 means the caller passed null, so logCallStart can receive null;
                    // otherwise CREATOR rebuilds the CallStat from the bytes that follow.
                    CallStat _arg0 = (data.readInt() != 0 ? CallStat.CREATOR.createFromParcel(data) : null);
                    logCallStart(_arg0);
                    // The status marker goes at the head of the reply, where the Proxy's
                    // readException looks first.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendStat: {
                    data.enforceInterface(DESCRIPTOR);
                    CallStat _arg0 = (data.readInt() != 0 ? CallStat.CREATOR.createFromParcel(data) : null);
                    // The second presence flag sits after the first object's bytes, so the
                    // arguments must be read in the order Proxy wrote them; a mismatch would shift
                    // every later read.
                    PMiuiVoipCallStat _arg1 = (data.readInt() != 0 ? PMiuiVoipCallStat.CREATOR.createFromParcel(data) : null);
                    sendStat(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendClickCountStats: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    // Read as four ints and then a string, in Proxy's write order; writeString
                    // accepts null, so param1 may come back as null.
                    String _arg4 = data.readString();
                    sendClickCountStats(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSeq: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getSeq();
                    reply.writeNoException();
                    // The result follows the status marker, matching Proxy's readException
                    // followed by readInt.
                    reply.writeInt(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IStatManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void logCallStart(CallStat stat) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag: onTransact's readInt of this value decides whether CREATOR
                    // runs or the argument becomes null.
                    if (stat != null) {
                        _data.writeInt(1);
                        stat.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking call: the thread waits until the service's
                    // onTransact has filled _reply.
                    mRemote.transact(TRANSACTION_logCallStart, _data, _reply, 0);
                    // Consumes the status header at the head of _reply and throws here if it
                    // records an exception instead of success.
                    _reply.readException();
                } finally {
                    // Both parcels return to the pool in finally, also when transact throws
                    // RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void sendStat(CallStat stat, PMiuiVoipCallStat miuiCallStat) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (stat != null) {
                        _data.writeInt(1);
                        stat.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (miuiCallStat != null) {
                        _data.writeInt(1);
                        miuiCallStat.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_sendStat, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void sendClickCountStats(int clickCount, int eventId, int flag, int param0, String param1) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(clickCount);
                    _data.writeInt(eventId);
                    _data.writeInt(flag);
                    _data.writeInt(param0);
                    _data.writeString(param1);
                    mRemote.transact(TRANSACTION_sendClickCountStats, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getSeq() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSeq, _data, _reply, 0);
                    _reply.readException();
                    // The value lies after the status header, so it can only be read once
                    // readException has consumed that header.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
