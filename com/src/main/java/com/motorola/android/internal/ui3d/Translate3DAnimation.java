/*
 * Animates a translation. applyTransformation stores the offset reached so far, which is the delta
 * scaled by the interpolated time. applyToTransformable applies an optional fixed origin and then
 * that offset.
 */
package com.motorola.android.internal.ui3d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Transformation;

public class Translate3DAnimation extends Animation3D {

	
	int mX, mY, mZ;
	int mSx=0;
	int mSy=0;
	int mSz=0;
	boolean mNewOrigin=false;
	
	int mDx, mDy, mDz;
	
	public Translate3DAnimation(int dx, int dy, int dz) {
		this.mDx = dx;
		this.mDy = dy;
		this.mDz = dz;
	}
	
	/**
	 * The arguments alternate start and delta for each axis. applyToTransformable translates to
	 * the start values before applying the animated offset.
	 */
	public Translate3DAnimation(int x, int dx, int y, int dy, int z, int dz) {
		this.mSx = x;
		this.mSy = y;
		this.mSz = z;
		this.mDx = dx;
		this.mDy = dy;
		this.mDz = dz;
		this.mNewOrigin=true;
	}
	
	public Translate3DAnimation(Context context, AttributeSet attributeSet) {
		
	}

    /**
     * Returns origin plus offset; the origin stays 0 when the first constructor is used.
     */
    public int getX() {
		return mSx + mX;
	}
    
    public int getY() {
		return mSy + mY;
	}
    public int getZ() {
		return mSz + mZ;
	}


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	if (mDx != 0)
    		mX =  (int) (mDx * interpolatedTime);
    	if (mDy != 0)
    		mY =  (int) (mDy * interpolatedTime);
    	if (mDz != 0)
    		mZ =  (int) (mDz * interpolatedTime);
    }
    
    @Override
    public void applyToTransformable(Transformable c) {
        	if (mNewOrigin)
        		c.translate(mSx,  mSy,  mSz);
        	if (mX != 0 || mY != 0 || mZ != 0)
        		c.translate(mX, mY, mZ);
    }

}
