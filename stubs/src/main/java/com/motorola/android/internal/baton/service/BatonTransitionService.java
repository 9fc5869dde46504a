package com.motorola.android.internal.baton.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Stand-in for the phone's baton transition service, the service the baton clients start and bind
 * with the action ...BatonTransitionService.REMOTE_SERVICE and this class name. Like the service
 * in its own process it speaks the binder transactions of IBatonTransitionService and calls back
 * through those of IBatonServiceCallback (this module is built before the library, so it knows
 * them by descriptor and code). It keeps each transition's sender and receiver snapshots and, in
 * place of the animation, reports its phases to the registered callbacks: the baton layer and
 * phase 1 once the sender's snapshots are in, phases 2 and 3 once the receiver's final ones are.
 */
public class BatonTransitionService extends Service {
    public static final String ACTION = "com.motorola.android.internal.baton.service.BatonTransitionService.REMOTE_SERVICE";

    static final String DESCRIPTOR = "com.motorola.android.internal.baton.IBatonTransitionService";

    static final String CALLBACK_DESCRIPTOR = "com.motorola.android.internal.baton.IBatonServiceCallback";

    // IBatonServiceCallback codes, in its method order
    static final int ON_LAYER_SHOWN = IBinder.FIRST_CALL_TRANSACTION;
    static final int ON_STARTED = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int ON_COMPLETED = IBinder.FIRST_CALL_TRANSACTION + 2;

    /** One baton as the service read it from a BatonParcel. */
    public static class Snapshot {
        public int id;
        public int type;
        public Rect src;
        public Rect dst;
        public Bitmap bitmap;
    }

    public static class Transition {
        public String sender;
        public Intent intent;
        public Snapshot[] senderSnapshots;
        public Snapshot[] receiverSnapshots;
        public boolean terminated;
        final List<IBinder> callbacks = new ArrayList<IBinder>();
    }

    public final Map<Integer, Transition> transitions = new HashMap<Integer, Transition>();

    private int mNextId = 1;

    /**
     * Brings the service up as the system does for the clients: created, and handed to
     * bindService for their intent.
     */
    public static BatonTransitionService install() {
        BatonTransitionService service = Robolectric.setupService(BatonTransitionService.class);
        Intent intent = new Intent(ACTION);
        intent.setClassName("com.motorola.android.internal.baton.service", BatonTransitionService.class.getName());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final Binder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 5) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int result = 0;
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    String sender = data.readString();
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    result = create(sender, intent);
                    break;
                case 1: {
                    Snapshot[] snapshots = readSnapshots(data);
                    Transition t = transitions.get(data.readInt());
                    if (t != null && !t.terminated) {
                        t.senderSnapshots = snapshots;
                        notifyCallbacks(t, ON_LAYER_SHOWN, 0);
                        notifyCallbacks(t, ON_STARTED, 1);
                        notifyCallbacks(t, ON_COMPLETED, 1);
                    }
                    break;
                }
                case 2: {
                    Snapshot[] snapshots = readSnapshots(data);
                    Transition t = transitions.get(data.readInt());
                    if (t != null && !t.terminated) {
                        t.receiverSnapshots = snapshots;
                        for (int phase = 2; phase <= 3; phase++) {
                            notifyCallbacks(t, ON_STARTED, phase);
                            notifyCallbacks(t, ON_COMPLETED, phase);
                        }
                    }
                    break;
                }
                case 3:
                case 4: {
                    IBinder callback = data.readStrongBinder();
                    Transition t = transitions.get(data.readInt());
                    if (t != null) {
                        t.callbacks.remove(callback);
                        if (code == FIRST_CALL_TRANSACTION + 3 && !t.terminated) {
                            t.callbacks.add(callback);
                        }
                    }
                    break;
                }
                case 5: {
                    Transition t = transitions.get(data.readInt());
                    if (t != null) {
                        t.terminated = true;
                        t.callbacks.clear();
                    }
                    break;
                }
            }
            reply.writeNoException();
            if (code == FIRST_CALL_TRANSACTION) {
                reply.writeInt(result);
            }
            return true;
        }
    };

    /** Refuses (-1) a second transition from a sender whose last one still runs. */
    private int create(String sender, Intent intent) {
        for (Transition t : transitions.values()) {
            if (!t.terminated && t.sender.equals(sender)) {
                return -1;
            }
        }
        Transition t = new Transition();
        t.sender = sender;
        t.intent = intent;
        transitions.put(mNextId, t);
        return mNextId++;
    }

    /** A typed array of BatonParcel: id, type, source rect, destination rect, bitmap. */
    private static Snapshot[] readSnapshots(Parcel data) {
        int n = data.readInt();
        if (n < 0) {
            return null;
        }
        Snapshot[] snapshots = new Snapshot[n];
        for (int i = 0; i < n; i++) {
            if (data.readInt() == 0) {
                continue;
            }
            Snapshot s = new Snapshot();
            s.id = data.readInt();
            s.type = data.readInt();
            s.src = Rect.CREATOR.createFromParcel(data);
            s.dst = Rect.CREATOR.createFromParcel(data);
            s.bitmap = Bitmap.CREATOR.createFromParcel(data);
            snapshots[i] = s;
        }
        return snapshots;
    }

    private static void notifyCallbacks(Transition t, int code, int phase) throws RemoteException {
        for (IBinder callback : new ArrayList<IBinder>(t.callbacks)) {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
                if (code != ON_LAYER_SHOWN) {
                    data.writeInt(phase);
                }
                callback.transact(code, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    }
}
