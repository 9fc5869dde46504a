/*
 * Keeps a cached copy of the voice registration state that the radio layer of the default phone
 * reports. The first call to instance() runs the constructor, which builds a handler, registers it
 * for network-state-changed notifications and sends one poll. Each notification sends another
 * poll, and each poll reply replaces the cached string array. getRawNetworkRegistrationState
 * returns whatever the last reply carried, or null before any reply has arrived.
 */
package com.android.internal.telephony.gsm;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.CommandsInterface;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

public class AtCmdDelegate
{

    static final String LOG_TAG = "AtCmdDelegate";

    /** Notification type. */
    static final int EVENT_NETWORK_STATE_CHANGED = 1;

    static final int EVENT_POLL_STATE_REGISTRATION = 2;

    CommandsInterface mCM;

    static AtCmdDelegate mInstance = null;

    String[] mRawNetworkRegistrationState = null;

    Handler mNetworkStateHandler;

    public String[] getRawNetworkRegistrationState()
    {
        return mRawNetworkRegistrationState;
    }

    /**
     * Creates the delegate on the first call, which also registers for notifications and sends the
     * first poll; later calls return that same object.
     */
    public static AtCmdDelegate instance()
    {
        if (mInstance == null)
        {
            mInstance = new AtCmdDelegate();
        }
        return mInstance;
    }

    AtCmdDelegate()
    {
        // The no-argument Handler attaches to the Looper of the thread running this constructor,
        // so poll replies and notifications are handled on that thread.
        mNetworkStateHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                Log.i(LOG_TAG, "enter");
                switch (msg.what)
                {
                    case EVENT_NETWORK_STATE_CHANGED:
                        pollState();
                        break;

                    case EVENT_POLL_STATE_REGISTRATION:
                        AsyncResult ar;
                        ar = (AsyncResult) msg.obj;
                        // The previous value is replaced with whatever result the reply carries,
                        // even when that result is null.
                        mRawNetworkRegistrationState = (String[]) ar.result;

                        break;

                    default:
                        break;

                }
            }
        };

        Phone phone = PhoneFactory.getDefaultPhone();
        mCM = phone.mCi;
        mCM.registerForNetworkStateChanged(mNetworkStateHandler, EVENT_NETWORK_STATE_CHANGED,
                null);

        // This first poll fills the cache without waiting for a state change.
        pollState();

    }

    void pollState()
    {
        mCM.getVoiceRegistrationState(mNetworkStateHandler.obtainMessage(EVENT_POLL_STATE_REGISTRATION));
    }

}
