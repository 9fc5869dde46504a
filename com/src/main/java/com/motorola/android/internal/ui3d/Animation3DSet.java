package com.motorola.android.internal.ui3d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import java.util.List;

/**
 * An animation set that can be composed of various types of animations (including non-3D
 * animations). Each added animation must be usable as a Locatable; the set applies its children
 * to a Transformable through applyToTransformable().
 *
 * This class also adheres to the Locatable interface and can therefore be treated as an Animation3D
 * that is made up of other animations.
 */
public class Animation3DSet extends AnimationSet implements Locatable {

    Transformation mDummyTrans = new Transformation();
    Widget mWidget;
    Animation3DSet mAnimation = this; // for uniform access

    public Animation3DSet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param shareInterpolator true if the set of animations should only be interpolated once.
     */
    public Animation3DSet(boolean shareInterpolator) {
        super(shareInterpolator);
    }

    @Override
    public void addAnimation(Animation a) {
        // Each child is converted before it is stored, so every stored child is a Locatable. An
        // unsupported type throws here instead of failing later during drawing.
        super.addAnimation((Animation) Animation3D.getSupportedLocatable(a));
    }

    @Override
    public void setWidget(Widget w) {
        this.mWidget = w;
    }

    @Override
    public Widget getWidget() {
        return mWidget;
    }

    @Override
    public void animate(long dt) {
        // Cleared on every frame because the set accumulates its children into this object.
        mDummyTrans.clear();
        getTransformation(dt, mDummyTrans);

        // Let the widget know that its location has changed.
        if (mWidget != null) {
            mWidget.notifyLocationChanged();
        }
    }

    @Override
    public void applyToTransformable(Transformable g) {
        List<Animation> anims = getAnimations();
        // Children are applied from last to first. Changing the order changes the composed
        // transform, since translate and rotate do not commute.
        for (int i = anims.size() - 1; i >= 0; i--) {
            Animation a = anims.get(i);
            if (a instanceof Locatable) {
                ((Locatable) a).applyToTransformable(g);
            }
        }
    }
}
