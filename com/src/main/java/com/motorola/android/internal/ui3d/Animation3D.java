/*
 * Base for animations that move a Widget in 3D. Each one is a Locatable that remembers its widget,
 * advances itself in animate() and then tells the widget its location changed. Static helpers turn
 * a platform Animation into a Locatable: translate and alpha animations are wrapped in adapters,
 * while 3D animations and 3D sets pass through as they are. Another helper maps a Locatable back
 * to the Animation it came from.
 */
package com.motorola.android.internal.ui3d;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Base class for animations that can be applied to a Transformable.
 */
public abstract class Animation3D extends Animation implements Locatable {

    Widget mWidget;

    /**
     * Points at this object, so code can reach the driving animation through mAnimation.
     * AnimationAdapter declares its own mAnimation field, which hides this one.
     */
    Animation3D mAnimation = this; // for uniform access

    /**
     * A null argument gives null. Any other type not matched here throws, with an extra hint for
     * AnimationSet and RotateAnimation.
     */
    static Locatable getSupportedLocatable(Animation anim) {
        Locatable ret;
        if (anim == null) {
            ret = null;
        } else if (anim instanceof TranslateAnimation) {
            ret = new TranslateAnimationAdapter((TranslateAnimation) anim);
        } else if (anim instanceof AlphaAnimation) {
            ret = new AlphaAnimationAdapter((AlphaAnimation) anim);
        } else if (anim instanceof Animation3D) {
            ret = (Animation3D) anim;
        } else if (anim instanceof Animation3DSet) {
            ret = (Animation3DSet) anim;
        } else {
            String msg = "World3D does not support this type of animation: " + anim;
            if (anim instanceof AnimationSet) {
                msg = msg + ".  Use Animation3DSet instead.";
            } else if (anim instanceof RotateAnimation) {
                msg = msg + ".  Use Rotate3DAnimation instead.";
            }
            throw new UnsupportedOperationException(msg);
        }
        return ret;
    }

    static Animation getOriginalAnimation(Locatable anim) {
        if (anim instanceof AnimationAdapter) {
            return ((AnimationAdapter) anim).getOriginalAnimation();
        }
        if (anim instanceof Animation3D) {
            return (Animation3D) anim;
        }
        if (anim instanceof Animation3DSet) {
            return (Animation3DSet) anim;
        }
        return null;
    }

    protected Animation3D() {
    }

    @Override
    public void setWidget(Widget w) {
        this.mWidget = w;
    }

    @Override
    public Widget getWidget() {
        return mWidget;
    }


    /**
     * Passes null as the Transformation, so the subclass's getTransformation must not use that
     * argument, as AlphaAnimationAdapter does not.
     */
    @Override
    public void animate(long dt) {
        getTransformation(dt, null);

        // Let the widget know that its location has changed.
        if (mWidget != null) {
            mWidget.notifyLocationChanged();
        }
    }


    @Override
    public abstract void applyToTransformable(Transformable g);
}
