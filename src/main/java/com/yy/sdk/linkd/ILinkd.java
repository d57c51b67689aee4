/*
 * Binder interface to a linkd connection service, written in the AIDL pattern. Stub is the
 * service-side base: onTransact turns each transaction code into a call on its own ILinkd methods.
 * Proxy is the client side: it writes the interface token and arguments into a Parcel and calls
 * transact. asInterface chooses between them, returning the local object for a same-process binder
 * and wrapping any other binder in a Proxy. Codes and argument order must match on both sides;
 * connect is one-way, and the other calls wait for a reply.
 */
package com.yy.sdk.linkd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yy.sdk.service.IResultListener;

public interface ILinkd extends IInterface {
	public void connect(IResultListener cb) throws RemoteException;
	public boolean isConnected() throws RemoteException;
	public int linkRTT() throws RemoteException;
	public int connectState() throws RemoteException;
	public void send(byte[] data) throws RemoteException;
	public void ensureSend(byte[] data, int resUri) throws RemoteException;
	
	public static abstract class Stub extends Binder implements ILinkd {
		/**
		 * Proxy writes this token and enforceInterface checks it in onTransact, so both sides must
		 * use the same string.
		 */
		private static final String DESCRIPTOR = "com.yy.sdk.linkd.ILinkd";
		/**
		 * Proxy and onTransact must agree on every code; the codes start at 1, the framework's
		 * FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_connectState = 0x00000001;
		static final int TRANSACTION_linkRTT = 0x00000002;
		static final int TRANSACTION_connect = 0x00000003;
		static final int TRANSACTION_isConnected = 0x00000004;
		static final int TRANSACTION_send = 0x00000005;
		static final int TRANSACTION_ensureSend = 0x00000006;

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface find this object from within
			// the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static ILinkd asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			// A non-null local result means caller and service share a process, so calls reach the
			// object directly without parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ILinkd) {
				return (ILinkd) iin;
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
			// INTERFACE_TRANSACTION is the framework's descriptor query; it is answered without
			// checking a token.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_connectState: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.connectState();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_linkRTT: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.linkRTT();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_connect: {
				data.enforceInterface(DESCRIPTOR);
				// connect arrives one-way, so nothing is written to reply; the listener is rebuilt
				// from the binder passed in the parcel.
				IResultListener _arg0 = IResultListener.Stub.asInterface(data.readStrongBinder());
				this.connect(_arg0);
				return true;
			}
			case TRANSACTION_isConnected: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isConnected();
				reply.writeNoException();
				// Booleans cross the binder as an int, 1 or 0; Proxy.isConnected treats any
				// non-zero value as true.
				reply.writeInt((_result ? 1 : 0));
				return true;
			}
			case TRANSACTION_send: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _arg0;
				_arg0 = data.createByteArray();
				this.send(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_ensureSend: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _arg0;
				_arg0 = data.createByteArray();
				// Arguments are read in the order Proxy writes them: the byte array, then resUri.
				int _arg1 = data.readInt();
				this.ensureSend(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Used when the binder lives in another process; each call blocks in transact, except
		 * connect.
		 */
		private static class Proxy implements ILinkd {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public int connectState() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result = 0;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_connectState, _data, _reply, 0);
					// readException rethrows an exception the service wrote; otherwise the int
					// result follows.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					// Recycling in finally returns the pooled parcels even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int linkRTT() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result = 0;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_linkRTT, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void connect(IResultListener cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((cb != null ? cb.asBinder() : null));
					// FLAG_ONEWAY returns without waiting and with no reply parcel, so remote
					// exceptions do not reach the caller.
					mRemote.transact(Stub.TRANSACTION_connect, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public boolean isConnected() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void send(byte[] data) throws RemoteException {
				Parcel _data = Parcel.obtain();
				// send returns nothing but still waits for a reply, so remote exceptions reach the
				// caller.
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(data);
					mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void ensureSend(byte[] data, int resUri) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(data);
					_data.writeInt(resUri);
					mRemote.transact(Stub.TRANSACTION_ensureSend, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
