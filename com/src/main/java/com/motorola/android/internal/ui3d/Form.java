/*
 * Holds three scale values, indexed 0 to 2, that either change at once or animate toward targets.
 * With a nonzero duration, adjustScales or reset stores targets, and startAnimation records the
 * deltas and the start time. Each update(timestamp) then moves the scales by an eased ratio. Once
 * the duration has passed, update snaps the scales to the targets, sets the duration to zero and
 * calls animationEnded. Subclasses hook in through updatePastDuration, updateWithRatio and
 * animationEnded.
 */
package com.motorola.android.internal.ui3d;

/**
 *
 * This class holds animatable scale values for an object.
 *
 */
public class Form {

    /* *
     * Interpolation Mode Types
     */
    public static final int LINEAR = 0;
    public static final int EASE_OUT = 1;
    public static final int EASE_IN = 2;
    public static final int EASE_IN_OUT = 3;
    public static final int OVERSHOOT = 4;

    long startTime;

    private int interpolator = LINEAR;

    /**
     * Zero means changes apply at once. update sets it back to zero when an animation finishes, so
     * each animated change needs setDuration again.
     */
    long duration = 0;

    // Current, target and delta values of the scaling.
    float[] scales = new float[3];
    float[] targetScales = new float[3];
    float[] deltaScales = new float[3];

    public Form() {
        // defaults
        scales[0] = 1;
        scales[1] = 1;
        scales[2] = 1;
        targetScales[0] = 1;
        targetScales[1] = 1;
        targetScales[2] = 1;
    }

    /**
     * p is the fraction of time remaining, 1 at the start and 0 at the end. Callers compute target
     * - delta * result. Example for EASE_OUT: at halfway, p = 0.5 gives 0.125, so the value is
     * already 87.5% of the way to the target.
     */
    protected float interpolate(float p) {
        switch (interpolator) {
            case EASE_IN: {
                float q = 1f - p;
                p = 1f - q * q * q;
                break;
            }
            case EASE_OUT:
                p = p * p * p;
                break;
            case EASE_IN_OUT:
                if (p < 0.5) {
                    p = 4f * p * p * p;
                } else {
                    float q = 1f - p;
                    p = 1f - 4f * q * q * q;
                }
                break;
            case OVERSHOOT: {
                float q = 1f - p;
                // Near the end the sine term outweighs p cubed, so the result goes negative and
                // the value passes the target. Example: p = 0.05 gives q*q*8 ≈ 7.22, sine ≈ 0.81
                // and a result ≈ -0.04.
                float z = (float) Math.sin(q * q * 8f);
                p = p * p * p - z * p;
                break;
            }
            case LINEAR:
            default:
                break;
        }
        return p;
    }

    public void setInterpolationMode(int mode) {
        if (mode < LINEAR || mode > OVERSHOOT) {
            throw new IllegalArgumentException("Invalid Interpolation Mode");
        } else {
            interpolator = mode;
        }
    }

    /* *
     * Advances the animation while duration != 0. Can be overridden by
     * subclasses wishing to do per frame changes to their object.
     *
     * @param timestamp the current time in milliseconds ( System.currentTimeMillis() )
     */
    protected void update(long timestamp) {
        if (duration != 0) {
            long dt = timestamp - startTime;
            if (dt <= 0) {
                return;
            }
            if (dt > duration) {
                duration = 0L;
                updatePastDuration();
                animationEnded();
            } else {
                // Remaining time as a fraction. Example: duration 400 with 100 ms elapsed gives
                // timeDiff 300 and p 0.75.
                int timeDiff = (int) (duration - dt);
                float p = (float) timeDiff / duration;
                float q = interpolate(p);
                updateWithRatio(q);
            }
        }
    }

    protected void updatePastDuration() {
        scales[0] = targetScales[0];
        scales[1] = targetScales[1];
        scales[2] = targetScales[2];
    }

    protected void updateWithRatio(float ratio) {
        if (deltaScales[0] != 0) {
            scales[0] = targetScales[0] - deltaScales[0] * ratio;
        }
        if (deltaScales[1] != 0) {
            scales[1] = targetScales[1] - deltaScales[1] * ratio;
        }
        if (deltaScales[2] != 0) {
            scales[2] = targetScales[2] - deltaScales[2] * ratio;
        }
    }

    /* *
     * Ready delta scales for animation.
     */
    void startAnimation() {
        // Deltas are taken from the current scales, so restarting partway continues from wherever
        // the values are now.
        deltaScales[0] = targetScales[0] - scales[0];
        deltaScales[1] = targetScales[1] - scales[1];
        deltaScales[2] = targetScales[2] - scales[2];

        startTime = System.currentTimeMillis();
    }

    /* *
     * Override to receive an animationEnded call when the animation ends.
     */
    protected void animationEnded() {
    }

    public void setDuration(long dur) {
        this.duration = dur;
    }

    /**
     * With zero duration the scales change at once and the targets are left untouched. Otherwise
     * the scales animate from their current values.
     */
    public void adjustScales(float w, float h, float d) {
        if (duration == 0) {
            scales[0] = w;
            scales[1] = h;
            scales[2] = d;
        } else {
            targetScales[0] = w;
            targetScales[1] = h;
            targetScales[2] = d;
            startAnimation();
        }
    }

    public void reset() {
        targetScales[0] = 1;
        targetScales[1] = 1;
        targetScales[2] = 1;
        startAnimation();
    }

}
