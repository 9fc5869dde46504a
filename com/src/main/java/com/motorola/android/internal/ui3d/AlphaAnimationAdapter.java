/*
 * Wraps a platform AlphaAnimation so it can act as a Locatable. Each time step samples the wrapped
 * animation's alpha into mAlpha, and applyToTransformable later pushes that value onto the target.
 */
package com.motorola.android.internal.ui3d;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

class AlphaAnimationAdapter extends AnimationAdapter {

    Transformation mTransformation = new Transformation();
    float mAlpha;

    AlphaAnimationAdapter(AlphaAnimation anim) {
        initialize(anim);
    }

    /**
     * The Transformation passed in is ignored. The wrapped animation writes into the private
     * mTransformation instead.
     */
    @Override
    public boolean getTransformation(long currentTime, Transformation dummyTrans) {
        mTransformation.clear();
        boolean more = mAnimation.getTransformation(currentTime, mTransformation);
        mAlpha = mTransformation.getAlpha();
        return more;
    }

    @Override
    public void applyToTransformable(Transformable g) {
        g.setAlpha(mAlpha);
    }
}
