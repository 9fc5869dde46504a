/*
 * An android.graphics.Camera that also records alpha. setAlpha stores a pending value, and
 * retrieveAndResetAlpha hands it out once, returning 1 when nothing was set since the last read.
 */
package com.motorola.android.internal.ui3d;

import android.graphics.Camera;

class CameraTransformable extends Camera implements Transformable {

    float mAlpha;
    boolean mAlphaSet;

    CameraTransformable() {
        super();
    }

    @Override
    public void setAlpha(float f) {
        mAlpha = f;
        mAlphaSet = true;
    }

    public boolean isAlphaSet() {
        return mAlphaSet;
    }

    public float retrieveAndResetAlpha() {
        float ret;
        if (mAlphaSet) {
            mAlphaSet = false;
            ret = mAlpha;
        } else {
            ret = 1;
        }
        return ret;
    }
}
