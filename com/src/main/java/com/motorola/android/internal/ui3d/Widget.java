package com.motorola.android.internal.ui3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.Animation;

public abstract class Widget {
    protected int width, height;
    
	// Parent information
	WidgetGroup parent;
	protected World3D world;
	
	int alignmentPointX = 0, alignmentPointY = 0;

	
	Locatable locatable = null; // Declares how we're being moved

	Matrix transform = new Matrix(); // current transform from the Translatable 
	
	RectF parentRegionF = new RectF(); // Last known region in the parent
	Rect parentRegion = new Rect(); // Last known region in the parent, rounded to integer values
	Rect dirtyRegion = new Rect(); // current dirty region in the parent
    protected float depth = 0;
	Bitmap cache;
	Canvas cacheCanvas;
	boolean cacheIsStale = true;
	boolean alphaEnabled = false;

	boolean cacheEnabled = true;
	
	boolean transformStale = false;

	Morphable morphable = null;
	
    int alpha = 255;
	boolean visible = true;

	/**
	 * If the widget is already stale, the walk up the parents is skipped, on the assumption that
	 * they were already marked when it became stale.
	 */
	void notifyLocationChanged() {
		if (!transformStale) {
			invalidateTransform();
			WidgetGroup wg = parent;
			while (wg != null) {
				wg.transformStale = true;
				wg = wg.parent;
			}
		}		
	}



	/*
	 * Set the alignment point
	 */
	public void setAlignmentPoint(int alignX, int alignY) {
		this.alignmentPointX = alignX;
		this.alignmentPointY = alignY;	
		invalidateTransform();
	}
	
	TouchListener touchListener = null;
	

	
	/**
	 * Set the widget's touch listener, used to 
	 * notify an interested third party of touch events. 
	 * 
	 * 
	 * @param listener The listner interesed in receiving touch events 
	 * 
	 * @see TouchListener
	 */
	public void setTouchListener(TouchListener listener) {
		this.touchListener = listener;
	}

	
	void invalidateTransform() {
		transformStale = true;
		invalidateWorld();
	}

	/**
	 * Update the transform of the contained locator into our own internal
	 * transform matrix for use in drawing onDraw(). Typically call only by
	 * the parent world as a result of a draw operation. This is needed so that
	 * we can respond to selections of our drawing. 
	 * 
	 * This also computes the widget's depth from the projected size of
	 * two offset vectors around its center.
	 */
	void updateTransform(CameraTransformable cam) {
			// Invalidates the old dirty region before it moves, and again after
			// computeWorldRegion, so both the old and new areas get redrawn.
			invalidateWorld();
			
			
			if (locatable != null) {
				locatable.applyToTransformable(cam);
			}
			cam.getMatrix(transform);
			transform.postTranslate(world.cameraX, world.cameraY);
			// Pre-translating makes the alignment point the pivot of the locatable's transforms.
			transform.preTranslate(-this.alignmentPointX, -this.alignmentPointY);
			
			int dx = width >> 1;
			int dy = height >> 1;		
			
			// Three points: center plus (0,100), center plus (100,0), and the center itself. Their
			// projected lengths relative to the center estimate scale; for example, an unscaled
			// transform gives a depth of 100.
			float pts[] = { dx, dy + 100, dx + 100, dy, dx, dy};
			transform.mapPoints(pts);
			// compute the projected offset vectors relative to the center
			pts[0] -= pts[4];			
			pts[2] -= pts[4];
			pts[1] -= pts[5];
			pts[3] -= pts[5];
			float l1 = PointF.length(pts[0], pts[1]);
			float l2 = PointF.length(pts[2], pts[3]);
			
			depth = Math.max(l1,l2);
			

			if (cam.isAlphaSet()) {
				// The camera alpha (0..1) is scaled to 0..255 and reset, so it affects only this
				// widget.
				alpha = (int) (255 * cam.retrieveAndResetAlpha());
			}
			this.computeWorldRegion();

			invalidateWorld();			
			transformStale = false;
	}

	void computeWorldRegion() {
		parentRegionF.set(0,0, width, height);
		transform.mapRect(parentRegionF);
		parentRegion.set((int) parentRegionF.left, (int) parentRegionF.top, (int) parentRegionF.right, (int) parentRegionF.bottom);
		dirtyRegion.set(parentRegion);
		// Grows the region by 2 pixels on every side because the integer cast above truncates.
		dirtyRegion.inset(-2, -2); // grow slightly to compensate for rounding
	}

	void setWorld(World3D world) {
		if (this.world != null)
			this.world.removeRenderable(this);
		this.world = world;
		if (world != null && visible)
			world.addRenderable(this);
	}
	
	public abstract void onDraw(Canvas canvas);

	Bitmap getCache() {
		if (cache != null) {
			if (cacheIsStale) {
				cacheCanvas.save();
				onDraw(cacheCanvas);
				cacheCanvas.restore();
				cacheIsStale = false;
			}
		} else {
			// Returns null when caching is disabled or before setDimensions has run.
			return null;
		}
		return cache;
	}
	
	public void setDimensions(int width, int height) {
		if (width != this.width || height != this.height) {
			invalidateWorld();
			this.width = width;
			this.height = height;
			createCache();		
			this.computeWorldRegion();
			invalidateWorld();			
		}
	}
	
	public void setMorphable(Morphable morphable) {
		this.morphable = morphable;
	}
	
	public Morphable getMorphable() {
		return morphable;
	}
	
	void createCache() {
		if (cacheEnabled) {
			// Bitmap creation fails if the width or height is 0, so dimensions have to be positive
			// before caching.
			cache = Bitmap.createBitmap(width, height, alphaEnabled ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			cacheCanvas = new Canvas(cache);
			cacheIsStale = true;
		}
	}

	public final int getWidth() {
		return width;
	}


	public final int getHeight() {
		return height;
	}

	
	public WidgetGroup getParent() {
		return parent;
	}

	boolean handleTouchEvent(MotionEvent ev) {
		// Uses a non-short-circuit |, so onTouchEvent runs even when the listener consumes the
		// event.
		return (touchListener != null && touchListener.onTouch(this, ev)) |  onTouchEvent(ev);
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	public void setLocator(Locator loc) {
		setLocatable(loc);
	}
	
	public Locator getLocator() {
		return locatable instanceof Locator ? (Locator) locatable : null;
	}

	public void setAnimation(Animation animation) {
		setLocatable(Animation3D.getSupportedLocatable(animation));
	}
	
	public Animation getAnimation() {
		return Animation3D.getOriginalAnimation(locatable);
	}

	private void setLocatable(Locatable loc) {
		// A locatable has one owner at a time; a null loc throws a NullPointerException here.
		if (loc.getWidget() != null)
			throw new IllegalStateException("Locatable object is already used for another widget");
		if (locatable != null)
			locatable.setWidget(null); // remove ourselves as owner
		this.locatable = loc;
		locatable.setWidget(this);
		notifyLocationChanged();				
	}

	Locatable getLocatable() {
		return locatable;
	}

	/**
	 * Enable or disable the alpha channel of the cache bitmap
	 * @param enabled
	 */

	public void setAlphaEnabled(boolean enabled) {
		if (enabled != this.alphaEnabled) {
			this.alphaEnabled = enabled;
			createCache();
		}
	}
	public void setWidgetAlpha(int alpha) {
		if (alpha != this.alpha) {
			this.alpha = alpha;
			invalidate();
		}
	}
	
	/**
	 * Return the current alpha value of the widget, from 
	 * 0 (unseen) to 255 (opaque)
	 */
	public int getWidgetAlpha() {
		return alpha;
	}
	
	/**
	 * Set the visibility of the widget. 
	 * 
	 * An invisible widget is removed from the world's renderables.
	 * This can be reverted by calling setVisible(true) */
	public void setVisible(boolean visible) {	
		if (this.visible != visible) {
			this.visible = visible;
			invalidate();
			if (world != null) {
				if (visible)
					world.addRenderable(this);
				else
					world.removeRenderable(this);
			}
		}
	}
	
	public void setCacheEnabled(boolean enabled) {
		this.cacheEnabled = enabled;
		if (!enabled)
			cache = null; // save some memory
	}
	
	public void invalidate() {
		cacheIsStale = true;
		invalidateWorld();
	}	
	
	/**
	 * Notify the parent world that this our content has changed,
	 * forcing a redraw.
	 */
	void invalidateWorld() {
		if (world != null) {
				world.invalidate_r(dirtyRegion);
		}
	}

	protected void animate(long animationTime) {
		if (locatable != null)
			locatable.animate(animationTime);
	}

	boolean quickHitTest(int x, int y) {
		return parentRegion.contains(x, y);
	}
	
	/**
	 * Test if a given point in the widget's parent is over this widget.
	 */
	boolean hitTest(float[] widgetPoint) {
		// A quick bounds check first, then the point is mapped in place into widget coordinates;
		// the caller's array is overwritten.
		if (!parentRegionF.contains(widgetPoint[0], widgetPoint[1]) || !mapPoints(widgetPoint))
			return false;
		else 
			return widgetPoint[0] >= 0 && widgetPoint[0] < width && widgetPoint[1] >= 0 && widgetPoint[1] < height; 
	}
	
	Matrix inverse = new Matrix();
	
	public boolean mapPoints(float[] parentPoints) {
		// Returns false for singular transforms, such as those with a zero scale.
		if (transform.invert(inverse)) {
			inverse.mapPoints(parentPoints);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * dst needs at least 4 entries: it receives the top-left and bottom-right corners mapped into
	 * the parent.
	 */
	public void mapBounds(float[] dst) {
		dst[0] = 0;
		dst[1] = 0;
		dst[2] = width;
		dst[3] = height;
		transform.mapPoints(dst);
	}
}
