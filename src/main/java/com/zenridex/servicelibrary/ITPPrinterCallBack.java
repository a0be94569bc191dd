/*
 * Binder interface for a one-way print-result callback. A receiver extends Stub and implements
 * onPrintResult; a sender wraps a remote IBinder with asInterface and gets a Proxy that writes the
 * three arguments into a parcel in the same order Stub reads them. If transact reports the call as
 * unhandled, the Proxy falls back to a process-wide default implementation set once through
 * setDefaultImpl. Default is a no-op implementation with no binder.
 */
package com.zenridex.servicelibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 打印回调
 */
public interface ITPPrinterCallBack extends IInterface {
    /**
     * 打印结果回调
     * @param printFinished
     * @param errorCode
     * @param msg
     * @throws RemoteException
     */
    void onPrintResult(boolean printFinished, int errorCode, String msg)
            throws RemoteException;

    abstract class Stub extends Binder implements ITPPrinterCallBack {
        private static final String DESCRIPTOR = "com.zenridex.servicelibrary.ITPPrinterCallBack";
        static final int TRANSACTION_onPrintResult = 1;

        /**
         * Attaching the descriptor lets queryLocalInterface in the same process return this object
         * instead of a proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A same-process stub is returned directly, so its calls
         * run synchronously without parcels; anything else is wrapped in a Proxy.
         */
        public static ITPPrinterCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof ITPPrinterCallBack) ? (ITPPrinterCallBack) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads fields in the order Proxy writes them. For example, onPrintResult(true, 0, "ok")
         * arrives as the ints 1 and 0 and then "ok". Because the call is one-way, reply is null
         * here and nothing is written to it. Unknown codes go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean printFinished;
            int errorCode;
            String msg;
            switch (code) {
                case TRANSACTION_onPrintResult:
                    // Checks the token written by writeInterfaceToken and throws if the
                    // descriptors differ.
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int counts as true, not only the 1 the Proxy writes.
                    printFinished = 0 != data.readInt();
                    errorCode = data.readInt();
                    msg = data.readString();
                    this.onPrintResult(printFinished, errorCode, msg);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITPPrinterCallBack {
            private IBinder mRemote;
            public static ITPPrinterCallBack sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onPrintResult(boolean printFinished, int errorCode, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(printFinished ? 1 : 0);
                    _data.writeInt(errorCode);
                    _data.writeString(msg);
                    // FLAG_ONEWAY: no reply parcel is used and the sender does not wait for the
                    // receiver.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onPrintResult, _data, null, IBinder.FLAG_ONEWAY);
                    // transact returns false when the receiver did not handle the code; the
                    // registered default then gets the same arguments locally.
                    if (!_status && ITPPrinterCallBack.Stub.getDefaultImpl() != null) {
                        ITPPrinterCallBack.Stub.getDefaultImpl().onPrintResult(printFinished, errorCode, msg);
                    }
                } finally {
                    // In finally, so the parcel returns to the pool even when transact throws.
                    _data.recycle();
                }

            }
        }

        /**
         * Accepts only the first non-null implementation. Later calls and null return false and
         * leave the stored value unchanged.
         */
        public static boolean setDefaultImpl(ITPPrinterCallBack impl) {
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ITPPrinterCallBack getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    class Default implements ITPPrinterCallBack {
        public void onPrintResult(boolean printFinished, int errorCode, String msg) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
