package com.motorola.android.internal.ui3d;

import android.graphics.Matrix;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * Adapter that applies the translation of a TranslateAnimation
 * to a Transformable
 */
public class TranslateAnimationAdapter extends AnimationAdapter {

    Transformation mTransformation = new Transformation();
    
    float [] src = new float[2];
    float [] dst = new float[2];

    public TranslateAnimationAdapter(TranslateAnimation animation) {
       initialize(animation);
       src[0] = 0;
       src[1] = 0;
    }
    
    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
    	
    	// Get the transformation using the base implementation
    	mTransformation.clear();
    	// Uses a separate Transformation, so the caller's outTransformation is never filled in.
    	boolean moreToGo = mAnimation.getTransformation(currentTime, mTransformation);
    	
    	// extract the translation that the transformation represents
    	Matrix m = mTransformation.getMatrix();
    	// Maps the origin (0,0) through the animation matrix, so dst holds only the translation
    	// part; any scale or rotation around the origin has no effect.
    	m.mapPoints(dst, src);
        
        return moreToGo;
    }

	@Override
	public void applyToTransformable(Transformable c) {
		// A 2D translation only; Z is always 0.
		c.translate(dst[0], dst[1], 0);
	}
}
