/*
 * Binder interface through which the transition service reports progress to a sender. Stub
 * receives transactions and dispatches them by code to the abstract methods, while Proxy writes
 * each call into a Parcel and sends it one-way, so the caller never waits and no reply is read.
 * Transaction codes are consecutive from FIRST_CALL_TRANSACTION, and both sides must agree on
 * codes, descriptor and the order of the written fields.
 */
package com.motorola.android.internal.baton;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBatonServiceCallback extends IInterface {
    /**
     * Callback that is invoked when the baton layer has been shown
     */
    void onBatonLayerShown() throws RemoteException;

    /**
     * Callback that is invoked when an animation has started
     * 
     * @param phase
     * @throws RemoteException
     */
    void onBatonAnimationsStarted(int phase) throws RemoteException;

    /**
     * Callback that is invoked when an animation has completed
     * 
     * @param phase
     * @throws RemoteException
     */
    void onBatonAnimationsCompleted(int phase) throws RemoteException;

    /**
     * Carries an error code and text; BatonSenderClient's session ends on it.
     */
    void onError(int errorCode, String description) throws RemoteException;

    public static abstract class Stub extends Binder implements IBatonServiceCallback {

        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.motorola.android.internal.baton.IBatonServiceCallback";

        /**
         * Codes are fixed offsets; reordering them would make peers built against other values
         * call the wrong method.
         */
        static final int TRANSACTION_onBatonLayerShown = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_onBatonAnimationsStarted = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_onBatonAnimationsCompleted = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface finds it in the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; an object in the same process is returned directly with no marshalling;
         * any other binder is wrapped in a Proxy.
         */
        public static IBatonServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IBatonServiceCallback) {
                return (IBatonServiceCallback) iface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onBatonLayerShown: {
                    // enforceInterface throws SecurityException when the token does not match the
                    // descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    this.onBatonLayerShown();
                    return true;
                }

                case TRANSACTION_onBatonAnimationsStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy writes them; onError reads the int and
                    // then the string.
                    int phase = data.readInt();
                    this.onBatonAnimationsStarted(phase);
                    return true;
                }

                case TRANSACTION_onBatonAnimationsCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    int phase = data.readInt();
                    this.onBatonAnimationsCompleted(phase);
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    int errCode = data.readInt();
                    String desc = data.readString();
                    onError(errCode, desc);
                    return true;

                }
            }
            // Codes not listed here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBatonServiceCallback {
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

            public void onBatonLayerShown() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting and
                    // exceptions in the receiver are not passed back.
                    mRemote.transact(Stub.TRANSACTION_onBatonLayerShown, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }

            public void onBatonAnimationsStarted(int phase) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(phase);
                    mRemote.transact(Stub.TRANSACTION_onBatonAnimationsStarted, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onBatonAnimationsCompleted(int phase) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(phase);
                    mRemote.transact(Stub.TRANSACTION_onBatonAnimationsCompleted, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

			@Override
			public void onError(int errorCode, String description )
					throws RemoteException {
				Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The field order must match the reads in Stub.onTransact.
                    data.writeInt(errorCode);
                    data.writeString(description);
                    mRemote.transact(Stub.TRANSACTION_onError, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
				
			}
        }
    }

}
