/*
 * Declares the call service's Binder interface and the two sides that carry it between processes.
 * Stub, extended by the service, reads each incoming transaction by code and calls the matching
 * method; Proxy, used by a client in another process, packs the arguments into a Parcel, sends it
 * and unpacks the reply. asInterface picks the local object or a new Proxy. Proxy writes arguments
 * in exactly the order the matching Stub case reads them, and both share the transaction codes, so
 * the two sides must change together. Each reply begins with an exception marker that
 * readException consumes before any result.
 */
package com.yy.sdk.call;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.yy.sdk.call.data.CallModeQueryReqInfo;
import com.yy.sdk.call.data.CallParams;
import com.yy.sdk.call.data.CallStartUIInfo;

/**
 * Binder interface of the service's call manager (CallManager): creates, starts, answers and stops
 * calls, and hands call events to the ICallListener. Every call waits for the reply.
 */
public interface ICallManager extends IInterface {
    int genCallSSrcId() throws RemoteException;

    /**
     * to, extras and externInfo may be null, because the Parcel array writers mark a null array
     * and the Stub's create calls turn that mark back into null.
     */
    int createCall(int ssrcid, long from, String[] to, int oper, int datatype, byte[] extras, byte[] externInfo) throws RemoteException;

    /**
     * params may be null: the Proxy sends a 0 flag in its place, and the Stub passes null on to
     * the implementation.
     */
    int startCall(int ssrcid, CallParams params) throws RemoteException;

    boolean stopCall(int reason, int ssrcid, boolean missed) throws RemoteException;

    int answerCall(boolean accept, int ssrcid, int decoder) throws RemoteException;

    /**
     * The listener crosses as a binder: a service in another process receives a Proxy for it, one
     * in the same process receives the listener object itself, and null arrives as null.
     */
    void setCallListener(ICallListener l) throws RemoteException;

    boolean regetMsList(int sid, int ssrcid) throws RemoteException;

    boolean setBgIncomingCallBoardCast(String boardcast) throws RemoteException;

    int getCurrentCallId() throws RemoteException;

    /**
     * Both arguments may be null: info goes as a presence flag plus its fields, and listener as a
     * binder that the Stub turns back into an ICallModeQueryResListener whose callbacks are
     * one-way.
     */
    boolean queryCallMode(CallModeQueryReqInfo info, ICallModeQueryResListener listener) throws RemoteException;

    boolean exChangeInfo(int to, String action, String val, int ssrcid) throws RemoteException;

    boolean ackCallMsg(int messageId) throws RemoteException;

    boolean onUIStarted(int ssrcid) throws RemoteException;

    boolean onUIPing(int ssrcid) throws RemoteException;

    /**
     * info is filled, not read: the service works on a fresh CallStartUIInfo, and the Proxy copies
     * the returned fields into the caller's info after the boolean result.
     */
    boolean getIncomingCall(CallStartUIInfo info, int ssrcid) throws RemoteException;

    /**
     * Takes no arguments and returns nothing, but still waits for the reply, so an exception on
     * the service side reaches the caller.
     */
    void hangupExistedCall() throws RemoteException;

    public static abstract class Stub extends Binder implements ICallManager {
        /**
         * Token written at the head of every request and checked by enforceInterface before any
         * argument is read; it is also the key under which a local Stub is found, so both sides
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.yy.sdk.call.ICallManager";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order; for example, stopCall
         * is FIRST_CALL_TRANSACTION + 3. Adding a method in the middle renumbers every later one,
         * and then both processes must use the new numbering or calls land on the wrong method.
         */
        static final int TRANSACTION_genCallSSrcId = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_createCall = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startCall = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopCall = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_answerCall = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setCallListener = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_regetMsList = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setBgIncomingCallBoardCast = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getCurrentCallId = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_queryCallMode = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_exChangeInfo = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_ackCallMsg = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_onUIStarted = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_onUIPing = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getIncomingCall = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_hangupExistedCall = IBinder.FIRST_CALL_TRANSACTION + 15;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
         * asInterface in the same process returns it directly instead of wrapping it in a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a binder whose local interface is an ICallManager is
         * returned cast, so its calls run directly. Any other binder, such as one from another
         * process, is wrapped in a new Proxy so that each call goes through transact.
         */
        public static ICallManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ICallManager)) {
                return new Proxy(obj);
            }
            return (ICallManager) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads a request by its code, takes the arguments in the order the Proxy wrote them,
         * calls the implementation, then writes writeNoException and any result; an exception
         * thrown by the implementation leaves before writeNoException is written.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the descriptor query without checking a token, so any client can learn
                // which interface this binder serves.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_genCallSSrcId: {
                    // enforceInterface throws SecurityException when the request does not begin
                    // with DESCRIPTOR, so a request meant for another interface never reaches the
                    // implementation.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = genCallSSrcId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_createCall: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    long _arg1 = data.readLong();
                    String[] _arg2 = data.createStringArray();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    byte[] _arg5 = data.createByteArray();
                    byte[] _arg6 = data.createByteArray();
                    int _result = createCall(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startCall: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The leading int says whether a CallParams follows: 0 gives null, and any
                    // other value builds one from the bytes that follow, mirroring the Proxy's 1
                    // or 0 flag.
                    CallParams _arg1 = (data.readInt() != 0 ? CallParams.CREATOR.createFromParcel(data) : null);
                    int _result = startCall(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopCall: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    // Booleans travel as ints, and any non-zero value, not only 1, is read as
                    // true.
                    boolean _arg2 = data.readInt() != 0;
                    boolean _result = stopCall(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The boolean result goes out as 1 or 0, and the Proxy turns it back with !=
                    // 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_answerCall: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _result = answerCall(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setCallListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder gives the caller's listener binder; asInterface wraps it in
                    // a Proxy when it lives in another process and returns null when none was
                    // sent.
                    ICallListener _arg0 = ICallListener.Stub.asInterface(data.readStrongBinder());
                    setCallListener(_arg0);
                    reply.writeNoException();
                    // setCallListener has no result, so only the exception marker is written.
                    return true;
                }
                case TRANSACTION_regetMsList: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _result = regetMsList(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setBgIncomingCallBoardCast: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = setBgIncomingCallBoardCast(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCurrentCallId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getCurrentCallId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_queryCallMode: {
                    data.enforceInterface(DESCRIPTOR);
                    CallModeQueryReqInfo _arg0 = (data.readInt() != 0 ? CallModeQueryReqInfo.CREATOR.createFromParcel(data) : null);
                    ICallModeQueryResListener _arg1 = ICallModeQueryResListener.Stub.asInterface(data.readStrongBinder());
                    boolean _result = queryCallMode(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_exChangeInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    boolean _result = exChangeInfo(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_ackCallMsg: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _result = ackCallMsg(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onUIStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _result = onUIStarted(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onUIPing: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _result = onUIPing(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getIncomingCall: {
                    data.enforceInterface(DESCRIPTOR);
                    // The out parameter is not read from the request: a fresh CallStartUIInfo is
                    // made here for the implementation to fill.
                    CallStartUIInfo _arg0 = new CallStartUIInfo();
                    int _arg1 = data.readInt();
                    boolean _result = getIncomingCall(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    // The 1 is the presence flag that the Proxy checks before reading the object,
                    // and the object follows the boolean result, so this order must match the
                    // Proxy's reads.
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE tells the object's writeToParcel that it is
                    // being written as a return value.
                    _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_hangupExistedCall: {
                    data.enforceInterface(DESCRIPTOR);
                    hangupExistedCall();
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not handled above, including unknown ones, go to Binder's own
                    // handling, which returns false for codes it does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the service lives in another process. Each method writes the token and
         * arguments into a pooled Parcel and calls transact with flags 0, so the thread blocks
         * until the service replies. It then rethrows any service exception through readException
         * and reads the result.
         */
        private static class Proxy implements ICallManager {
            /**
             * Binder of the remote service; every transaction goes through it, and asBinder hands
             * it out.
             */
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

            public int genCallSSrcId() throws RemoteException {
                // Parcels come from a pool and are recycled in finally, so they return even when
                // transact or readException throws; the result must be read out before that
                // happens.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_genCallSSrcId, _data, _reply, 0);
                    // readException must come before the result: it consumes the marker written by
                    // writeNoException and throws when the service reported an exception.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int createCall(int ssrcid, long from, String[] to, int oper, int datatype, byte[] extras, byte[] externInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments are written in the exact order the Stub reads them; swapping two
                    // writes of the same type would silently hand the values to the wrong
                    // parameters.
                    _data.writeInt(ssrcid);
                    _data.writeLong(from);
                    _data.writeStringArray(to);
                    _data.writeInt(oper);
                    _data.writeInt(datatype);
                    _data.writeByteArray(extras);
                    _data.writeByteArray(externInfo);
                    mRemote.transact(TRANSACTION_createCall, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int startCall(int ssrcid, CallParams params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ssrcid);
                    // A null params goes out as a 0 flag with no object after it, and the Stub
                    // reads that back as null.
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_startCall, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean stopCall(int reason, int ssrcid, boolean missed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(reason);
                    _data.writeInt(ssrcid);
                    // missed goes out as 1 or 0, and the Stub reads it back with != 0.
                    _data.writeInt(missed ? 1 : 0);
                    mRemote.transact(TRANSACTION_stopCall, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int answerCall(boolean accept, int ssrcid, int decoder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(accept ? 1 : 0);
                    _data.writeInt(ssrcid);
                    _data.writeInt(decoder);
                    mRemote.transact(TRANSACTION_answerCall, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setCallListener(ICallListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder; otherwise its binder goes across
                    // so the service can call back into it.
                    _data.writeStrongBinder(l != null ? l.asBinder() : null);
                    mRemote.transact(TRANSACTION_setCallListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean regetMsList(int sid, int ssrcid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sid);
                    _data.writeInt(ssrcid);
                    mRemote.transact(TRANSACTION_regetMsList, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean setBgIncomingCallBoardCast(String boardcast) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(boardcast);
                    mRemote.transact(TRANSACTION_setBgIncomingCallBoardCast, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getCurrentCallId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getCurrentCallId, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean queryCallMode(CallModeQueryReqInfo info, ICallModeQueryResListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_queryCallMode, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean exChangeInfo(int to, String action, String val, int ssrcid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(to);
                    _data.writeString(action);
                    _data.writeString(val);
                    _data.writeInt(ssrcid);
                    mRemote.transact(TRANSACTION_exChangeInfo, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean ackCallMsg(int messageId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(messageId);
                    mRemote.transact(TRANSACTION_ackCallMsg, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean onUIStarted(int ssrcid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ssrcid);
                    mRemote.transact(TRANSACTION_onUIStarted, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean onUIPing(int ssrcid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ssrcid);
                    mRemote.transact(TRANSACTION_onUIPing, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean getIncomingCall(CallStartUIInfo info, int ssrcid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only ssrcid is sent; whatever info already holds stays on this side until
                    // the reply overwrites it.
                    _data.writeInt(ssrcid);
                    mRemote.transact(TRANSACTION_getIncomingCall, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    // The second int is the presence flag the Stub writes before the returned
                    // object. When it is non-zero, the returned fields are read into the caller's
                    // info in place, so the caller must pass a non-null info.
                    if (_reply.readInt() != 0) {
                        info.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void hangupExistedCall() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Even with no arguments or result, flags 0 make the call wait, so
                    // readException can report a failure from the service side.
                    mRemote.transact(TRANSACTION_hangupExistedCall, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
