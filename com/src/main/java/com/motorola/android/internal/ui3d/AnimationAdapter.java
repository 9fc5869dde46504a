/*
 * Base for wrappers that let a plain platform Animation act as an Animation3D. The wrapped
 * animation is stored by initialize(Animation). Each timing, fill, repeat, interpolator and
 * lifecycle getter or setter below forwards to it, so state set or read on the wrapper lives in
 * the wrapped object. Subclasses override getTransformation to sample the wrapped animation and
 * applyToTransformable to use that sample.
 */
package com.motorola.android.internal.ui3d;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

/**
 * This class "mirrors" all android.view.Animation objects in the case where this is needed to
 * be treated as a Locatable object.
 *
 */

abstract class AnimationAdapter extends Animation3D {

    /**
     * Hides the inherited Animation3D.mAnimation, which points at the wrapper itself. Inside this
     * class the name means the wrapped animation. Every forwarding method dereferences it, so it
     * must be set through initialize(Animation) before any of them is called.
     */
    Animation mAnimation;

    /**
     * Overloads the platform initialize(int, int, int, int) name. It only records the wrapped
     * animation and is called from a subclass constructor, as in AlphaAnimationAdapter.
     */
    protected void initialize(Animation anim) {
        this.mAnimation = anim;
    }

    /**
     * Used by Animation3D.getOriginalAnimation to map a wrapper back to the animation the caller
     * supplied.
     */
    Animation getOriginalAnimation() {
        return mAnimation;
    }

    /**
     * ****************************************************
     * ******* METHODS TO MIRROR ANIMATION STUFF  *******
     * ****************************************************
     */

    @Override
    public long getDuration() {
        return mAnimation.getDuration();
    }

    @Override
    public boolean getFillAfter() {
        return mAnimation.getFillAfter();
    }

    @Override
    public boolean getFillBefore() {
        return mAnimation.getFillBefore();
    }

    @Override
    public Interpolator getInterpolator() {
        return mAnimation.getInterpolator();
    }

    @Override
    public int getRepeatCount() {
        return mAnimation.getRepeatCount();
    }

    @Override
    public int getRepeatMode() {
        return mAnimation.getRepeatMode();
    }

    @Override
    public long getStartOffset() {
        return mAnimation.getStartOffset();
    }

    @Override
    public long getStartTime() {
        return mAnimation.getStartTime();
    }

    @Override
    public int getZAdjustment() {
        return mAnimation.getZAdjustment();
    }

    @Override
    public boolean hasEnded() {
        return mAnimation.hasEnded();
    }

    @Override
    public boolean hasStarted() {
        return mAnimation.hasStarted();
    }

    /**
     * Size initialization is forwarded too, so relative sizes are resolved on the wrapped
     * animation that computes the values.
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        mAnimation.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean isFillEnabled() {
        return mAnimation.isFillEnabled();
    }

    @Override
    public boolean isInitialized() {
        return mAnimation.isInitialized();
    }

    /**
     * Only the wrapped animation is reset; the wrapper's inherited Animation fields are left as
     * they are.
     */
    @Override
    public void reset() {
        mAnimation.reset();
    }

    @Override
    public void restrictDuration(long durationMillis) {
        mAnimation.restrictDuration(durationMillis);
    }

    @Override
    public void scaleCurrentDuration(float scale) {
        mAnimation.scaleCurrentDuration(scale);
    }

    @Override
    public void setDuration(long durationMillis) {
        mAnimation.setDuration(durationMillis);
    }

    @Override
    public void setFillAfter(boolean fillAfter) {
        mAnimation.setFillAfter(fillAfter);
    }

    @Override
    public void setFillBefore(boolean fillBefore) {
        mAnimation.setFillBefore(fillBefore);
    }

    @Override
    public void setFillEnabled(boolean fillEnabled) {
        mAnimation.setFillEnabled(fillEnabled);
    }

    @Override
    public void setInterpolator(Interpolator i) {
        mAnimation.setInterpolator(i);
    }

    @Override
    public void setInterpolator(Context context, int resID) {
        mAnimation.setInterpolator(context, resID);
    }

    @Override
    public void setRepeatCount(int repeatCount) {
        mAnimation.setRepeatCount(repeatCount);
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        mAnimation.setRepeatMode(repeatMode);
    }

    @Override
    public void setStartOffset(long startOffset) {
        mAnimation.setStartOffset(startOffset);
    }

    @Override
    public void setStartTime(long startTimeMillis) {
        mAnimation.setStartTime(startTimeMillis);
    }

    @Override
    public void setZAdjustment(int zAdjustment) {
        mAnimation.setZAdjustment(zAdjustment);
    }

    @Override
    public void start() {
        mAnimation.start();
    }

    @Override
    public void startNow() {
        mAnimation.startNow();
    }

    /**
     * The bounds and matrix hints report the wrapped animation's answer instead of the base class
     * default.
     */
    @Override
    public boolean willChangeBounds() {
        return mAnimation.willChangeBounds();
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return mAnimation.willChangeTransformationMatrix();
    }
}
