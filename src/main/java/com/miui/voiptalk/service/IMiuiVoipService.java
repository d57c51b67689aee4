/*
 * Defines the binder interface that lets another process query and control the VoIP call: end it,
 * answer it, silence the ringer, and read its state, outgoing flag, base time, extra state,
 * whether its UI is in the background and whether it is video. Stub is the service side:
 * onTransact checks the interface token, runs the matching method, then writes the no-exception
 * marker followed by the result. Proxy is the client side: each call writes the token, transacts,
 * and reads the reply back in the same order. Both sides must agree on the transaction codes and
 * on the order and type of every value.
 */
package com.miui.voiptalk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMiuiVoipService extends IInterface {

    public abstract class Stub extends Binder implements IMiuiVoipService {

        /**
         * The interface token that Proxy writes before each call and that onTransact checks with
         * enforceInterface; a different string on either end makes the call fail with
         * SecurityException.
         */
        private static final java.lang.String DESCRIPTOR = "com.miui.voiptalk.service.IMiuiVoipService";

        /**
         * Codes start at FIRST_CALL_TRANSACTION and go up by one per method; these values are the
         * contract between processes, so inserting or reordering a code breaks any peer built with
         * a different numbering.
         */
        static final int TRANSACTION_endCall = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_answerRingingCall = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_silenceRinger = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCallState = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isCallingOut = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCallBaseTime = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getExtraCallState = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isVoipCallUiOnBack = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isVideoCall = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, so
            // queryLocalInterface on it returns this object when caller and service share a
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.miui.voiptalk.service.IMiuiVoipService interface,
         * generating a proxy if needed.
         */
        public static IMiuiVoipService asInterface(IBinder obj) {
            // A null binder yields null. A binder in the same process yields the Stub itself, with
            // no marshalling. Any other binder is wrapped in a new Proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMiuiVoipService))) {
                return ((IMiuiVoipService) iin);
            }
            // Every call on this proxy crosses the process boundary through transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a request for the descriptor, so a client can check which interface the
                // binder serves; this request carries no interface token to enforce.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_endCall: {
                    // Consumes the token that Proxy wrote first and throws SecurityException if it
                    // differs from DESCRIPTOR, before the method runs.
                    data.enforceInterface(DESCRIPTOR);
                    this.endCall();
                    // The no-exception marker must come before any result, because Proxy calls
                    // readException first and reads the value after it.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_answerRingingCall: {
                    data.enforceInterface(DESCRIPTOR);
                    this.answerRingingCall();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_silenceRinger: {
                    data.enforceInterface(DESCRIPTOR);
                    this.silenceRinger();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCallState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCallState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isCallingOut: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isCallingOut();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false; Proxy maps any nonzero
                    // int back to true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getCallBaseTime: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getCallBaseTime();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getExtraCallState: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getExtraCallState();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isVoipCallUiOnBack: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isVoipCallUiOnBack();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isVideoCall: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isVideoCall();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Codes not handled here go to Binder.onTransact, which handles the system
                    // codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * The client side of a remote Stub; it holds only the remote binder and obtains a fresh
         * pair of parcels for each call.
         */
        private static class Proxy implements IMiuiVoipService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void endCall() throws RemoteException {
                // The void methods share transactVoid, which sends only the token and checks the
                // reply for an exception.
                transactVoid(Stub.TRANSACTION_endCall);
            }

            @Override
            public void answerRingingCall() throws RemoteException {
                transactVoid(Stub.TRANSACTION_answerRingingCall);
            }

            @Override
            public void silenceRinger() throws RemoteException {
                transactVoid(Stub.TRANSACTION_silenceRinger);
            }

            @Override
            public int getCallState() throws RemoteException {
                // The parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a blocking two-way call: the thread waits until the service has
                    // run getCallState and replied.
                    mRemote.transact(Stub.TRANSACTION_getCallState, _data, _reply, 0);
                    // Rethrows an exception that the service wrote in place of a result; it must
                    // come before readInt to match the order in which Stub wrote the reply.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isCallingOut() throws RemoteException {
                return transactBoolean(Stub.TRANSACTION_isCallingOut);
            }

            @Override
            public long getCallBaseTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCallBaseTime, _data, _reply, 0);
                    _reply.readException();
                    // Read as a long to match writeLong on the Stub side; reading an int here
                    // would misread the reply.
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getExtraCallState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getExtraCallState, _data, _reply, 0);
                    _reply.readException();
                    // May return null, because writeString on the Stub side accepts a null result.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isVoipCallUiOnBack() throws RemoteException {
                return transactBoolean(Stub.TRANSACTION_isVoipCallUiOnBack);
            }

            @Override
            public boolean isVideoCall() throws RemoteException {
                return transactBoolean(Stub.TRANSACTION_isVideoCall);
            }

            private void transactVoid(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by the three boolean methods; a reply int of 1 gives true and 0 gives false.
             */
            private boolean transactBoolean(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Stub subclasses implement these methods, and Proxy forwards them. Any of them may throw
     * RemoteException when the service process dies or the transaction fails.
     */
    public void endCall() throws RemoteException;

    public void answerRingingCall() throws RemoteException;

    public void silenceRinger() throws RemoteException;

    /**
     * The phone state of the VoIP call: 0 idle, 1 ringing, 2 off-hook.
     */
    public int getCallState() throws RemoteException;

    public boolean isCallingOut() throws RemoteException;

    public long getCallBaseTime() throws RemoteException;

    public java.lang.String getExtraCallState() throws RemoteException;

    public boolean isVoipCallUiOnBack() throws RemoteException;

    public boolean isVideoCall() throws RemoteException;
}
