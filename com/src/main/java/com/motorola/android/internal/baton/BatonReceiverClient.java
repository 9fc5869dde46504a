/*
 * Connects an Activity that is the target of a baton transition to a remote transition service and
 * runs the receiving side of that transition. getInstance keeps one client per Activity, and the
 * Activity forwards its lifecycle calls to it: onCreate and onNewIntent bind the service and start
 * a session, while focus, pause and destroy events are passed on to that session. The session is a
 * Handler that queues requests until the service is connected, registers a callback, hides the
 * baton views, and sends their final screen bounds and bitmaps once the window gains focus. It
 * ends on phase 3, a service error, a pause, a disconnect or a 4-second timeout. Service, binder
 * and timer events arrive on other threads and only post messages, so session state changes happen
 * in handleMessage on the session's looper.
 */
package com.motorola.android.internal.baton;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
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

public class BatonReceiverClient {
    // Queued request types
    private static final int QUEUE_SESSION_STOPPED = 0;
    private static final int QUEUE_SESSION_STARTED = 1;
    private static final int QUEUE_SESSION_UPDATED = 2;

    // Receiver messages
    private static final int SERVICE_CONNECTED = 301;
    private static final int SERVICE_DISCONNECTED = 302;
    private static final int RECEIVER_ACTIVITY_CREATED = 303;
    private static final int RECEIVER_ACTIVITY_SHOWN = 304;
    private static final int RECEIVER_ACTIVITY_PAUSED = 305;
    private static final int PHASE_ANIMATION_STARTED = 306;
    private static final int PHASE_ANIMATION_COMPLETED = 307;
    private static final int BATON_LAYER_SHOWN = 308;
    private static final int ON_ERROR = 309;
    private static final int TIME_OUT = 310;

    // Clients per activity
    private static final Map<Activity, BatonReceiverClient> sBatonReceiverClients =
        new HashMap<Activity, BatonReceiverClient>();

    // Stored activity when this activity is created
    private Activity mActivity = null;
    // Receiver session
    private BatonReceiverSession mSession = null;
    // Remote service interface
    private IBatonTransitionService mService = null;
    /**
     * Set and cleared by mConnectionReceiver; the session reads it to decide whether queued
     * requests run now or wait for SERVICE_CONNECTED.
     */
    private boolean mIsServiceConnected = false;
    /**
     * Result of bindService; onDestroy unbinds only when this is true.
     */
    private boolean mIsServiceBound = false;

    /**
     * Private, so instances come only from getInstance and each Activity maps to one client.
     */
    private BatonReceiverClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns the client cached for this Activity, creating and storing it on the first call; the
     * map lock makes concurrent first calls agree on one instance. The entry stays until onDestroy
     * removes it.
     */
    public static BatonReceiverClient getInstance(Activity activity) {
        synchronized (sBatonReceiverClients) {
            BatonReceiverClient b = sBatonReceiverClients.get(activity);
            if (b == null) {
                b = new BatonReceiverClient(activity);
                sBatonReceiverClients.put(activity, b);
            }
            return b;
        }
    }

    public void onCreate(Intent intent, Baton[] batons) {
        Log.d("BatonTransition ReceiverClient", "activity created");
        if (mActivity == null) {
            Log.d("BatonTransition ReceiverClient", "activity null");
            return;
        }
        // A missing id or -1 means there is no transition. The id is removed from the intent
        // further down, so a repeated call with the same intent returns here.
        if (!intent.hasExtra("com.motorola.android.internal.baton.TRANSITION_ID")
            || (intent.getExtras().getInt("com.motorola.android.internal.baton.TRANSITION_ID") == -1)) {
               Log.d("BatonTransition ReceiverClient", "Transition ID null");
               return;
        }
        // Only batons[0] is checked here.
        if (batons == null || batons[0] == null) {
            Log.d("BatonTransition ReceiverClient", "Batons null");
            return;
        }

        // When the first baton has type 7, the whole window is hidden and a one-shot Timer shows
        // it again 600 ms later on the UI thread, apart from the session's own showActivity.
        if (batons[0].getType() == 7) {
            mActivity.setVisible(false);
            final Timer showTimer = new Timer();
            TimerTask task = new TimerTask() {
                // This task may fire after onDestroy, so mActivity is rechecked, here and again
                // inside the UI runnable.
                public void run() {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mActivity != null) {
                                    mActivity.setVisible(true);
                                }
                            }
                        });
                    }
                }
            };
            showTimer.schedule(task, 600);
        }

        // Binding is attempted on every accepted call, before the running-session check. Flags 0
        // do not ask the system to create the service, so onServiceConnected arrives only if the
        // service can be reached.
        mIsServiceBound = bindReceiverToService(mActivity);
        if (!mIsServiceBound) {
            Log.d("BatonTransition ReceiverClient", "Cannot Bind");
            return;
        }
        // A session that is still running keeps its place, and the new intent is ignored rather
        // than replacing it.
        if (mSession != null && mSession.mIsRunning) {
            Log.e("BatonTransition ReceiverClient", "Already running Baton animation for this activity");
            return;
        }
        // The session reads the transition id in its constructor, so the extra may be removed only
        // after this line.
        mSession = new BatonReceiverSession(intent, batons);
        // Notify the Session that the activity has been created.
        intent.removeExtra("com.motorola.android.internal.baton.TRANSITION_ID");
        // The message is posted rather than handled inline; handling it starts the session's
        // timeout and queues the start request.
        mSession.sendBatonMessage(RECEIVER_ACTIVITY_CREATED, -1, null);
    }

    public void onNewIntent(Intent intent, Baton[] batons) {
        Log.d("BatonTransition ReceiverClient", "activity onNewIntent");
        onCreate(intent, batons);
    }

    /**
     * Only a gain of focus counts. The session sends final baton bounds once the service is
     * connected and the start request has been processed.
     */
    public void onWindowFocusChanged(boolean isWindowShown) {
        if (isWindowShown && (mSession != null) && mSession.mIsRunning) {
            Log.d("BatonTransition ReceiverClient", "activity shown");
            mSession.sendBatonMessage(RECEIVER_ACTIVITY_SHOWN, -1, null);
        }
    }

    /**
     * A pause during a transition makes the session end it and restore the baton views.
     */
    public void onPause() {
        Log.d("BatonTransition ReceiverClient", "activity paused");
        if ((mSession != null) && mSession.mIsRunning) {
            mSession.sendBatonMessage(RECEIVER_ACTIVITY_PAUSED, -1, null);
        }

    }

    /**
     * Every reference is cleared so timer tasks and service callbacks that fire later find
     * mActivity or mSession null and do nothing. The map entry is removed so a recreated Activity
     * gets a new client.
     */
    public void onDestroy() {
        Log.d("BatonTransition ReceiverClient", "activity destroyed");
        if (mIsServiceBound) {
            Log.d("BatonTransition ReceiverClient", "Unbinding");
            mActivity.unbindService(mConnectionReceiver);
            mIsServiceBound = false;
            mIsServiceConnected = false;
        }

        sBatonReceiverClients.remove(mActivity);
        mSession = null;
        mActivity = null;
        mService = null;
    }

    /**
     * Targets the service by explicit package and class name. It returns false when binding is
     * refused or throws SecurityException, which onCreate treats as having no transition.
     */
    private boolean bindReceiverToService(Activity activity) {
        boolean ret = false;

        Intent i = new Intent("com.motorola.android.internal.baton.service.BatonTransitionService.REMOTE_SERVICE");

        i.setClassName("com.motorola.android.internal.baton.service",
            "com.motorola.android.internal.baton.service.BatonTransitionService");
        Log.d("BatonTransition ReceiverClient", "Binding");
        try {
            ret = activity.bindService(i, mConnectionReceiver, 0);
        } catch (SecurityException e) {
            // Do nothing
        }
        return ret;
    }

    /**
     * ServiceConnection callbacks run on the main thread; both only set flags and post to the
     * session, so connection ordering is handled in handleMessage.
     */
    private ServiceConnection mConnectionReceiver = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("BatonTransition ReceiverClient", "onServiceConnected");
            mService = IBatonTransitionService.Stub.asInterface(service);

            mIsServiceConnected = true;
            // With no session yet, nothing is posted; a later RECEIVER_ACTIVITY_CREATED sees
            // mIsServiceConnected true and processes its request at once.
            if (mSession != null) {
                mSession.sendBatonMessage(SERVICE_CONNECTED, -1, null);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("BatonTransition ReceiverClient", "onServiceDisconnected");

            mIsServiceConnected = false;
            if (mSession != null) {
                mSession.sendBatonMessage(SERVICE_DISCONNECTED, -1, null);
            }
        }
    };

    // Describes the Baton Receiver session for two way communication with the Service.
    private class BatonReceiverSession extends Handler {
        /**
         * Only TIME_OUT1 is scheduled: a 4000 ms limit that starts when the activity is created
         * and is cancelled on phase 2 or 3 or on termination.
         */
        private static final int TIME_OUT1 = 4000;
        private static final int TIME_OUT2 = 3000;
        private Queue<Integer> pendingRequests;
        private Intent mIntent;
        private Baton[] mBatons;
        private int mTransitionId;
        /**
         * Set by processActivityCreated; RECEIVER_ACTIVITY_SHOWN drains the queue only after this,
         * so an update is never sent before the callback is registered.
         */
        private boolean mActivityCreated;
        /**
         * Once this is false, handleMessage drops every message and the session is inert.
         */
        private boolean mIsRunning;
        private Timer mErrorTimer1;
        private TimerTask mTask1;
        private Timer mErrorTimer2;
        private TimerTask mTask2;

        /**
         * Built only by onCreate after the transition id check, and built on the calling thread,
         * so the no-argument Handler uses that thread's looper.
         */
        public BatonReceiverSession(Intent intent, Baton[] batons) {
            // A PriorityQueue yields the smallest code first, so stop (0) is handled before start
            // (1) and update (2) whatever the arrival order. For example, a queue holding {1, 0}
            // runs terminateBatonTransition, and the break leaves 1 unprocessed.
            pendingRequests = new PriorityQueue<Integer>();
            mIntent = null;
            mTransitionId  = -1;
            mActivityCreated = false;
            mIsRunning = false;
            mErrorTimer1 = new Timer();
            // Runs on the timer thread and only posts TIME_OUT through mSession, so after
            // onDestroy it does nothing.
            mTask1 = new TimerTask() {
                public void run() {
                    Log.d("BatonTransition ReceiverSession", "Time out 1");
                    if (mSession != null) {
                        mSession.sendBatonMessage(TIME_OUT, -1, null);
                    }
                }
            };
            mErrorTimer2 = new Timer();
            mTask2 = new TimerTask() {
                public void run() {
                    Log.d("BatonTransition ReceiverSession", "Time out 2");
                    if (mSession != null) {
                        mSession.sendBatonMessage(TIME_OUT, -1, null);
                    }
                }
            };
            Log.d("BatonTransition ReceiverSession", "new session");
            mIntent = intent;
            mBatons = batons;
            mIsRunning = true;
            // Initialize the TransitionId
            mTransitionId = mIntent.getExtras().getInt("com.motorola.android.internal.baton.TRANSITION_ID");
        }

        private BatonParcel[] createBatonParcels(Baton[] batons) {
            BatonParcel[] batonParcels = new BatonParcel[batons.length];
            int[] loc = new int[2];
            Rect emptyRect = new Rect();
            for (int i = 0; i < batons.length; i++) {
                View batonView = batons[i].getView();
                if (batonView == null) {
                    continue;
                }

                Bitmap bitmap = getBitmapFromView(batonView);
                int h = batonView.getMeasuredHeight();
                int w = batonView.getMeasuredWidth();
                batonView.getLocationInWindow(loc);
                Log.d("BatonTransition Receiver", "X loc in window = " + loc[0]);
                Log.d("BatonTransition Receiver", "Y loc in window = " + loc[1]);
                Rect sr = emptyRect;
                Rect dr = new Rect(loc[0], loc[1], loc[0] + w, loc[1] + h);

                batonParcels[i] = BatonParcel.createBatonParcel(bitmap, sr, dr, batons[i].getId(), batons[i].getType());
            }
            return batonParcels;
        }

        /**
         * Builds one parcel per baton with its current bitmap and on-screen bounds. A 200x100 view
         * at (40, 300) gives dr (40, 300, 240, 400), and the source rect is always empty. Batons
         * without a view leave a null entry in the array.
         */
        private BatonParcel[] finalizeBatonParcels(Baton[] batons) {
            BatonParcel[] batonParcels = new BatonParcel[batons.length];
            int[] loc = new int[2];
            Rect emptyRect = new Rect();
            for (int i = 0; i < batons.length; i++) {
                View batonView = batons[i].getView();
                if (batonView == null) continue;

                Bitmap bitmap = getBitmapFromView(batonView);
                int h = batonView.getHeight();
                int w = batonView.getWidth();
                batonView.getLocationOnScreen(loc);
                Log.d("BatonTransition Receiver", "X loc on screen = " + loc[0]);
                Log.d("BatonTransition Receiver", "Y loc on screen = " + loc[1]);
                Rect sr = emptyRect;
                Rect dr = new Rect(loc[0], loc[1], loc[0] + w, loc[1] + h);

                batonParcels[i] = BatonParcel.createBatonParcel(bitmap, sr, dr, batons[i].getId(), batons[i].getType());
            }
            return batonParcels;
        }

        /**
         * Draws the view into a bitmap of its laid-out size. An opaque background, one with no
         * transparent region, allows RGB_565; otherwise ARGB_8888 keeps alpha.
         */
        private Bitmap getBitmapFromView(View v) {
            Bitmap viewBitmap = null;
            if ((v.getBackground() == null) || (v.getBackground().getTransparentRegion() != null)) {
                viewBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                viewBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
            }
            Canvas c = new Canvas(viewBitmap);
            v.draw(c);
            return viewBitmap;
        }

        @Override
        public void handleMessage(Message msg) {

            // Late service callbacks, timeouts and lifecycle messages are all dropped once the
            // session has stopped.
            if (!mIsRunning) {
                return;
            }
            switch (msg.what) {
                case SERVICE_CONNECTED:
                    processPendingRequests();
                    break;
                case SERVICE_DISCONNECTED:
                    processServiceDisconnected();
                    break;
                case RECEIVER_ACTIVITY_CREATED:
                    try {
                        // Timer.schedule throws IllegalStateException if the timer was already
                        // cancelled; the start request is then not queued.
                        mErrorTimer1.schedule(mTask1, TIME_OUT1);
                    } catch (IllegalStateException exception) {
                       Log.d("BatonTransition Receiver", "Timer cancelled.");
                       break;
                    }
                    pendingRequests.add(QUEUE_SESSION_STARTED);
                    // Without a connection the request waits in the queue for SERVICE_CONNECTED.
                    if (mIsServiceConnected) {
                        processPendingRequests();
                    }
                    break;
                case RECEIVER_ACTIVITY_SHOWN:
                    pendingRequests.add(QUEUE_SESSION_UPDATED);
                    if (mIsServiceConnected && mActivityCreated) {
                        processPendingRequests();
                    }
                    break;
                case RECEIVER_ACTIVITY_PAUSED:
                    terminateSession(true);
                    break;
                case PHASE_ANIMATION_STARTED:
                    int phase = msg.arg1;
                    processPhaseAnimationStarted(phase);
                    break;
                case PHASE_ANIMATION_COMPLETED:
                    phase = msg.arg1;
                    processPhaseAnimationCompleted(phase);
                    break;
                case BATON_LAYER_SHOWN:
                    break;
                case ON_ERROR:
                    int errorCode = msg.arg1;
                    String desc = (String) msg.obj;
                    processOnError(errorCode, desc);
                    break;
                // A timeout ends the session exactly like a pause, asking the service to
                // terminate.
                case TIME_OUT:
                    terminateSession(true);
                    break;
            }
        }

        // Activity Created
        private void processActivityCreated() {
            // Registers the callback before hiding the baton views, so phase events for this
            // transition id can reach the session while its views stay invisible.
            Log.d("BatonTransition ReceiverSession", "processActivityCreated");
            mActivityCreated = true;
            registerCallback();
            setViewVisible(false);
        }

        // Activity Shown
        private void processActivityShown() {
            // Sends the batons' bounds and bitmaps, measured now that the window has focus, for
            // this transition id. A RemoteException is only logged, and the session keeps running.
            try {
                BatonParcel[] batonParcels = finalizeBatonParcels(mBatons);
                mService.updateBatonParcels(batonParcels, mTransitionId);
                Log.d("BatonTransition ReceiverSession", "update final Transition id " + mTransitionId);
            } catch (RemoteException e) {
                Log.d("BatonTransition ReceiverSession", "Unable to resume animation");
            }
        }

        private void processOnError(int errorCode, String desc) {
            // Service errors end the session without unregistering or terminating: views are
            // restored and mIsRunning is cleared.
            Log.d("BatonTransition ReceiverSession", "Error: " +  desc);
            terminateSession(false);
        }

        private void processPhaseAnimationStarted(int phase) {
        }

        private void processPhaseAnimationCompleted(int phase) {
            // Phase 2 stops the timeout and shows the activity window; phase 3 stops it and ends
            // the transition; phase 1 and any other value do nothing.
            switch (phase) {
                case 1:
                    break;
                case 2:
                    mErrorTimer1.cancel();
                    showActivity();
                    break;
                case 3:
                    mErrorTimer1.cancel();
                    terminateSession(true);
                    break;
            }
        }

        // Pending requests
        private void processPendingRequests() {
            Log.d("BatonTransition ReceiverSession", "processPendingRequests");
            // Drains in priority order; a stop request terminates the transition and breaks,
            // leaving any remaining requests in the queue.
            while (pendingRequests.size() != 0) {
                int pendingRequest = pendingRequests.remove();
                if (pendingRequest == QUEUE_SESSION_STOPPED) {
                    terminateBatonTransition();
                    break;
                }
                if (pendingRequest == QUEUE_SESSION_STARTED) {
                    processActivityCreated();
                }
                if (pendingRequest == QUEUE_SESSION_UPDATED) {
                    processActivityShown();
                }
            }
        }

        private void processServiceDisconnected() {
            Log.d("BatonTransition ReceiverSession", "Service disconnected");
            terminateSession(false);
        }

        private void terminateSession(boolean unregister) {
            Log.d("BatonTransition ReceiverSession", "Terminating session");
            // Either way, the timeout is cancelled and the baton views are made visible again.
            // With unregister and a connection, the callback is removed and the service is told to
            // terminate, which clears mIsRunning. With unregister and no connection, a stop is
            // queued and mIsRunning stays true so SERVICE_CONNECTED can still deliver it. Without
            // unregister, only mIsRunning is cleared.
            mErrorTimer1.cancel();
            // Set the views visible
            setViewVisible(true);
            if (unregister) {
                if (mIsServiceConnected) {
                        unregisterCallback();
                        terminateBatonTransition();
                } else {
                    pendingRequests.add(QUEUE_SESSION_STOPPED);
                }
            } else {
                mIsRunning = false;
            }
        }

        private void showActivity() {
            if (mActivity != null) {
                // runOnUiThread runs the Runnable at once on the UI thread and posts it from any
                // other thread.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mActivity.setVisible(true);
                    }
                });
            }

        }

        /**
         * Batons of type 7 and batons without a view keep their visibility.
         */
        private void setViewVisible(boolean visible) {
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            for (int i = 0; i < mBatons.length; i++) {
                if (mBatons[i].getView() == null) continue;
                if (mBatons[i].getType() == 7) continue;
                mBatons[i].getView().setVisibility(visibility);
            }
        }

        // Register callbacks
        private IBatonServiceCallback mCallback = new IBatonServiceCallback.Stub() {

            // Binder callbacks arrive on binder threads, so each one only posts a message and
            // handling stays on the session's looper.
            public void onBatonAnimationsCompleted(int phase) throws RemoteException {
                sendBatonMessage(PHASE_ANIMATION_COMPLETED, phase, null);
            }

            public void onBatonAnimationsStarted(int phase) throws RemoteException {
                sendBatonMessage(PHASE_ANIMATION_STARTED, phase, null);
            }

            public void onBatonLayerShown() throws RemoteException {
                sendBatonMessage(BATON_LAYER_SHOWN, -1, null);
            }

            public void onError(int errorCode, String desc) throws RemoteException {
                sendBatonMessage(ON_ERROR, errorCode, desc);
            }
        };

        private void unregisterCallback() {
            try {
                mService.unregisterServiceCallback(mCallback, mTransitionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Registration is keyed by the transition id; a RemoteException is printed and otherwise
         * ignored.
         */
        private void registerCallback() {
            try {
                mService.registerServiceCallback(mCallback, mTransitionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        private void terminateBatonTransition() {
            Log.d("BatonTransition ReceiverSession", "Terminating transition");
            try {
                mService.terminateBatonTransition(mTransitionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Cleared even when the remote call fails, so the session stops handling messages in
            // both cases.
            mIsRunning = false;
        }

        /**
         * Callable from any thread: the message is queued to this Handler and handled in arrival
         * order by handleMessage.
         */
        private void sendBatonMessage(int type, int arg1, Object obj) {
            Message msg = new Message();
            msg.what = type;
            msg.arg1 = arg1;
            msg.obj = obj;
            sendMessage(msg);
        }
    }
}
