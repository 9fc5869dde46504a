/*
 * Animates a rotation about three axes. On each frame, applyTransformation sets the current angles
 * from the interpolated time. applyToTransformable later replays those angles onto a Transformable
 * in X, Y, Z order.
 */
package com.motorola.android.internal.ui3d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Transformation;

public class Rotate3DAnimation extends Animation3D {

	int mX, mY, mZ;
	int mSx=0;
	int mSy=0;
	int mSz=0;
	int mDx, mDy, mDz;
	
	public Rotate3DAnimation(int degreesX, int degreesY, int degreesZ) {
		this.mDx = degreesX;
		this.mDy = degreesY;
		this.mDz = degreesZ;
	}
	
	public Rotate3DAnimation(Context context, AttributeSet attributeSet) {
		
	}

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	// An axis whose delta is zero keeps its angle. For example, with mDx 90 and
    	// interpolatedTime 0.5, mX becomes 45, truncated toward zero.
    	if (mDx != 0)
    		mX = mSx + (int) (mDx * interpolatedTime);
    	if (mDy != 0)
    		mY = mSy + (int) (mDy * interpolatedTime);
    	if (mDz != 0)
    		mZ = mSz + (int) (mDz * interpolatedTime);

    }
    
    public int getAngleX() {
		return mX;
	}
    
    public int getAngleY() {
		return mY;
	}
    public int getAngleZ() {
		return mZ;
	}

    @Override
    public void applyToTransformable(Transformable c) {
    	if (mX != 0)
    		 c.rotateX(mX);
    	if (mY != 0)
    		c.rotateY(mY);
    	if (mZ != 0)
    		c.rotateZ(mZ);
    }
}
