package com.yy.sdk.config;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Cross-process Binder interface through which one side asks another for uid, appId, phoneNo,
 * cookie, cookie validity and logout state, and sends it a wait value. Stub is the service side:
 * onTransact matches each transaction code to the local implementation and writes the result into
 * the reply Parcel. Proxy is the caller side: each method writes the interface token and any
 * argument, calls transact, and reads the reply in the same order. Both sides depend on the shared
 * transaction constants and DESCRIPTOR.
 */
public interface IConfig extends IInterface {
	public abstract int uid() throws RemoteException;
	public abstract int appId() throws RemoteException;
	public abstract long phoneNo() throws RemoteException;
	public abstract byte[] cookie() throws RemoteException;
	public abstract boolean isCookieValid() throws RemoteException;
	public abstract boolean isLogouted() throws RemoteException;
	public abstract void setWaitTs(int ts) throws RemoteException;
	/**
	 * Base class for the service implementation. The constructor registers this object under
	 * DESCRIPTOR, so queryLocalInterface finds it when the caller is in the same process.
	 */
	public static abstract class Stub extends Binder implements IConfig {
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Returns null for a null binder. It returns the implementation itself when the binder
		 * lives in this process, so no Parcels are used. Otherwise it wraps the binder in a Proxy
		 * that sends every call through transact.
		 */
		public static com.yy.sdk.config.IConfig asInterface(IBinder obj) {
	        if ((obj == null)) return null;
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (((iin != null) && (iin instanceof com.yy.sdk.config.IConfig))) return ((com.yy.sdk.config.IConfig) iin);
	        return new Stub.Proxy(obj);
	    }
		@Override 
		public IBinder asBinder() {
			return this;
		}
		@Override 
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
		        // Answers descriptor queries without a token check, because these requests carry
		        // no interface token.
		        case INTERFACE_TRANSACTION: {
		            reply.writeString(DESCRIPTOR);
		            return true;
		        }
		        case TRANSACTION_uid: {
		            data.enforceInterface(DESCRIPTOR);
		            int _result = this.uid();
		            reply.writeNoException();
		            reply.writeInt(_result);
		            return true;
		        }
		        case TRANSACTION_appId: {
		        	data.enforceInterface(DESCRIPTOR);
		            int _result = this.appId();
		            reply.writeNoException();
		            reply.writeInt(_result);
		            return true;
		        }
		        case TRANSACTION_phoneNo: {
		        	data.enforceInterface(DESCRIPTOR);
		            long _result = this.phoneNo();
		            reply.writeNoException();
		            reply.writeLong(_result);
		            return true;
		        }
		        case TRANSACTION_cookie: {
		        	data.enforceInterface(DESCRIPTOR);
		            byte[] _result = this.cookie();
		            reply.writeNoException();
		            reply.writeByteArray(_result);
		            return true;
		        }
		        case TRANSACTION_isCookieValid: {
		        	data.enforceInterface(DESCRIPTOR);
		            boolean _result = isCookieValid();
		            reply.writeNoException();
		            // A boolean travels as the int 1 or 0. Proxy reads an int and treats any
		            // nonzero value as true.
		            reply.writeInt(((_result)?(1):(0)));
		            return true;
		        }
		        case TRANSACTION_isLogouted: {
		        	data.enforceInterface(DESCRIPTOR);
		            boolean _result = isLogouted();
		            reply.writeNoException();
		            reply.writeInt(((_result)?(1):(0)));
		            return true;
		        }
		        case TRANSACTION_setWaitTs: {
		        	data.enforceInterface(DESCRIPTOR);
		            // The single argument is read right after the token, in the order
		            // Proxy.setWaitTs writes it. The reply carries only the exception header.
		            int _arg0 = data.readInt();
		            setWaitTs(_arg0);
		            reply.writeNoException();
		            return true;
		        }
		    }
		    return super.onTransact(code, data, reply, flags);
		}
		/**
		 * These numbers are the codes sent through transact. appId is first at +0 and uid is +1. A
		 * caller built with different numbers would reach the wrong case in onTransact.
		 */
		static final int TRANSACTION_uid = IBinder.FIRST_CALL_TRANSACTION+1;
		static final int TRANSACTION_appId = IBinder.FIRST_CALL_TRANSACTION+0;
		static final int TRANSACTION_cookie = IBinder.FIRST_CALL_TRANSACTION+2;
		static final int TRANSACTION_phoneNo = IBinder.FIRST_CALL_TRANSACTION+3;
		static final int TRANSACTION_isCookieValid = IBinder.FIRST_CALL_TRANSACTION+4;
		static final int TRANSACTION_isLogouted = IBinder.FIRST_CALL_TRANSACTION+5;
		static final int TRANSACTION_setWaitTs = IBinder.FIRST_CALL_TRANSACTION+6;
		
		/**
		 * Token that every request carries and that enforceInterface checks. It is also the key
		 * that asInterface uses for the local lookup.
		 */
		private static final String DESCRIPTOR = "com.yy.sdk.config.IConfig";

		private static class Proxy implements com.yy.sdk.config.IConfig {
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
			public int uid() throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            int _result;
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_uid, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.readInt();
	            } finally {
	            	_reply.recycle();
	                _data.recycle();
	            }
	            return _result;
			}
			@Override 
			public int appId() throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            int _result;
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_appId, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.readInt();
	            } finally {
	            	_reply.recycle();
	                _data.recycle();
	            }
	            return _result;
			}
			@Override 
			public long phoneNo() throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            long _result;
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_phoneNo, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.readLong();
	            } finally {
	            	_reply.recycle();
	                _data.recycle();
	            }
	            return _result;
			}
			@Override 
			public byte[] cookie() throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            byte[] _result;
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_cookie, _data, _reply, 0);
	                _reply.readException();
	                // createByteArray rebuilds the array from the length-prefixed bytes that
	                // writeByteArray sent. A null array written by the service arrives here as
	                // null.
	                _result = _reply.createByteArray();
	            } finally {
	            	_reply.recycle();
	                _data.recycle();
	            }
	            return _result;
			}

			@Override
			public boolean isCookieValid() throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_isCookieValid, _data, _reply, 0);
	                _reply.readException();
	                // The service writes 1 or 0, and any nonzero value counts as true.
	                int _result = _reply.readInt();
	                return _result != 0;
	            } finally {
	            	_reply.recycle();
	                _data.recycle();
	            }
			}
			@Override
			public boolean isLogouted() throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_isLogouted, _data, _reply, 0);
	                _reply.readException();
	                int _result = _reply.readInt();
	                return _result != 0;
	            } finally {
	            	_reply.recycle();
	                _data.recycle();
	            }
			}
			@Override
			public void setWaitTs(int ts) throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                // The argument goes after the token, because onTransact reads the token first
	                // and then the int.
	                _data.writeInt(ts);
	                mRemote.transact(Stub.TRANSACTION_setWaitTs, _data, _reply, 0);
	                _reply.readException();
	            } finally {
	            	_reply.recycle();
	                _data.recycle();
	            }
			}
		}
	}
}
