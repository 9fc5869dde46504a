package com.motorola.android.internal.ui3d;

/**
 * Holds seven integer channels (translation, three angles, radius), each with a current, target
 * and delta value; setters write targets and either jump at once when the duration is 0 or start
 * an animation over every channel.
 */
public class Locator implements Locatable {
	
	/**
	 * Default linear interpolation mode
	 */
	public static final int LINEAR = 0;
	/**
	 * Interpolation mode that starts fast and decelerates
	 */
	public static final int EASE_OUT = 1;
	/**
	 * Interpolation mode that starts slow and accelerates
	 */
	public static final int EASE_IN = 2;
	/**
	 * Interpolation mode that starts off fast and ends fast, going slow in the middle
	 */
	public static final int EASE_IN_OUT = 3;
	/**
	 * Interpolation mode that overshoots and comes back.
	 */
	public static final int OVERSHOOT = 4;
	
	// The indices of all of the values in the 'currentValues' array
	private static final int X = 0;
	private static final int Y = 1;
	private static final int Z = 2;
	private static final int ANGLE_X = 3;
	private static final int ANGLE_Y = 4;
	private static final int ANGLE_Z = 5;
	private static final int RADIUS = 6;
	
	private static final int VALUE_COUNT = 7;
	
	long startTime = 0;
	long animationDuration = 0;
	long animationDelay = 0;
	long currentAnimationDuration = 0;
	boolean animationActive = false;
	
	/**
	 * Array of the current values of the locator, based on the index constants in the class 
	 */
	int[] currentValues = new int[VALUE_COUNT];
	/**
	 * Array if the target values of the locator, based on the index constants in the class
	 */
	int[] targetValues = new int[VALUE_COUNT];
	/**
	 * Total change of each animated value over the current animation
	 */
	int[] deltaValues = new int[VALUE_COUNT];

	private int interpolator = LINEAR;

	/**
	 * Interpolate the given input value for the current interpolation mode 
	 * @param input Between 0 and 1, the fraction of the animation time still to run
	 * @return Interpolated value from 0 to 1, depending on the mode
	 */
	protected float interpolate(float input) {
		// An unknown mode cannot reach here because setInterpolationMode rejects anything outside
		// 0..OVERSHOOT, so the default path is LINEAR.
		switch (interpolator) {
		case LINEAR:
			break;
		case EASE_IN:
			input = 1 - (1 - input) * (1 - input) * (1 - input);
			break;
		case EASE_OUT:
			input = input * input * input;
			break;
		case EASE_IN_OUT:
			// Both halves give 0.5 at input 0.5, so the curve is continuous; input 0.25 gives
			// 4*0.015625 = 0.0625.
			if (input <0.5)
				input = 4 * input * input * input;
			else 
				input = 1 - 4 * (1 - input) * (1 - input) * (1 - input);
			break;
		case OVERSHOOT:
			// Ends at 0 for input 0 and at 1 for input 1, but for inputs in between it can fall
			// below 0, so animated values can pass their endpoint.
			input = input*input*input - input * (float)Math.sin((1-input)*(1-input) *8);
			break;			
		}
		return input;
	}
	
	/**
	 * Set the interpolation mode for this locator
	 * @param mode One of the interpolation mode constants from Locator
	 * @throws IllegalArgumentException if passed an invalid mode
	 */
    public void setInterpolationMode(int mode) {
    	if (mode < LINEAR || mode > OVERSHOOT)
        	throw new IllegalArgumentException("Invalid Interpolation Mode");
    	else
        	interpolator = mode;
	}
	
	/**
	 * Current X translation value
	 */
	public int getX() {
		return currentValues[X];
	}
	
	/**
	 * Current Y translation value
	 */
	public int getY() {
		return currentValues[Y];
	}
	
	/**
	 * Current Z translation value
	 */
	public int getZ() {
		return currentValues[Z];
	}
	
	/**
	 * Current rotation about the X axis
	 */
	public int getAngleX() {
		return currentValues[ANGLE_X];
	}
	
	/**
	 * Current rotation about the Y axis
	 */
	public int getAngleY() {
		return currentValues[ANGLE_Y];
	}
	
	/**
	 * Current rotation about the Z axis
	 */
	public int getAngleZ() {
		return currentValues[ANGLE_Z];
	}
	
	/**
	 * Current polar translation value
	 */
	public int getRadius() {
		return currentValues[RADIUS];
	}


	/**
	 * The three indices must be distinct channel constants; all three targets are written before
	 * any animation starts, so one restart covers the whole group.
	 */
	private void setValues(int index1, int index2, int index3, int value1, int value2, int value3) {
		targetValues[index1] = value1;
		targetValues[index2] = value2;
		targetValues[index3] = value3;
		// With a non-zero duration, every channel's delta is recomputed from its current value, so
		// channels that are already moving restart from where they are now.
		if (animationDuration == 0) {
			currentValues[index1] = value1;
			currentValues[index2] = value2;
			currentValues[index3] = value3;
			deltaValues[index1] = 0;
			deltaValues[index2] = 0;
			deltaValues[index3] = 0;
			notifyLocationChanged();
		} else {
			startAnimation();
		}
	}

	private void setValue(int index, int value) {
		targetValues[index] = value;
		if (animationDuration == 0) {
			currentValues[index] = value;
			deltaValues[index] = 0;
			notifyLocationChanged();
		} else {
			startAnimation();
		}
	}

	public void setX(int x) {
		setValue(X, x);
	}

	public void setY(int y) {
		setValue(Y, y);
	}
	
	public void setZ(int z) {
		setValue(Z, z);
	}

	public void setAngleX(int angX) {
		setValue(ANGLE_X, angX);
	}

	public void setAngleY(int angY) {
		setValue(ANGLE_Y, angY);
	}

	public void setAngleZ(int angZ) {
		setValue(ANGLE_Z, angZ);
	}
	
	protected void notifyLocationChanged() {
		if (myWidget != null)
			myWidget.notifyLocationChanged();
	}
	
	/**
	 * Get the remaining time of the current animation
	 */
	public long getTimeRemaining() {
		if (animationActive) {
			// Measured against the duration captured at start, so a setDuration during the
			// animation does not change it.
			long remaining = startTime + currentAnimationDuration - System.currentTimeMillis();
			remaining = Math.max(0, remaining);
			return remaining;
		} else {
			return 0;
		}
	}

	/**
	 * Get the time elapsed since the current animation started
	 */
	public long getElapsedTime() {
		if (animationActive)
			return System.currentTimeMillis() - startTime;
		else return 0;
	}

	public void setDuration(int duration) {
		if (duration < 0)
			throw new IllegalArgumentException("Duration must be 0 or greater");
		this.animationDuration = duration;
	}

	public void setDelay(int delay) {
		if (delay < 0)
			throw new IllegalArgumentException("Delay must be 0 or greater");
		this.animationDelay = delay;
	}


	/**
	 * Set all three translate values at once
	 */
	public void setLocation(int x, int y, int z) {
		setValues(X, Y, Z, x, y, z);		
	}


	public void setRadius(int radius) {
		setValue(RADIUS, radius);
	}

	public void adjustRadius(int dr) {
		// Adjusts from the target rather than the current value, so repeated calls during an
		// animation accumulate instead of being lost.
		setValue(RADIUS, targetValues[RADIUS] + dr);
	}

	
	public void adjustLocation(int dx, int dy, int dz) {
		setValues(X, Y, Z, targetValues[X] + dx, targetValues[Y] + dy, targetValues[Z] + dz);
	}

	public void setRotation(int angX, int angY, int angZ) {
		setValues(ANGLE_X, ANGLE_Y, ANGLE_Z, angX, angY, angZ);
	}

	public void adjustRotation(int angX, int angY, int angZ) {
		setValues(ANGLE_X, ANGLE_Y, ANGLE_Z, targetValues[ANGLE_X] + angX, targetValues[ANGLE_Y] + angY, targetValues[ANGLE_Z] + angZ);
	}

	private void startAnimation() {

		for (int i = 0; i < VALUE_COUNT; i++) {
			// store the total amount each value will change
			deltaValues[i] = targetValues[i] - currentValues[i];
		}

		// store our start time
		startTime = System.currentTimeMillis() + animationDelay;

		// compute the current animation duration,
		// in case the duration changes later during a
		// transient animation
		currentAnimationDuration = animationDuration;
		animationActive = true;
		notifyLocationChanged();			
	}

	protected void animationEnded() {
		
	}
	
	Widget myWidget;

	@Override
	public void setWidget(Widget widget) {
		this.myWidget = widget;
	}

	@Override
	public Widget getWidget() {
		return this.myWidget;
	}
	
	@Override
	public void animate(long animationTime) {
		if (!animationActive)
			return;
		// The ratio below runs from 1 at start down to 0 at the end, and each value is target
		// minus delta times the curve. At 250 ms into a 1000 ms animation with LINEAR, the ratio
		// is 0.75 and a delta of 100 gives target - 75.
		long elapsed = animationTime - startTime;
		if (elapsed > 0) {
			// A duration of 0 lands here on the first positive elapsed time, which avoids dividing
			// by zero below.
			if (elapsed > currentAnimationDuration) {
				// this animation is complete
				// copy target values to current
				System.arraycopy(targetValues, 0, currentValues, 0, VALUE_COUNT);
				animationActive = false;
				animationEnded();
			} else {
				int timLeft = (int) (currentAnimationDuration - elapsed);
				float ratio = (float) timLeft / currentAnimationDuration; 
				float interpolated = interpolate(ratio);

				for (int i = 0; i < VALUE_COUNT; i++) {
					currentValues[i] = targetValues[i]  - (int) (deltaValues[i] * interpolated);
				}
			}
		}

		// Called on every active frame, including during the delay, so the widget keeps
		// refreshing.
		notifyLocationChanged();
	}
	
	@Override
	public void applyToTransformable(Transformable c) {
		// Transforms are applied in this order: translation, rotations X, Y, Z, then the radius
		// along -Z in the rotated frame, which gives polar-style placement around the translated
		// point.
		if (currentValues[X] != 0 || currentValues[Y] != 0 || currentValues[Z] != 0)
			c.translate(currentValues[X], currentValues[Y], currentValues[Z]);
		if (currentValues[ANGLE_X] != 0)
			c.rotateX(currentValues[ANGLE_X]);
		if (currentValues[ANGLE_Y] != 0)
			c.rotateY(currentValues[ANGLE_Y]);
		if (currentValues[ANGLE_Z] != 0)
			c.rotateZ(currentValues[ANGLE_Z]);
		if (currentValues[RADIUS] != 0)
			c.translate(0,0, -currentValues[RADIUS]);
	}
}
