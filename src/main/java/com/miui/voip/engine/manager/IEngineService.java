/*
 * Binder interface for querying the VoIP engine service across processes: engine running state,
 * whether accounts for numbers are online, subscription id, SIM presence and multi-SIM activatable
 * numbers. Stub is the service side, where onTransact checks the interface token, unpacks
 * arguments from the Parcel, calls the abstract method and writes the reply. Proxy is the client
 * side: each method writes the token and arguments, makes a blocking transact call and reads the
 * reply in the same order. asInterface chooses between the local object and a Proxy. Both sides
 * must agree on transaction codes, argument order and the 1/0 encoding of booleans.
 */
package com.miui.voip.engine.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IEngineService extends IInterface {

    public abstract class Stub extends Binder implements IEngineService {

        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface, and
         * also the key for queryLocalInterface; both processes must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.miui.voip.engine.manager.IEngineService";

        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION and both sides dispatch by them, so a
         * client and service that number them differently would run the wrong method.
         */
        static final int TRANSACTION_setDebugMode = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isEnginesRunning = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isAccountOnline = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getSubscriptionId = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_hasSimInserted = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_hasMultiActivatedNumbers = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getMSimPhoneNumbers = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface returns it when caller
            // and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.miui.voip.engine.manager.IEngineService interface,
         * generating a proxy if needed.
         */
        public static IEngineService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // In the same process the Stub itself comes back and calls skip marshalling; otherwise
            // a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IEngineService))) {
                return ((IEngineService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query without any token check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setDebugMode: {
                    // Reads and checks the token the Proxy wrote first; it must come before any
                    // argument is read, since the token sits ahead of them in the Parcel.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Booleans travel as ints: any nonzero value is true.
                    _arg0 = (0 != data.readInt());
                    this.setDebugMode(_arg0);
                    // Pairs with readException in the Proxy; the reply header must precede the
                    // result value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isEnginesRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isEnginesRunning();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isAccountOnline: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _arg0;
                    // Read order must mirror the Proxy's write order: string array first, then the
                    // video-call flag.
                    _arg0 = data.createStringArray();
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    boolean _result = this.isAccountOnline(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getSubscriptionId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSubscriptionId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_hasSimInserted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.hasSimInserted();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasMultiActivatedNumbers: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.hasMultiActivatedNumbers();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getMSimPhoneNumbers: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> list = this.getMSimPhoneNumbers();
                    reply.writeNoException();
                    // Read back on the client with createStringArrayList.
                    reply.writeStringList(list);
                    return true;
                }
                default: {
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side marshaller holding the remote binder. Each call obtains two Parcels,
         * transacts, and recycles both in finally, so they are returned to the pool even when
         * transact or readException throws.
         */
        private static class Proxy implements IEngineService {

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
            public void setDebugMode(boolean isDebuged) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isDebuged) ? (1) : (0)));
                    // Flags 0 makes this a blocking two-way call that waits for the reply, not a
                    // one-way call.
                    mRemote.transact(Stub.TRANSACTION_setDebugMode, _data, _reply, 0);
                    // Rethrows an exception reported by the service side; otherwise it consumes
                    // the no-exception header before any result is read.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isEnginesRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isEnginesRunning, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isAccountOnline(String[] numbers, boolean isVideoCall) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the order onTransact reads them: array, then 1 or 0 for the flag.
                    _data.writeStringArray(numbers);
                    _data.writeInt(isVideoCall ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_isAccountOnline, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getSubscriptionId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSubscriptionId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean hasSimInserted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean inserted;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hasSimInserted, _data, _reply, 0);
                    _reply.readException();
                    inserted = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return inserted;
            }

            public boolean hasMultiActivatedNumbers() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hasMultiActivatedNumbers, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public List<String> getMSimPhoneNumbers() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<String> list;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMSimPhoneNumbers, _data, _reply, 0);
                    _reply.readException();
                    // Builds a new list from the reply, matching writeStringList on the service
                    // side.
                    list = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return list;
            }


        }
    }

    /**
     * 调整debug模式
     */
    public void setDebugMode(boolean toDebug) throws RemoteException;

    /**
     * 确认Engine是否已经启动
     */
    public boolean isEnginesRunning() throws RemoteException;

    /**
     * 检查一组号码的账号是否在线
     * @param numbers 要检查的电话号码
     * @param isVideoCall 是否为视频通话
     * @throws RemoteException
     */
    public boolean isAccountOnline(String[] numbers, boolean isVideoCall) throws RemoteException;

    /**
     * 获取subId
     * @throws RemoteException
     */
    public int getSubscriptionId() throws RemoteException;

    /**
     * 确认是否有SIM卡插入
     */
    public boolean hasSimInserted() throws RemoteException;

    /**
     * 判断当前是否是存在多可激活sim
     */
    public boolean hasMultiActivatedNumbers() throws RemoteException;

    /**
     * 获取双卡可激活的电话号码组
     */
    public List<String> getMSimPhoneNumbers() throws RemoteException;
}
