/*
 * Keeps one RegistrantList for each kind of daemon request, and a subclass fires the matching list
 * when that request arrives. Each register call wraps the handler, what and obj in a Registrant,
 * so one listener can take several kinds of request under different what codes. The lists add
 * entries without checking for duplicates, so a handler registered twice on a list is notified
 * twice.
 */
package com.motorola.android.locationproxy;

import android.content.Context;
import android.os.Handler;
import android.os.Registrant;
import android.os.RegistrantList;

/**
 * The listener lists Supl notifies for each request of the daemon. A listener gets a Message whose
 * obj is an AsyncResult; its result is the Object[] Supl built, the serial to answer with first.
 */
public abstract class BaseSuplCommands {
    protected Context mContext;

    /**
     * One list per request kind; a subclass notifies only the list that matches the request.
     */
    protected RegistrantList mOpenSocketRegistrants = new RegistrantList();

    protected RegistrantList mSocketDataRegistrants = new RegistrantList();

    protected RegistrantList mCloseSocketRegistrants = new RegistrantList();

    protected RegistrantList mTlsRegistrants = new RegistrantList();

    protected RegistrantList mMtlrRegistrants = new RegistrantList();

    protected RegistrantList mMtlr2Registrants = new RegistrantList();

    protected RegistrantList mMtlrStatusRegistrants = new RegistrantList();

    public BaseSuplCommands(Context context) {
        mContext = context;
    }

    public void registerForOpenSocket(Handler h, int what, Object obj) {
        // The obj given here comes back as the AsyncResult's userObj.
        mOpenSocketRegistrants.add(new Registrant(h, what, obj));
    }

    public void unregisterForOpenSocket(Handler h) {
        // Drops every entry of this handler from this list, whatever what code it was registered
        // with.
        mOpenSocketRegistrants.remove(h);
    }

    public void registerForSocketData(Handler h, int what, Object obj) {
        mSocketDataRegistrants.add(new Registrant(h, what, obj));
    }

    public void unregisterForSocketData(Handler h) {
        mSocketDataRegistrants.remove(h);
    }

    public void registerForCloseSocket(Handler h, int what, Object obj) {
        mCloseSocketRegistrants.add(new Registrant(h, what, obj));
    }

    public void unregisterForCloseSocket(Handler h) {
        mCloseSocketRegistrants.remove(h);
    }

    public void registerForTls(Handler h, int what, Object obj) {
        mTlsRegistrants.add(new Registrant(h, what, obj));
    }

    public void unregisterForTls(Handler h) {
        mTlsRegistrants.remove(h);
    }

    public void registerForMtlr(Handler h, int what, Object obj) {
        mMtlrRegistrants.add(new Registrant(h, what, obj));
    }

    public void unregisterForMtlr(Handler h) {
        mMtlrRegistrants.remove(h);
    }

    public void registerForMtlr2(Handler h, int what, Object obj) {
        mMtlr2Registrants.add(new Registrant(h, what, obj));
    }

    public void unregisterForMtlr2(Handler h) {
        mMtlr2Registrants.remove(h);
    }

    public void registerForMtlrStatus(Handler h, int what, Object obj) {
        mMtlrStatusRegistrants.add(new Registrant(h, what, obj));
    }

    public void unregisterForMtlrStatus(Handler h) {
        mMtlrStatusRegistrants.remove(h);
    }
}
