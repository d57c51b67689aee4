/*
 * Defines a Binder IPC contract through which a caller, possibly in another process, drives a
 * service: account activation and status queries, link detection, opening and closing the
 * connection, three kinds of logout, debug and decoder settings, event reporting, and getters that
 * hand back further remote interfaces. Stub runs on the service side, where onTransact maps each
 * transaction code to one method and reads the arguments from the Parcel in exactly the order
 * Proxy writes them. Proxy runs in the caller: it packs the interface token and the arguments,
 * transacts, and reads the exception header before any result. Both sides must keep the codes, the
 * descriptor and the argument order identical.
 */
package com.yy.sdk.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yy.sdk.call.ICallManager;
import com.yy.sdk.config.IConfig;
import com.yy.sdk.linkd.ILinkd;
import com.yy.sdk.service.IAccountResultListener;
import com.yy.sdk.service.IDetectListener;
import com.yy.sdk.service.IEventResultListener;
import com.yy.sdk.service.IResultListener;
import com.yy.sdk.stat.IStatManager;

import java.util.List;

/**
 * Binder interface of the signalling service (YYService), which YYClient implements: account,
 * connection and the service's managers. Every call waits for the service's reply.
 */
public interface IYYClient extends IInterface {
    /**
     * The listener crosses as a binder object, not as data, so the service can later call back
     * into the caller's process; a null listener is sent as a null binder.
     */
    void logoutFromServer(IResultListener l) throws RemoteException;

    /**
     * deviceId, then phones, then the listener are packed in that order, and onTransact must read
     * them back in the same order; a null phones list is sent with length -1 and comes back as
     * null.
     */
    void activateAccount(String deviceId, List<String> phones, IAccountResultListener l) throws RemoteException;

    /**
     * Has the same argument shape as getAccountStatus below but its own transaction code, so the
     * service dispatches the two to different methods.
     */
    void checkAccountActivated(List<String> phoneNos, IAccountResultListener l) throws RemoteException;

    void getAccountStatus(List<String> phoneNos, IAccountResultListener l) throws RemoteException;

    /**
     * uid goes as an int array (a null array is sent as length -1 and read back as null), the
     * callback as a binder, and timeOut as a plain int after them; the int is passed on unchanged,
     * with no unit applied here.
     */
    void detectLink(int[] uid, IDetectListener callback, int timeOut) throws RemoteException;

    /**
     * closeConnection, logout and logoutLocal carry no arguments; their request parcel holds only
     * the interface token.
     */
    void closeConnection() throws RemoteException;

    void logout() throws RemoteException;

    void logoutLocal() throws RemoteException;

    /**
     * config, linkd, callManager and statManager each return another remote interface: the service
     * writes that object's binder, and the proxy wraps it with that interface's Stub.asInterface,
     * so the caller gets a further proxy across processes or the object itself in-process.
     */
    IConfig config() throws RemoteException;

    ILinkd linkd() throws RemoteException;

    ICallManager callManager() throws RemoteException;

    IStatManager statManager() throws RemoteException;

    /**
     * The boolean travels as an int, 1 or 0, and on the receiving side any non-zero value reads as
     * true.
     */
    void setDebug(boolean open) throws RemoteException;

    void openConnection(IResultListener l) throws RemoteException;

    /**
     * The cfg int is passed through untouched; getDecoderCfg below returns an int that is read
     * after the reply's exception header.
     */
    void setDecoderCfg(int cfg) throws RemoteException;

    int getDecoderCfg() throws RemoteException;

    /**
     * Like the other listener setters, this sends the object as a binder, which lets the service
     * call it later from its own process.
     */
    void setEventResultListener(IEventResultListener listener) throws RemoteException;

    /**
     * Five values are written in the order string, int, string, long, float, and the matching case
     * in onTransact reads them in that order, so any reordering must be made on both sides.
     */
    void reportEventResult(String sessionId, int event, String command, long time, float value) throws RemoteException;

    void setDeveloperModeListener(IDeveloperModeListener listener) throws RemoteException;

    /**
     * Service-side base: a subclass supplies the methods, and this class turns incoming
     * transactions into calls on them; the constructor registers the object under DESCRIPTOR so
     * that queryLocalInterface can find it when caller and service share a process.
     */
    public static abstract class Stub extends Binder implements IYYClient {
        /**
         * Every proxy call writes this string as the interface token, and every case in onTransact
         * checks it with enforceInterface, which throws SecurityException on a mismatch; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.yy.sdk.client.IYYClient";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, one per method; for example,
         * detectLink is FIRST_CALL_TRANSACTION + 4. Both ends must agree, because a peer built
         * with different numbers would run the wrong method on the same parcel.
         */
        static final int TRANSACTION_logoutFromServer = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_activateAccount = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_checkAccountActivated = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getAccountStatus = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_detectLink = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_closeConnection = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_logoutLocal = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_config = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_linkd = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_callManager = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_statManager = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setDebug = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_openConnection = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setDecoderCfg = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getDecoderCfg = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setEventResultListener = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_reportEventResult = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setDeveloperModeListener = IBinder.FIRST_CALL_TRANSACTION + 18;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder belongs to a Stub in this process, the
         * object itself is returned and calls run directly without parceling; otherwise a Proxy is
         * wrapped around the binder.
         */
        public static IYYClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns non-null only when a local object was attached under
            // DESCRIPTOR with attachInterface, that is, when the Stub lives in this process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps an object of a different interface, attached under the
            // same descriptor, from being cast to IYYClient.
            if (iin == null || !(iin instanceof IYYClient)) {
                return new Proxy(obj);
            }
            return (IYYClient) iin;
        }

        /**
         * The Stub is its own binder, so handing out the binder hands out this object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads the arguments in Proxy's write order, calls the
         * method, then writes the no-exception header followed by any result; returning true marks
         * the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This descriptor query from the framework is answered without an enforceInterface
                // check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_logoutFromServer: {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder yields the caller's listener binder, and the listener's
                    // Stub.asInterface turns it into an object this side can call.
                    IResultListener _arg0 = IResultListener.Stub.asInterface(data.readStrongBinder());
                    logoutFromServer(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_activateAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // createStringArrayList returns null when the proxy sent a null list.
                    List<String> _arg1 = data.createStringArrayList();
                    IAccountResultListener _arg2 = IAccountResultListener.Stub.asInterface(data.readStrongBinder());
                    activateAccount(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkAccountActivated: {
                    data.enforceInterface(DESCRIPTOR);
                    // The phone list is read before the listener, matching the order the proxy
                    // writes them.
                    List<String> _arg0 = data.createStringArrayList();
                    IAccountResultListener _arg1 = IAccountResultListener.Stub.asInterface(data.readStrongBinder());
                    checkAccountActivated(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAccountStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _arg0 = data.createStringArrayList();
                    IAccountResultListener _arg1 = IAccountResultListener.Stub.asInterface(data.readStrongBinder());
                    getAccountStatus(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_detectLink: {
                    data.enforceInterface(DESCRIPTOR);
                    // createIntArray gives null when the proxy wrote a null array.
                    int[] _arg0 = data.createIntArray();
                    IDetectListener _arg1 = IDetectListener.Stub.asInterface(data.readStrongBinder());
                    // timeOut is read after the binder because the proxy writes it last.
                    int _arg2 = data.readInt();
                    detectLink(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    closeConnection();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logout: {
                    data.enforceInterface(DESCRIPTOR);
                    logout();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logoutLocal: {
                    data.enforceInterface(DESCRIPTOR);
                    logoutLocal();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_config: {
                    data.enforceInterface(DESCRIPTOR);
                    IConfig _result = config();
                    reply.writeNoException();
                    // The no-exception header goes first because the proxy's readException
                    // consumes it before readStrongBinder; swapping the two writes would
                    // desynchronize the reply. A null result is written as a null binder.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_linkd: {
                    data.enforceInterface(DESCRIPTOR);
                    ILinkd _result = linkd();
                    reply.writeNoException();
                    // As with config, the manager's binder is returned so the caller can make
                    // further calls on it.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_callManager: {
                    data.enforceInterface(DESCRIPTOR);
                    ICallManager _result = callManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_statManager: {
                    data.enforceInterface(DESCRIPTOR);
                    IStatManager _result = statManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_setDebug: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int reads as true, which matches the proxy's 1 or 0.
                    boolean _arg0 = data.readInt() != 0;
                    setDebug(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    // openConnection's parcel carries only the listener binder after the token.
                    IResultListener _arg0 = IResultListener.Stub.asInterface(data.readStrongBinder());
                    openConnection(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDecoderCfg: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is taken as it is; no range is checked on this side.
                    int _arg0 = data.readInt();
                    setDecoderCfg(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDecoderCfg: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getDecoderCfg();
                    reply.writeNoException();
                    // The int result follows the header, which is where the proxy's readInt
                    // expects it.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setEventResultListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as the caller's binder, wrapped so this side can call
                    // back.
                    IEventResultListener _arg0 = IEventResultListener.Stub.asInterface(data.readStrongBinder());
                    setEventResultListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportEventResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // sessionId and command are read as strings, and null is possible because
                    // writeString can carry null.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    // readLong and readFloat must match the proxy's writeLong and writeFloat,
                    // since reading a different width would misread the values.
                    long _arg3 = data.readLong();
                    float _arg4 = data.readFloat();
                    reportEventResult(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDeveloperModeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IDeveloperModeListener _arg0 = IDeveloperModeListener.Stub.asInterface(data.readStrongBinder());
                    setDeveloperModeListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not listed here go to Binder's own handler, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Caller-side implementation: each method obtains a request parcel and a reply parcel,
         * writes the token and arguments, and transacts with flags 0. It then lets readException
         * rethrow any exception the service reported, reads the result, and recycles both parcels
         * in finally whether or not the call threw.
         */
        private static class Proxy implements IYYClient {
            /**
             * Holds the service's binder, through which every call is sent.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the remote binder rather than the proxy, so passing this object to another
             * call hands on the same service binder.
             */
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IYYClient; it reports the same descriptor that the calls write as their
             * token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void logoutFromServer(IResultListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener becomes a null binder rather than causing a
                    // NullPointerException.
                    _data.writeStrongBinder(l != null ? l.asBinder() : null);
                    mRemote.transact(TRANSACTION_logoutFromServer, _data, _reply, 0);
                    // If the service side wrote an exception into the reply, it is rethrown here
                    // in the caller.
                    _reply.readException();
                } finally {
                    // Parcels come from a pool, and recycling returns them; the finally block does
                    // this even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void activateAccount(String deviceId, List<String> phones, IAccountResultListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceId);
                    // The list is written after deviceId and before the listener, which is the
                    // order the service reads them in.
                    _data.writeStringList(phones);
                    _data.writeStrongBinder(l != null ? l.asBinder() : null);
                    mRemote.transact(TRANSACTION_activateAccount, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void checkAccountActivated(List<String> phoneNos, IAccountResultListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(phoneNos);
                    _data.writeStrongBinder(l != null ? l.asBinder() : null);
                    mRemote.transact(TRANSACTION_checkAccountActivated, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getAccountStatus(List<String> phoneNos, IAccountResultListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(phoneNos);
                    _data.writeStrongBinder(l != null ? l.asBinder() : null);
                    mRemote.transact(TRANSACTION_getAccountStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void detectLink(int[] uid, IDetectListener callback, int timeOut) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeIntArray(uid);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // timeOut is written last, after the callback binder, which is where the
                    // service reads it.
                    _data.writeInt(timeOut);
                    mRemote.transact(TRANSACTION_detectLink, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * There are no arguments, so the request carries only the interface token.
             */
            public void closeConnection() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_closeConnection, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void logoutLocal() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_logoutLocal, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IConfig config() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_config, _data, _reply, 0);
                    _reply.readException();
                    // The result is read inside try, before finally recycles the reply; reading
                    // after recycling would use a parcel already returned to the pool.
                    IConfig _result = IConfig.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public ILinkd linkd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_linkd, _data, _reply, 0);
                    _reply.readException();
                    // The returned binder is wrapped by ILinkd's own Stub.asInterface, so the
                    // caller gets an ILinkd it can call directly.
                    ILinkd _result = ILinkd.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public ICallManager callManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_callManager, _data, _reply, 0);
                    _reply.readException();
                    ICallManager _result = ICallManager.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IStatManager statManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_statManager, _data, _reply, 0);
                    _reply.readException();
                    IStatManager _result = IStatManager.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setDebug(boolean open) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(open ? 1 : 0);
                    mRemote.transact(TRANSACTION_setDebug, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void openConnection(IResultListener l) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, the same as in logoutFromServer.
                    _data.writeStrongBinder(l != null ? l.asBinder() : null);
                    mRemote.transact(TRANSACTION_openConnection, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setDecoderCfg(int cfg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cfg);
                    mRemote.transact(TRANSACTION_setDecoderCfg, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getDecoderCfg() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDecoderCfg, _data, _reply, 0);
                    _reply.readException();
                    // The int is read after readException, at the position where the service wrote
                    // it.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setEventResultListener(IEventResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder; how the service treats null
                    // depends on its implementation.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setEventResultListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void reportEventResult(String sessionId, int event, String command, long time, float value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sessionId);
                    _data.writeInt(event);
                    _data.writeString(command);
                    _data.writeLong(time);
                    _data.writeFloat(value);
                    mRemote.transact(TRANSACTION_reportEventResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setDeveloperModeListener(IDeveloperModeListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setDeveloperModeListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
