package com.motorola.android.internal.baton;

import android.view.View;

/**
 * A view handed over in a transition. The id pairs a sender's baton with the receiver's baton it
 * turns into; type 7 stands for the whole window (the decor view), which the clients never hide.
 */
public class Baton {
    private View mView;

    private int mType;

    private int mId;

    /**
     * Values are stored as given; a null view is skipped by the receiver both when snapshotting
     * and when toggling visibility.
     */
    public Baton(View view, int type, int id) {
        mView = view;
        mType = type;
        mId = id;
    }

    public View getView() {
        return mView;
    }

    public int getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }
}
