/*
 * The app side of Google Play in-app billing v2's AIDL interface, in the shape the aidl tool
 * generates from:
 *
 *   package com.android.vending.billing;
 *   interface IMarketBillingService {
 *       Bundle sendBillingRequest(in Bundle bundle);
 *   }
 */
package com.android.vending.billing;

/**
 * Callers reach the one method either directly, when the binder lives in this process, or through
 * Proxy, which sends it to another process.
 */
public interface IMarketBillingService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.android.vending.billing.IMarketBillingService {
        /**
         * The proxy writes this token before the arguments, and enforceInterface checks it in
         * onTransact, so both sides must hold the same string or the call is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface
            // returns it to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.android.vending.billing.IMarketBillingService interface,
         * generating a proxy if needed.
         */
        public static com.android.vending.billing.IMarketBillingService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns an object only when the binder belongs to this process;
            // then calls skip parcels entirely.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.android.vending.billing.IMarketBillingService))) {
                return ((com.android.vending.billing.IMarketBillingService) iin);
            }
            // Otherwise the binder belongs to another process, such as Play's service, and each
            // call is marshalled through a new Proxy.
            return new com.android.vending.billing.IMarketBillingService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Descriptor queries are answered without enforceInterface, since they carry no
                // interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendBillingRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Bundle _arg0;
                    // A nullable Bundle travels as an int marker, 1 when a Bundle follows and 0
                    // for null; Proxy writes and reads the same marker, so the order must match on
                    // both sides.
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    android.os.Bundle _result = this.sendBillingRequest(_arg0);
                    // The exception header must come before the result, because the proxy's
                    // readException consumes it before reading the marker.
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes this stub does not know fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.android.vending.billing.IMarketBillingService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public android.os.Bundle sendBillingRequest(android.os.Bundle bundle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    // The token goes first, because onTransact checks it before reading any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((bundle != null)) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, so transact blocks until the other
                    // process has written the reply.
                    mRemote.transact(Stub.TRANSACTION_sendBillingRequest, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // The finally block recycles both parcels even when transact or readException
                    // throws; _result has already been read out by then.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Stub and Proxy both use this code, so it must match the numbering of the remote side for
         * the call to reach sendBillingRequest.
         */
        static final int TRANSACTION_sendBillingRequest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Returns the answer bundle, or null when the other side returned none; throws RemoteException
     * when the call across processes fails.
     */
    public android.os.Bundle sendBillingRequest(android.os.Bundle bundle) throws android.os.RemoteException;
}
