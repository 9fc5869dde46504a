/*
 * Marshals the transition service's calls over Binder. A caller turns the service's IBinder into
 * this interface with Stub.asInterface, which returns the local object when the service lives in
 * the same process and a Proxy otherwise. Each Proxy call fills a data parcel, sends it under its
 * method's transaction code, rethrows any exception the service reported and then recycles both
 * parcels. The id that createBatonTransition returns is the transitionId that the other calls
 * take.
 */
package com.motorola.android.internal.baton;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the transition service, used by both the sending and the receiving side of
 * a transition. Calls wait for the service's reply.
 */
public interface IBatonTransitionService extends IInterface {
    /**
     * Opens a transition from the named sender activity to the intent's activity.
     * 
     * @return the transition id, or -1 when the service refuses the transition
     */
    int createBatonTransition(String senderName, Intent intent) throws RemoteException;

    /**
     * Hands the sender's snapshots (source rects) to the transition
     */
    void setBatonParcels(BatonParcel[] batonParcels, int transitionId) throws RemoteException;

    /**
     * Hands the receiver's final snapshots (destination rects) to the transition
     */
    void updateBatonParcels(BatonParcel[] batonParcels, int transitionId) throws RemoteException;

    /**
     * The proxy sends only the callback's binder, so the service can call back into the client's
     * process for this transition.
     */
    void registerServiceCallback(IBatonServiceCallback callback, int transitionId)
            throws RemoteException;

    void unregisterServiceCallback(IBatonServiceCallback callback, int transitionId)
            throws RemoteException;

    /**
     * Carries nothing but the id and waits for the service's reply like the other calls.
     */
    void terminateBatonTransition(int transitionId) throws RemoteException;

    public static abstract class Stub extends Binder implements IBatonTransitionService {

        /**
         * Written first in every transaction and used as the key for queryLocalInterface; the
         * service must check for the same string or it will refuse the call.
         */
        private static final String DESCRIPTOR = "com.motorola.android.internal.baton.IBatonTransitionService";

        /**
         * Transaction codes follow the method order; the service uses the same numbers.
         */
        static final int TRANSACTION_createBatonTransition = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_setBatonParcels = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_updateBatonParcels = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_registerServiceCallback = IBinder.FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_unregisterServiceCallback = IBinder.FIRST_CALL_TRANSACTION + 4;

        static final int TRANSACTION_terminateBatonTransition = IBinder.FIRST_CALL_TRANSACTION + 5;

        /**
         * A null binder gives null. A binder in this process that implements the interface is
         * returned as it is, so its calls skip parceling. Any other binder gets a new Proxy on
         * each call.
         */
        public static IBatonTransitionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IBatonTransitionService) {
                return (IBatonTransitionService) iface;
            }
            return new Proxy(obj);
        }

        /**
         * Client side; each call writes the interface token, then its arguments in order, and
         * reads back the service's exception status.
         */
        private static class Proxy implements IBatonTransitionService {
            /**
             * Every transaction of this proxy goes through this binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public int createBatonTransition(String senderName, Intent intent)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(senderName);
                    // The flag tells the service whether an Intent follows: 1 is followed by the
                    // intent, 0 stands for null. The service reads the flag first.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call, so it blocks until the service writes the
                    // reply.
                    mRemote.transact(Stub.TRANSACTION_createBatonTransition, data, reply, 0);
                    // This must come before readInt, because the reply starts with the service's
                    // exception status.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Runs even when transact or readException throws, so both parcels always go
                    // back to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setBatonParcels(BatonParcel[] batonParcels, int transitionId)
                    throws RemoteException {
                // set and update share one wire format; only the transaction code tells them
                // apart.
                sendParcels(Stub.TRANSACTION_setBatonParcels, batonParcels, transitionId);
            }

            public void updateBatonParcels(BatonParcel[] batonParcels, int transitionId)
                    throws RemoteException {
                sendParcels(Stub.TRANSACTION_updateBatonParcels, batonParcels, transitionId);
            }

            public void registerServiceCallback(IBatonServiceCallback callback, int transitionId)
                    throws RemoteException {
                // register and unregister share one wire format, as with the parcel calls above.
                sendCallback(Stub.TRANSACTION_registerServiceCallback, callback, transitionId);
            }

            public void unregisterServiceCallback(IBatonServiceCallback callback, int transitionId)
                    throws RemoteException {
                sendCallback(Stub.TRANSACTION_unregisterServiceCallback, callback, transitionId);
            }

            public void terminateBatonTransition(int transitionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(transitionId);
                    mRemote.transact(Stub.TRANSACTION_terminateBatonTransition, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /** Null entries (batons without a view) go as null typed objects. */
            private void sendParcels(int code, BatonParcel[] batonParcels, int transitionId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the array length and then each element. A null array is written as
                    // length -1.
                    data.writeTypedArray(batonParcels, 0);
                    // The id comes after the array, and the service must read the fields in this
                    // order.
                    data.writeInt(transitionId);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void sendCallback(int code, IBatonServiceCallback callback, int transitionId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback goes out as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(transitionId);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
