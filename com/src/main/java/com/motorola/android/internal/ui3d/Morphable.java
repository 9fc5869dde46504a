package com.motorola.android.internal.ui3d;

/**
 * Animates three scale factors that start at 1; a non-zero duration marks an animation as running,
 * and update sets it back to 0 when the animation finishes.
 */
public class Morphable {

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

	private int interpolator = LINEAR;
	
	public interface AnimationListener {
		public void animationEnded();
	}
	
	
	/**
	 * Interpolate the given input value for the current interpolation mode 
	 * @param input Between 0 and 1, the fraction of the animation time still to run
	 * @return Interpolated value from 0 to 1, depending on the mode
	 */
	protected float interpolate(float input) {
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
			if (input <0.5)
				input = 4 * input * input * input;
			else 
				input = 1 - 4 * (1 - input) * (1 - input) * (1 - input);
			break;
		case OVERSHOOT:
			input = input*input*input - input * (float)Math.sin((1-input)*(1-input) *8);
			break;			
		}
		return input;
	}
	
	/**
	 * Set the interpolation mode for this morphable
	 * @param mode One of the interpolation mode constants from Morphable
	 * @throws IllegalArgumentException if passed an invalid mode
	 */
    public void setInterpolationMode(int mode) {
    	if (mode < LINEAR || mode > OVERSHOOT)
        	throw new IllegalArgumentException("Invalid Interpolation Mode");
    	else
        	interpolator = mode;
	}
	
    
    protected AnimationListener listener;
    
	public void setAnimationListener(AnimationListener listener) {
		this.listener = listener;
	}

	
	/**
	 * Scales start at 1 (identity), not 0, so an untouched morphable does not collapse its widget.
	 */
	public Morphable () {
		scales[0] = 1;
		scales[1] = 1;
		scales[2] = 1;
		targetScales[0] = 1;
		targetScales[1] = 1;
		targetScales[2] = 1;
	}
	
    long duration = 0;
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	float[] scales = new float[3];
	float[] targetScales = new float[3];
	float[] deltaScales = new float[3];
	
	long startTime; 
	
	/**
	 * With a duration of 0, the target is not updated, so a later reset or animation works from
	 * the old target values.
	 */
	public void setScales(float x, float y, float z) {
		if (duration == 0) {
			scales[0] = x;
			scales[1] = y;
			scales[2] = z;
		} else {
			targetScales[0] = x;
			targetScales[1] = y;
			targetScales[2] = z;
			startAnimation();
		}		
	}

	/**
	 * Starts an animation even when the duration is 0, but update then ignores it, so the scales
	 * stay as they are.
	 */
	public void  reset() {
		
		targetScales[0] = 1;
		targetScales[1] = 1;
		targetScales[2] = 1;
		startAnimation();
	}

	
	protected void update(long time) {
		if (duration == 0)
			return;
		long elapsed = time - startTime;
		if (elapsed > 0) {
			if (elapsed > duration) {
				// Clearing the duration ends the animation; the caller has to set it again before
				// the next animated setScales.
				duration = 0;
				updatePastDuration();
				animationEnded();
			} else {
				int timLeft = (int) (duration - elapsed);
				// The ratio falls from 1 to 0, and updateWithRatio subtracts delta times the curve
				// from the target, so the value moves toward the target.
				float ratio = (float) timLeft / duration; 
				float interpolated = interpolate(ratio);
				updateWithRatio(interpolated);
			}
		}		
	}

	protected void updatePastDuration() {
		scales[0] = targetScales[0];
		scales[1] = targetScales[1];
		scales[2] = targetScales[2];
	}

	protected void updateWithRatio(float interpolated) {
		// Channels with no change are skipped and keep their current scale.
		if (deltaScales[0] != 0.0f)
			scales[0] = targetScales[0] - deltaScales[0] * interpolated;
		if (deltaScales[1] != 0.0f)
			scales[1] = targetScales[1] - deltaScales[1] * interpolated;
		if (deltaScales[2] != 0.0f)
			scales[2] = targetScales[2] - deltaScales[2] * interpolated;
	}

	void startAnimation() {
		deltaScales[0] = targetScales[0] - scales[0];
		deltaScales[1] = targetScales[1] - scales[1];
		deltaScales[2] = targetScales[2] - scales[2];
		// No delay is applied here, unlike Locator, so the animation starts at once.
		startTime = System.currentTimeMillis(); 
	}
	
	protected void animationEnded() {
		if (listener != null)
			listener.animationEnded();
	}
}
