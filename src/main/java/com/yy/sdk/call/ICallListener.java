/*
 * Defines a Binder callback interface that pushes call-signalling events to a listener, which may
 * live in another process. The events are alerting, accept, reject, audio/video start, end, idle,
 * incoming and missed calls, and event reports. Stub is the receiving side: onTransact checks the
 * interface token, unpacks arguments from the Parcel in the order Proxy wrote them, and calls the
 * matching abstract method. Proxy is the sending side that asInterface returns for a remote
 * binder; each of its methods writes the token and arguments, then sends a one-way transaction
 * whose code must equal the Stub's TRANSACTION_ constant. Parcelable arguments travel behind a 1/0
 * presence flag so that null survives the trip.
 */
package com.yy.sdk.call;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yy.sdk.call.data.CallAcceptInfo;
import com.yy.sdk.call.data.CallAlertingInfo;
import com.yy.sdk.call.data.CallEndInfo;
import com.yy.sdk.call.data.CallExChangeInfo;
import com.yy.sdk.call.data.CallRejectInfo;
import com.yy.sdk.call.data.CallStartAVInfo;
import com.yy.sdk.call.data.CallStartUIInfo;
import com.yy.sdk.proto.call.PYYMediaServerInfo;

/**
 * Implementations receive remote calls on a Binder thread through Stub.onTransact. They receive
 * local calls directly on the caller's thread when asInterface returns the object itself.
 */
public interface ICallListener extends IInterface {
    void onCallAccept(CallAcceptInfo callAcceptInfo) throws RemoteException;

    /**
     * seqNum travels as a plain int with no other payload.
     */
    void onCallAccountChange(int seqNum) throws RemoteException;

    void onCallAlerting(CallAlertingInfo callAlertingInfo) throws RemoteException;

    void onCallEnd(CallEndInfo callEndInfo) throws RemoteException;

    /**
     * info may be null, because Parcel.writeString and readString carry null through.
     */
    void onCallEndEventReport(int seqNum, String info, int type, long time) throws RemoteException;

    void onCallEventReport(int type, int errCode, long time) throws RemoteException;

    void onCallExchange(CallExChangeInfo callExChangeInfo) throws RemoteException;

    /**
     * isCallException travels as an int: 1 for true, 0 for false.
     */
    void onCallIdle(int endReason, boolean isCallException) throws RemoteException;

    void onCallIncoming(CallStartUIInfo callStartUIInfo) throws RemoteException;

    void onCallMissed(CallStartUIInfo callStartUIInfo) throws RemoteException;

    void onCallPingRes(int sessionId) throws RemoteException;

    /**
     * sid arrives before the server info, which may be null.
     */
    void onCallRegetRes(int sid, PYYMediaServerInfo pYYMediaServerInfo) throws RemoteException;

    void onCallReject(CallRejectInfo callRejectInfo) throws RemoteException;

    /**
     * Either argument may be null, since the proxy marks each one with its own presence flag.
     */
    void onCallStartAV(CallStartAVInfo callStartAVInfo, PYYMediaServerInfo pYYMediaServerInfo) throws RemoteException;

    /**
     * Subclasses implement the callbacks. The constructor registers this object under DESCRIPTOR,
     * so a same-process queryLocalInterface finds it and calls skip marshalling.
     */
    public static abstract class Stub extends Binder implements ICallListener {
        /**
         * Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface, so both sides must use the same value.
         */
        private static final String DESCRIPTOR = "com.yy.sdk.call.ICallListener";
        /**
         * These codes are part of the wire contract. Proxy passes the same numbers as literals
         * (onCallAlerting sends 1, onCallAccountChange sends 14), so renumbering only one side
         * routes calls to the wrong method.
         */
        static final int TRANSACTION_onCallAccept = 3;
        static final int TRANSACTION_onCallAccountChange = 14;
        static final int TRANSACTION_onCallAlerting = 1;
        static final int TRANSACTION_onCallEnd = 4;
        static final int TRANSACTION_onCallEndEventReport = 12;
        static final int TRANSACTION_onCallEventReport = 11;
        static final int TRANSACTION_onCallExchange = 8;
        static final int TRANSACTION_onCallIdle = 6;
        static final int TRANSACTION_onCallIncoming = 7;
        static final int TRANSACTION_onCallMissed = 13;
        static final int TRANSACTION_onCallPingRes = 10;
        static final int TRANSACTION_onCallRegetRes = 9;
        static final int TRANSACTION_onCallReject = 2;
        static final int TRANSACTION_onCallStartAV = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local implementation when the binder lives in
         * this process. Otherwise it returns a Proxy that marshals each call across processes.
         */
        public static ICallListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface of some other type is treated as remote and wrapped in a Proxy.
            if (iin == null || !(iin instanceof ICallListener)) {
                return new Proxy(obj);
            }
            return (ICallListener) iin;
        }

        @Override // android.os.Binder, android.os.IInterface
        public IBinder asBinder() {
            // The stub is its own binder, so handing it to another process sends this object.
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These temporaries are shared between cases, and each case assigns the ones it uses
            // before reading them.
            CallAlertingInfo _arg0;
            CallRejectInfo _arg02;
            CallAcceptInfo _arg03;
            CallEndInfo _arg04;
            CallStartAVInfo _arg05;
            PYYMediaServerInfo _arg1;
            int _arg06;
            CallExChangeInfo _arg07;
            PYYMediaServerInfo _arg12;
            switch (code) {
                case TRANSACTION_onCallAlerting:
                    // enforceInterface throws SecurityException when the token is not DESCRIPTOR,
                    // so a call meant for another interface never reaches onCallAlerting.
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int of 0 means the sender passed null. Any non-zero value means a
                    // CallAlertingInfo follows, built by its CREATOR.
                    if (data.readInt() != 0) {
                        _arg0 = CallAlertingInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onCallAlerting(_arg0);
                    return true;
                case TRANSACTION_onCallReject:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg02 = CallRejectInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg02 = null;
                    }
                    onCallReject(_arg02);
                    return true;
                case TRANSACTION_onCallAccept:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg03 = CallAcceptInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg03 = null;
                    }
                    onCallAccept(_arg03);
                    return true;
                case TRANSACTION_onCallEnd:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg04 = CallEndInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg04 = null;
                    }
                    onCallEnd(_arg04);
                    return true;
                case TRANSACTION_onCallStartAV:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg05 = CallStartAVInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg05 = null;
                    }
                    // The second nullable argument has its own flag right after the first object's
                    // data. For example, flags 1 then 0 yield a CallStartAVInfo and a null server
                    // info.
                    if (data.readInt() != 0) {
                        _arg1 = PYYMediaServerInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    onCallStartAV(_arg05, _arg1);
                    return true;
                case TRANSACTION_onCallIdle:
                    data.enforceInterface(DESCRIPTOR);
                    // endReason is read first, and the next int becomes the boolean: 0 gives false
                    // and any other value gives true.
                    _arg06 = data.readInt();
                    onCallIdle(_arg06, data.readInt() != 0);
                    return true;
                case TRANSACTION_onCallIncoming:
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the same flag-then-payload layout as the other parcelables, written
                    // inline.
                    onCallIncoming(data.readInt() != 0 ? CallStartUIInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onCallExchange:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg07 = CallExChangeInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg07 = null;
                    }
                    onCallExchange(_arg07);
                    return true;
                case TRANSACTION_onCallRegetRes:
                    data.enforceInterface(DESCRIPTOR);
                    // The session id comes before the server info's presence flag, matching
                    // Proxy.onCallRegetRes.
                    _arg06 = data.readInt();
                    if (data.readInt() != 0) {
                        _arg12 = PYYMediaServerInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg12 = null;
                    }
                    onCallRegetRes(_arg06, _arg12);
                    return true;
                case TRANSACTION_onCallPingRes:
                    data.enforceInterface(DESCRIPTOR);
                    onCallPingRes(data.readInt());
                    return true;
                case TRANSACTION_onCallEventReport:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads happen as type,
                    // errCode, time, the order the proxy writes them.
                    onCallEventReport(data.readInt(), data.readInt(), data.readLong());
                    return true;
                case TRANSACTION_onCallEndEventReport:
                    data.enforceInterface(DESCRIPTOR);
                    // The read order is int, String, int, long, and a null info written by the
                    // proxy comes back as null.
                    onCallEndEventReport(data.readInt(), data.readString(), data.readInt(), data.readLong());
                    return true;
                case TRANSACTION_onCallMissed:
                    data.enforceInterface(DESCRIPTOR);
                    onCallMissed(data.readInt() != 0 ? CallStartUIInfo.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onCallAccountChange:
                    data.enforceInterface(DESCRIPTOR);
                    onCallAccountChange(data.readInt());
                    return true;
                // This is IBinder.INTERFACE_TRANSACTION, the code Binder uses to ask a binder for
                // its descriptor; the answer goes into reply.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed here go to Binder's own handling, which covers its built-in
                    // transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side wrapper around a remote binder. Each call obtains a Parcel, writes the token
         * and arguments, and sends a one-way transaction. The finally block recycles the Parcel
         * even when transact throws.
         */
        private static class Proxy implements ICallListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not the proxy itself.
                return this.mRemote;
            }

            /**
             * This method is not part of ICallListener; it returns the same descriptor the Stub
             * enforces.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallAlerting(CallAlertingInfo start) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token must come first, because onTransact calls enforceInterface before
                    // it reads any argument.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (start != null) {
                        // Writes 1 followed by the object, or just 0 for null, which is the layout
                        // onTransact reads back.
                        _data.writeInt(1);
                        start.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 1 matches TRANSACTION_onCallAlerting. Flag 1 is FLAG_ONEWAY, so
                    // transact returns without waiting and no reply Parcel is needed.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallReject(CallRejectInfo reject) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (reject != null) {
                        _data.writeInt(1);
                        reject.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 2 is TRANSACTION_onCallReject, sent one-way.
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallAccept(CallAcceptInfo accept) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (accept != null) {
                        _data.writeInt(1);
                        accept.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 3 is TRANSACTION_onCallAccept.
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallEnd(CallEndInfo end) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (end != null) {
                        _data.writeInt(1);
                        end.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 4 is TRANSACTION_onCallEnd.
                    this.mRemote.transact(4, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallStartAV(CallStartAVInfo start, PYYMediaServerInfo mediaProxy) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (start != null) {
                        _data.writeInt(1);
                        start.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The second flag follows the first object's data, so the Stub can read both
                    // without lengths. For example, a null start and a server info give 0, then 1,
                    // then the server info.
                    if (mediaProxy != null) {
                        _data.writeInt(1);
                        mediaProxy.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(5, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallIdle(int endReason, boolean isCallException) throws RemoteException {
                // i starts at 1 and drops to 0 for false, which encodes the boolean as an int for
                // onTransact's non-zero test.
                int i = 1;
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(endReason);
                    if (!isCallException) {
                        i = 0;
                    }
                    _data.writeInt(i);
                    this.mRemote.transact(6, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallIncoming(CallStartUIInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 7 is TRANSACTION_onCallIncoming.
                    this.mRemote.transact(7, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallExchange(CallExChangeInfo end) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (end != null) {
                        _data.writeInt(1);
                        end.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(8, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallRegetRes(int mSid, PYYMediaServerInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The id is written before the flag because onTransact reads it first.
                    _data.writeInt(mSid);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(9, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallPingRes(int sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(sessionId);
                    // Code 10 is TRANSACTION_onCallPingRes.
                    this.mRemote.transact(10, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallEventReport(int type, int errCode, long time) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(errCode);
                    // time is written as a long, so onTransact must read it with readLong after
                    // the two ints.
                    _data.writeLong(time);
                    this.mRemote.transact(11, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallEndEventReport(int seqNum, String info, int type, long time) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(seqNum);
                    // writeString accepts null, and the Stub's readString returns it as null.
                    _data.writeString(info);
                    _data.writeInt(type);
                    _data.writeLong(time);
                    this.mRemote.transact(12, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallMissed(CallStartUIInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 13 is TRANSACTION_onCallMissed, which uses the same CallStartUIInfo
                    // layout as onCallIncoming.
                    this.mRemote.transact(13, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.yy.sdk.call.ICallListener
            public void onCallAccountChange(int seqNum) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(seqNum);
                    // Code 14 is TRANSACTION_onCallAccountChange, the highest code in use.
                    this.mRemote.transact(14, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
