package com.motorola.android.internal.baton;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The snapshot of one baton as the transition service gets it: the view's picture, where it was
 * on screen (source) or where it lands (destination), and the baton's id and type. Written as id,
 * type, source rect, destination rect, bitmap.
 */
public class BatonParcel implements Parcelable {
    private Bitmap mBitmap;

    private Rect mSrcRect;

    private Rect mDstRect;

    private int mId;

    private int mType;

    /**
     * Fields are stored as given, not copied; the receiver reuses one empty Rect as every parcel's
     * source.
     */
    public static BatonParcel createBatonParcel(Bitmap bitmap, Rect src, Rect dst, int id, int type) {
        BatonParcel b = new BatonParcel();
        b.mBitmap = bitmap;
        b.mSrcRect = src;
        b.mDstRect = dst;
        b.mId = id;
        b.mType = type;
        return b;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format; neither rect nor the bitmap is checked for null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mType);
        mSrcRect.writeToParcel(dest, flags);
        mDstRect.writeToParcel(dest, flags);
        mBitmap.writeToParcel(dest, flags);
    }
}
