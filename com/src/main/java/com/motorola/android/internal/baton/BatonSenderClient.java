/*
 * Starts activities while handing snapshots of chosen views, called batons, to a bound transition
 * service so it can animate the handoff. getInstance keeps one client per Activity; each start
 * call resolves the intent, starts and binds the service, then creates a session Handler and posts
 * a start message to it. The session holds that request until the ServiceConnection reports a
 * connection, then gets a transition ID, tags the intent, registers a callback, launches the
 * activity, sends bitmap parcels and arms a 5000 ms timeout. Service callbacks and the timer post
 * messages back to the session, which hides or shows the baton views and ends on phase 3
 * completion, error, timeout or disconnect. With null batons, a failed bind or an ID of -1 the
 * activity is started plainly, and onDestroy must run to unbind and drop the map entry.
 */
package com.motorola.android.internal.baton;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Designed to provide sender capabilities to Baton transition service.
 */
public class BatonSenderClient {

    /**
     * One client per Activity; an entry, and with it the Activity reference, stays here until
     * onDestroy removes it.
     */
    private static final Map<Activity, BatonSenderClient> sBatonSenderClients = new HashMap<Activity, BatonSenderClient>();

    private Activity mActivity = null;

    /**
     * At most one session per client; read by the ServiceConnection callbacks and by the timeout
     * task on the Timer thread.
     */
    private BatonSenderSession mSession = null; // current session in place
    private IBatonTransitionService mService = null;

    /**
     * Connected is set only in onServiceConnected and cleared on disconnect; while false, a start
     * request waits in the session's pending queue.
     */
    private boolean mIsServiceConnected = false;
    private boolean mIsServiceBound = false;

    private float mVelocity = 0;

    /** Service Component name */
    ComponentName mServiceComponentName;

    // Start types
    private static final int SIMPLE = 0;
    /**
     * Start types pick which Activity start method startActivity(Intent, int, int) calls.
     */
    private static final int FOR_RESULT = 1;
    private static final int FROM_CHILD = 2;
    private static final int IF_NEEDED = 3;

    // All the possible messages:
    // Communication with the service
    private static final int SERVICE_CONNECTED = 101;
    /**
     * Message codes handled by BatonSenderSession.handleMessage; the two service codes come from
     * mConnectionSender, the rest from a start call, service callbacks or the timeout.
     */
    private static final int SERVICE_DISCONNECTED = 102;
    // Session
    private static final int SENDER_START_TRANSITION = 103;
    private static final int PHASE_ANIMATION_STARTED = 104;
    private static final int PHASE_ANIMATION_COMPLETED = 105;
    private static final int BATON_LAYER_SHOWN = 106;
    private static final int ON_ERROR = 107;

    private BatonSenderClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * Creates the client lazily under the map lock, so repeated calls for the same Activity return
     * the same object.
     */
    public static BatonSenderClient getInstance(Activity activity) {
        synchronized (sBatonSenderClients) {
            BatonSenderClient client = sBatonSenderClients.get(activity);
            if (client == null) {
                client = new BatonSenderClient(activity);
                sBatonSenderClients.put(activity, client);
            }
            return client;
        }
    }

    public void startActivity(Intent intent, Baton[] batons) {
        startActivityGeneric(intent, -1, batons, SIMPLE);
    }

    public void startActivityForResult(Intent intent, int requestCode, Baton[] batons) {
        startActivityGeneric(intent, requestCode, batons, FOR_RESULT);
    }

    public void startActivityIfNeeded(Intent intent, int requestCode, Baton[] batons) {
        startActivityGeneric(intent, requestCode, batons, IF_NEEDED);
    }

    /**
     * Starts the activity using the whole window as a single baton.
     * 
     * @param intent
     * @param velocity
     */
    public void startActivity(Intent intent, float velocity) {
        // Wraps the decor view, the whole window, as the only baton.
        Baton[] batons = {
            new Baton(mActivity.getWindow().getDecorView(), 7, 1)
        };
        mVelocity = velocity;
        startActivityGeneric(intent, -1, batons, SIMPLE);
    }

    /**
     * Unbinds only if a bind succeeded; clearing mActivity afterwards makes any later start call
     * log and return at its first check.
     */
    public void onDestroy() {
        Log.d("BatonTransition ReceiverClient", "activity destroyed");
        if (mIsServiceBound) {
            mActivity.unbindService(mConnectionSender);
            mIsServiceBound = false;
            mIsServiceConnected = false;
            mServiceComponentName = null;
        }
        // Removing the entry makes the next getInstance for this Activity build a fresh client.
        sBatonSenderClients.remove(mActivity);
        mSession = null;
        mActivity = null;
        mService = null;
    }

    /**
     * Plain start without a transition; FROM_CHILD and any other value, including the -1 a session
     * stores after launching, start nothing.
     */
    private void startActivity(Intent intent, int requestCode, int startType) {
        switch (startType) {
            case SIMPLE:
                Log.d("BatonTransition SenderClient", "Starting activity");
                mActivity.startActivity(intent);
                break;

            case FOR_RESULT:
                mActivity.startActivityForResult(intent, requestCode);
                break;

            case FROM_CHILD:
                // Starting from a child is not supported
                break;

            case IF_NEEDED:
                mActivity.startActivityIfNeeded(intent, requestCode);
                break;
        }
    }

    /**
     * Handler bound to the looper of the thread that created it, so every process method runs
     * there while binder and timer threads only post messages.
     */
    private class BatonSenderSession extends Handler {

        /** Max time out when playing animations */
        private static final int TIME_OUT = 5000;

        /** Requests queued while the service is not yet connected */
        private Queue<Integer> pendingRequests = new PriorityQueue<Integer>();
        /** Intent associated with this session */
        private Intent mIntent = null;
        /** Current Transition ID */
        private int mTransitionId = -1;
        /** Request code and start type used to start the activity */
        private int mRequestCode = -1;
        /**
         * Reset to -1 once the activity has been launched, so the fallback starts in the catch
         * blocks become no-ops.
         */
        private int mStartType = -1;
        /** Baton associated with this animation */
        private Baton[] mBatons;

        /**
         * True from construction, so a second start is refused even before the service connects;
         * once false, handleMessage drops all messages and a new session may be created.
         */
        private boolean mIsRunning = false;

        /** Handles time out */
        private Timer mErrorTimer = new Timer();
        /**
         * Runs on the Timer's own thread and only posts ON_ERROR, so termination still happens on
         * the handler thread.
         */
        private TimerTask mTask = new TimerTask() {
            @Override
            public void run() {
                // The time out has passed, report it as an error
                Log.d("BatonTransition SenderSession", "Time out");
                if (mSession != null) {
                    mSession.sendBatonMessage(ON_ERROR, -1, "Time out");
                }
            }
        };

        public BatonSenderSession(Intent intent, int requestCode, Baton[] batons, int startType) {
            mIntent = intent;
            mRequestCode = requestCode;
            mStartType = startType;
            mBatons = batons;
            mIsRunning = true;
        }

        /**
         * Builds one parcel per baton at the same index; a baton with a null view leaves a null
         * entry. A view at screen position (10, 200) sized 100x50 gives source Rect(10, 200, 110,
         * 250), while the destination rect is the same empty Rect for every parcel.
         */
        private BatonParcel[] createBatonParcels(Baton[] batons) {
            BatonParcel[] batonParcels = new BatonParcel[batons.length];

            Bitmap bitmap;
            View v;
            Rect sr;
            Rect dr; // This is always empty
            // Reused for every baton; getLocationOnScreen overwrites both entries each time.
            int locationOnScreen[] = {
                    0, 0
            };
            int h, w;

            dr = new Rect();

            for (int i = 0; i < batons.length; i++) {
                v = batons[i].getView();
                if (v != null) {
                    bitmap = getBitmapFromView(v);

                    h = v.getHeight();
                    w = v.getWidth();

                    v.getLocationOnScreen(locationOnScreen);
                    sr = new Rect(locationOnScreen[0], locationOnScreen[1], locationOnScreen[0]
                            + w, locationOnScreen[1] + h);

                    batonParcels[i] = BatonParcel.createBatonParcel(bitmap, sr, dr, batons[i].getId(), batons[i].getType());
                }
            }
            return batonParcels;
        }

        /**
         * Uses RGB_565 when the view has a background whose transparent region is null, otherwise
         * ARGB_8888 to keep alpha. A view with zero width or height makes createBitmap throw
         * IllegalArgumentException, which processStartTransition catches.
         */
        private Bitmap getBitmapFromView(View v) {
            Bitmap bitmap = null;

            if (v.getBackground() != null && v.getBackground().getTransparentRegion() == null) {
                bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
            } else {
                bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas c = new Canvas(bitmap);
            v.draw(c);
            return bitmap;
        }

        /**
         * Runs on binder threads; each method only forwards its arguments as a message so session
         * state changes on the handler thread.
         */
        private IBatonServiceCallback mCallback = new IBatonServiceCallback.Stub() {
            public void onBatonAnimationsStarted(int phase) throws RemoteException {
                sendBatonMessage(PHASE_ANIMATION_STARTED, phase, null);
            }

            public void onBatonAnimationsCompleted(int phase) throws RemoteException {
                sendBatonMessage(PHASE_ANIMATION_COMPLETED, phase, null);

            }

            public void onBatonLayerShown() throws RemoteException {
                sendBatonMessage(BATON_LAYER_SHOWN, -1, null);
            }

            @Override
            public void onError(int errorCode, String desc) throws RemoteException {
                sendBatonMessage(ON_ERROR, errorCode, desc);
            }
        };

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the session ended are ignored.
            if (mIsRunning == false)
                return;
            switch (msg.what) {
                case SERVICE_CONNECTED:
                    processPendingRequests();
                    break;

                case SERVICE_DISCONNECTED:
                    processServiceDisconnected();
                    break;

                case SENDER_START_TRANSITION:
                    // Before the connection the request is queued and replayed when
                    // onServiceConnected posts SERVICE_CONNECTED.
                    if (mIsServiceConnected) {
                        processStartTransition();
                    } else {
                        pendingRequests.add(SENDER_START_TRANSITION);
                    }
                    break;

                case PHASE_ANIMATION_STARTED:
                    int startedPhase = msg.arg1;
                    processPhaseAnimationStarted(startedPhase);
                    break;

                case PHASE_ANIMATION_COMPLETED:
                    int completedPhase = msg.arg1;
                    processPhaseAnimationCompleted(completedPhase);
                    break;

                case BATON_LAYER_SHOWN:
                    processBatonLayerShown();
                    break;

                case ON_ERROR:
                    int errorCode = msg.arg1;
                    String desc = (String) msg.obj;
                    processOnError(errorCode, desc);
                    break;

                default:
                    break;

            }
        }

        private void processPendingRequests() {
            Log.d("BatonTransition SenderSession", "Service connected");
            while (pendingRequests.size() != 0) {
                // remove() returns an Integer that is unboxed for the comparison; entries other
                // than SENDER_START_TRANSITION are discarded.
                if (pendingRequests.remove() == SENDER_START_TRANSITION)
                    processStartTransition();
            }
        }

        private void processStartTransition() {
            BatonParcel[] batonParcels;

            // Both can be cleared by onDestroy; the request is then dropped and no activity is
            // started.
            if (mActivity == null || mService == null)
                return;

            try {
                mTransitionId = mService.createBatonTransition(mActivity.getClass().getName(),
                        mIntent);

                // An ID of -1 means the service created no transition: the session ends and the
                // activity is started without animation.
                if (mTransitionId == -1) {
                    Log.d("BatonTransition SenderSession",
                            "createBatonTransition returned  invalid ID");
                    // Abort the process
                    mErrorTimer.cancel();
                    mIsRunning = false;
                    // Call original start method
                    startActivity(mIntent, mRequestCode, mStartType);
                    mStartType = -1;
                } else {
                    // Tags the intent with the transition ID for the started activity;
                    // terminateSession removes it again.
                    mIntent.putExtra("com.motorola.android.internal.baton.TRANSITION_ID", mTransitionId);
                    // Registered before the activity starts so events for this ID can reach the
                    // session from the first moment.
                    registerCallback();

                    startActivity(mIntent, mRequestCode, mStartType);
                    mStartType = -1;
                    batonParcels = createBatonParcels(mBatons);
                    mService.setBatonParcels(batonParcels, mTransitionId);
                    Log.d("BatonTransition SenderSession", "set and start Transition " + mTransitionId);
                    // Schedule a time out timer
                    mErrorTimer.schedule(mTask, TIME_OUT);
                }
            } catch (IllegalArgumentException e) {
                Log.w("BatonTransition SenderSession", "Unable to create parcels");
                // The activity is started here unless it already was (mStartType -1), and the
                // session ends so later transitions are not refused.
                startActivity(mIntent, mRequestCode, mStartType);
                terminateSession();
            } catch (RemoteException e) {
                Log.w("BatonTransition SenderSession", "Unable to start Transition");
                // Same fallback as the IllegalArgumentException path.
                startActivity(mIntent, mRequestCode, mStartType);
                terminateSession();
            }
        }

        /**
         * Only completion of phase 3 ends the session normally; phases 1 and 2 and any other value
         * are ignored.
         */
        private void processPhaseAnimationCompleted(int phase) {
            switch (phase) {
                case 1:
                    break;

                case 2:
                    break;

                case 3:
                    mErrorTimer.cancel(); // cancel timer
                    terminateSession();
                    break;

            }
        }

        /**
         * Start of phase 3 shows the real baton views again.
         */
        private void processPhaseAnimationStarted(int phase) {
            switch (phase) {
                case 1:
                    break;

                case 2:
                    break;

                case 3:
                    setViewVisible(true);
                    break;
            }
        }

        /**
         * Hides the real baton views while the service's layer is shown.
         */
        private void processBatonLayerShown() {
            setViewVisible(false);
        }

        /**
         * A RemoteException is only printed; with no callback registered only the timeout can end
         * the session.
         */
        private void registerCallback() {
            try {
                mService.registerServiceCallback(mCallback, mTransitionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        private void unregisterCallback() {
            try {
                mService.unregisterServiceCallback(mCallback, mTransitionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        private void processOnError(int errorCode, String desc) {
            Log.e("BatonTransition SenderSession", "Error: " + desc);
            terminateSession();
        }

        private void processServiceDisconnected() {
            Log.d("BatonTransition SenderSession", "Service disconnected");
            terminateSession();
        }

        /**
         * Cancels the timer, restores the views, unregisters only while connected, and strips the
         * transition ID so a reused intent carries no stale value.
         */
        private void terminateSession() {
            Log.d("BatonTransition SenderSession", "Terminating");
            mErrorTimer.cancel();
            setViewVisible(true);

            if (mIsServiceConnected) {
                unregisterCallback();
            }
            mIsRunning = false;
            mIntent.removeExtra("com.motorola.android.internal.baton.TRANSITION_ID");
        }

        /**
         * Batons of type 7, which includes the whole-window baton, are never hidden or shown.
         */
        private void setViewVisible(boolean show) {
            int visibilityMode;
            if (show) {
                visibilityMode = View.VISIBLE;
            } else {
                visibilityMode = View.INVISIBLE;
            }

            for (int i = 0; i < mBatons.length; i++) {
                if (mBatons[i].getView() != null && mBatons[i].getType() != 7) {
                    mBatons[i].getView().setVisibility(visibilityMode);
                }
            }
        }

        /**
         * Handler.sendMessage may be called from any thread, which the binder callbacks and timer
         * rely on.
         */
        private void sendBatonMessage(int what, int arg, Object obj) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg;
            msg.obj = obj;
            sendMessage(msg);
        }
    }

    /**
     * Calls startService only while no component name is cached; a null result or a
     * SecurityException returns false and the caller starts the activity plainly. bindService uses
     * flags 0, so it does not create the service by itself.
     */
    private boolean startAndBindSenderToService(Activity activity) {
        boolean bindSucceeded = false;
        Intent intent = new Intent(
                "com.motorola.android.internal.baton.service.BatonTransitionService.REMOTE_SERVICE");
        intent.setClassName("com.motorola.android.internal.baton.service",
                "com.motorola.android.internal.baton.service.BatonTransitionService");
        try {
            if (mServiceComponentName == null) {
                mServiceComponentName = activity.startService(intent);
            }
            if (mServiceComponentName != null) {
                bindSucceeded = activity.bindService(intent, mConnectionSender, 0);
            }
        } catch (SecurityException e) {
            Log.w("BatonTransition SenderClient", "No permissions to access service");
            bindSucceeded = false;
        }

        return bindSucceeded;
    }

    /**
     * Updates the client's fields and then notifies whichever session is current; with no session
     * the state is only recorded.
     */
    private ServiceConnection mConnectionSender = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("BatonTransition SenderClient", "Service connected");
            mService = IBatonTransitionService.Stub.asInterface(service);
            mIsServiceConnected = true;
            if (mSession != null)
                mSession.sendBatonMessage(SERVICE_CONNECTED, -1, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("BatonTransition SenderClient", "Service disconnected");
            mIsServiceConnected = false;
            // Cleared so the next start call runs startService again.
            mServiceComponentName = null;
            if (mSession != null)
                mSession.sendBatonMessage(SERVICE_DISCONNECTED, -1, null);
        }
    };

    /**
     * Checks run in order: missing activity returns, an unresolvable intent throws, null batons or
     * a failed bind start plainly, and a running session drops the request. Only then is a new
     * session created and the start message posted.
     */
    private void startActivityGeneric(Intent intent, int requestCode, Baton[] batons, int startType) {
        if (mActivity == null) {
            Log.d("BatonTransition SenderClient", "activity null");
            return;
        }

        final PackageManager packageManager = mActivity.getPackageManager();
        ResolveInfo rInfo = packageManager.resolveActivity(intent, 0);
        if (rInfo == null) {
            // Thrown to the caller before any service work is done.
            throw new ActivityNotFoundException("No Activity to handle" + intent);
        } else {
            if (batons == null) {
                startActivity(intent, requestCode, startType);
                return;
            }
            mIsServiceBound = startAndBindSenderToService(mActivity);
            if (mIsServiceBound == false) {
                startActivity(intent, requestCode, startType);
                return;
            }

            // In this case the intent is neither started nor queued.
            if (mSession != null && mSession.mIsRunning) {
                // There is already a Baton animation in progress for this activity
                Log.e("BatonTransition SenderClient",
                        "Already running Baton animation for this activity!");
                return;
            }

            mSession = new BatonSenderSession(intent, requestCode, batons, startType);
            // Posted even when already connected, so the transition always starts from the handler
            // thread.
            mSession.sendBatonMessage(SENDER_START_TRANSITION, -1, null);
        }
    }
}
