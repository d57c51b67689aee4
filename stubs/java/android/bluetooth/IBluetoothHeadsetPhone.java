/*
 * Declares fourteen phone-side calls and a Stub that unpacks each incoming transaction into the
 * matching method. Codes outside the fourteen method codes go to Binder's own handling. The others
 * check the caller's interface token, run the method and write an empty exception header before
 * any result: ints as they are, and the two String getters as strings. Unlike an AIDL-generated
 * Stub, this one has no asInterface or Proxy, so it can serve calls but cannot make them.
 */
package android.bluetooth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Android's hidden android.bluetooth.IBluetoothHeadsetPhone, which API 35 no longer
 * holds: the binder interface through which the Bluetooth headset service asks the phone app for
 * the call state and hands it a headset's commands. Stub serves the calls.
 */
public interface IBluetoothHeadsetPhone extends IInterface {
    public abstract boolean answerCall() throws RemoteException;
    public abstract boolean hangupCall() throws RemoteException;
    public abstract boolean sendDtmf(int dtmf) throws RemoteException;
    public abstract boolean processChld(int chld) throws RemoteException;
    public abstract String getNetworkOperator() throws RemoteException;
    public abstract String getSubscriberNumber() throws RemoteException;
    public abstract boolean listCurrentCalls() throws RemoteException;
    public abstract boolean queryPhoneState() throws RemoteException;
    public abstract void updateBtHandsfreeAfterRadioTechnologyChange() throws RemoteException;
    public abstract void cdmaSwapSecondCallState() throws RemoteException;
    public abstract void cdmaSetSecondCallState(boolean state) throws RemoteException;
    public abstract void restrictMultitalks() throws RemoteException;
    public abstract int getDefaultSIM() throws RemoteException;
    public abstract boolean restrictDualTalk() throws RemoteException;

    public static abstract class Stub extends Binder implements IBluetoothHeadsetPhone {
        private static final String DESCRIPTOR = "android.bluetooth.IBluetoothHeadsetPhone";

        static final int TRANSACTION_answerCall = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_hangupCall = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendDtmf = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_processChld = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getNetworkOperator = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getSubscriberNumber = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_listCurrentCalls = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_queryPhoneState = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_updateBtHandsfreeAfterRadioTechnologyChange = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_cdmaSwapSecondCallState = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_cdmaSetSecondCallState = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_restrictMultitalks = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getDefaultSIM = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_restrictDualTalk = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_answerCall || code > TRANSACTION_restrictDualTalk) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Object result = null;
            switch (code) {
                case TRANSACTION_answerCall: result = answerCall(); break;
                case TRANSACTION_hangupCall: result = hangupCall(); break;
                case TRANSACTION_sendDtmf: result = sendDtmf(data.readInt()); break;
                case TRANSACTION_processChld: result = processChld(data.readInt()); break;
                case TRANSACTION_getNetworkOperator: result = getNetworkOperator(); break;
                case TRANSACTION_getSubscriberNumber: result = getSubscriberNumber(); break;
                case TRANSACTION_listCurrentCalls: result = listCurrentCalls(); break;
                case TRANSACTION_queryPhoneState: result = queryPhoneState(); break;
                case TRANSACTION_updateBtHandsfreeAfterRadioTechnologyChange: updateBtHandsfreeAfterRadioTechnologyChange(); break;
                case TRANSACTION_cdmaSwapSecondCallState: cdmaSwapSecondCallState(); break;
                case TRANSACTION_cdmaSetSecondCallState: cdmaSetSecondCallState(data.readInt() != 0); break;
                case TRANSACTION_restrictMultitalks: restrictMultitalks(); break;
                case TRANSACTION_getDefaultSIM: result = getDefaultSIM(); break;
                default: result = restrictDualTalk(); break;
            }
            reply.writeNoException();
            // Booleans go over the wire as int 1 or 0; void methods write nothing more.
            if (result instanceof Boolean) {
                reply.writeInt(((Boolean) result) ? 1 : 0);
            } else if (result instanceof Integer) {
                reply.writeInt((Integer) result);
            } else if (code == TRANSACTION_getNetworkOperator || code == TRANSACTION_getSubscriberNumber) {
                reply.writeString((String) result);
            }
            return true;
        }
    }
}
