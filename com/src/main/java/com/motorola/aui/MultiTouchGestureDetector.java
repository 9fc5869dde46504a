package com.motorola.aui;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Detects twist, pinch, and glide gestures on the screen when two fingers are
 * touching it. Once one gesture has been recognized, it is locked in and only
 * that gesture is reported to the listener until two fingers are placed on the
 * screen again.
 */
public class MultiTouchGestureDetector {
    private static final String TAG = "MultiTouchGestureDetector";
    private static final boolean DEBUG = false;
    /**
     * Only pointer ids 0 and 1 are tracked. Pointers with higher ids never change the count or the
     * stored positions.
     */
    private static final int MAX_FINGER_ID = 1;
    private final OnMultiTouchGestureListener mListener;
    /**
     * Minimum gap between the strongest and second strongest detector signal before a gesture
     * locks in; see setThreshold.
     */
    private float mFuzz = 0.08f;
    private final ParticularGestureDetector[] detectors;
    private Point[] finger;
    // Several detectors may generate signals at the same time.
    // Set this flag to lock-in the detector that is reported.
    private boolean lockout;
    private int lockoutIndex;
    private boolean isMultiTouch;
    /**
     * Two-finger events to skip before the next evaluation. It is set to 3 when two fingers land
     * and to 2 after each evaluation, so the third event is evaluated and then every second one.
     */
    private int numEventsToWait = 0;
    /**
     * Compared with the new count so multi-touch begins only on the step from fewer than two
     * fingers to two.
     */
    private int lastNumFingers = 0;

    /**
     * Interface definition for a callback to be invoked when a multi-touch
     * gesture occurs.
     */
    private interface OnMultiTouchGestureListener {
        /**
         * The user has started touching the screen with two fingers.
         */
        void beginMultiTouch();

        /**
         * The user is no longer touching the screen.
         */
        void endMultiTouch();

        /**
         * A pinch gesture has occurred.
         * 
         * @param ratio
         *            The change in length between the two fingers since the
         *            last time an event has occurred, as a ratio.
         * @param x
         *            The x-coordinate of the point your fingers are moving
         *            toward or away from.
         * @param y
         *            The y-coordinate of the point your fingers are moving
         *            toward or away from.
         */
        void onPinch(float ratio, float x, float y);

        /**
         * A twist gesture has occurred.
         * 
         * @param angle
         *            The rotation angle of the fingers since the last time an
         *            event has occurred, in degrees.
         * @param x
         *            The x-coordinate of the point that your fingers are
         *            rotating around.
         * @param y
         *            The y-coordinate of the point that your fingers are
         *            rotating around.
         */
        void onTwist(float angle, float x, float y);

        /**
         * A glide gesture has occurred.
         * 
         * @param dx
         *            The x-component of the glide.
         * @param dy
         *            The y-component of the glide.
         */
        void onGlide(float dx, float dy);
    }

    /**
     * A convenience class to extend when you only want to listen for a subset
     * of multi-touch gestures. This implements all methods in
     * {@link OnMultiTouchGestureListener} with empty methods, allowing you to
     * override only the methods you need.
     */
    public static class SimpleOnMultiTouchGestureListener implements
            OnMultiTouchGestureListener {
        public void beginMultiTouch() {
        }

        public void endMultiTouch() {
        }

        public void onPinch(float ratio, float x, float y) {
        }

        public void onTwist(float angle, float x, float y) {
        }

        public void onGlide(float dx, float dy) {
        }
    }

    /**
     * Constructs an object that attempts to recognize twist, pinch, and glide
     * gestures on the screen.
     * 
     * @param listener
     *            The listener to report twist, pinch, and glide events to when
     *            they happen. Note that this object cannot be null and this
     *            method will throw a {@link NullPointerException} if the
     *            listener parameter is null.
     * @throws NullPointerException
     *             Thrown if the listener parameter is null
     */
    public MultiTouchGestureDetector(OnMultiTouchGestureListener listener) {
        // This order fixes each detector's index. On equal deltas the earlier detector wins,
        // because only a strictly larger delta replaces the maximum.
        detectors = new ParticularGestureDetector[] {
                new TwistGestureDetector(),
                new PinchGestureDetector(),
                new GlideGestureDetector() };
        // These points are overwritten in place by countFingers on every event. Detectors keep
        // their own copies in oldFinger.
        finger = new Point[2];
        finger[0] = new Point();
        finger[1] = new Point();
        isMultiTouch = false;
        lockout = false;
        mListener = listener;

        if (mListener == null) {
            throw new NullPointerException(
                    "OnMultiTouchGestureListener must not be null");
        }
    }

    /**
     * Sets the minimum difference between the strongest and the second
     * strongest gesture signal that is needed to lock in a gesture. Increasing
     * it widens the ambiguous zone and decreases false positives. The default
     * value is 0.08
     * 
     * @param value
     *            The fuzz value to calculate the state transitions.
     */
    public void setThreshold(float value) {
        mFuzz = value;
    }

    /**
     * Returns the number of fingers that are pressed
     * 
     * @param ev
     *            motion event the has changed
     * @return number of fingers that are down where both ids are considered
     */
    private int countFingers(MotionEvent ev) {
        // Update state based on what pointers are touching, and how many
        boolean[] down = { false, false };
        // Positions are updated even on up events, so a lifted finger keeps its last reported
        // position.
        for (int index = 0; index < ev.getPointerCount(); index++) {
            int fingerId = ev.getPointerId(index);
            if (fingerId <= MAX_FINGER_ID) {
                down[fingerId] = true;
                finger[fingerId].set((int) ev.getX(index),
                        (int) ev.getY(index));
            }
        }

        // Lift all fingers if MotionEvent.ACTION_UP
        if (MotionEvent.ACTION_UP == ev.getAction()) {
            // ACTION_UP is the last pointer leaving, so nothing counts as down even though the
            // event still lists that pointer.
            down[0] = false;
            down[1] = false;
        }

        // Lift up a finger if MotionEvent.ACTION_POINTER_UP
        if (MotionEvent.ACTION_POINTER_UP == ev.getAction()) {
            // getAction() carries the pointer index, and that index is mapped straight to down[0]
            // or down[1].
            down[0] = false;
        } else if (MotionEvent.ACTION_POINTER_2_UP == ev.getAction()) {
            down[1] = false;
        }

        // Count the fingers that are down
        int count = 0;
        // Only ids 0 and 1 are counted, so the result is always 0, 1 or 2.
        for (int index = 0; index <= MAX_FINGER_ID; index++) {
            if (down[index]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Analyzes the motion events and looks to see if any have occurred. If yes,
     * then this calls the listener to report the event.
     * 
     * @param ev
     *            The motion event to analyze.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // Return true from any point in the gesture
        boolean wasMultiTouch = isMultiTouch;

        // Determine how many fingers is touching the screen
        int numFingers = countFingers(ev);

        // If two fingers have just started touching the screen,
        // then begin multi-touch and initialize the detectors.
        if (2 == numFingers && lastNumFingers < 2) {
            // Clearing the lock lets each new two-finger touch pick a gesture afresh.
            isMultiTouch = true;
            mListener.beginMultiTouch();
            lockout = false;

            // Initialize all detectors
            for (int index = 0; index < detectors.length; index++) {
                // Every detector takes the landing positions as its baseline.
                detectors[index].initialize(finger);
            }

            // Wait a few events before you start interpreting anything
            numEventsToWait = 3;
        }

        // Update detectors
        else if (2 == numFingers) {
            numEventsToWait--;
            if (numEventsToWait <= 0) {
                numEventsToWait = 2;

                // Evaluate the detectors the first time through.
                if (!lockout) {
                    // Example: twist 0.30, pinch 0.05, glide 0.10 gives max 0.30 and second 0.10.
                    // The gap of 0.20 is at least 0.08, so twist locks in.
                    float maxDelta = 0.0f;
                    float secondDelta = 0.0f;
                    int maxDeltaIndex = 0;
                    // The loop reuses the lockoutIndex field as its counter. It holds a detector
                    // index only once a gesture locks in.
                    for (lockoutIndex = 0; lockoutIndex < detectors.length; lockoutIndex++) {
                        // Baselines move only in report, so before lock-in each delta covers all
                        // motion since the fingers landed.
                        float delta = detectors[lockoutIndex].getDelta(finger);
                        // Sign is dropped so growing and shrinking, or either rotation direction,
                        // compete on magnitude. Units differ: twist is radians, pinch is a ratio
                        // minus 1, glide is a center shift per finger distance.
                        delta = Math.abs(delta);
                        if (delta > maxDelta) {
                            secondDelta = maxDelta;
                            maxDelta = delta;
                            maxDeltaIndex = lockoutIndex;
                        } else if (delta > secondDelta) {
                            secondDelta = delta;
                        }
                    }

                    // If the difference between the max and second max is large
                    // enough, then set the lockout index to the processing
                    // detector.
                    if (maxDelta - secondDelta >= mFuzz) {
                        lockoutIndex = maxDeltaIndex;
                        lockout = true;
                        // The first report is damped by temper = 1 - second/max. In the example
                        // above that is 1 - 0.10/0.30, about 0.67, so a narrow win is reported
                        // weakly.
                        detectors[lockoutIndex].report(finger, 1.0f - secondDelta / maxDelta);
                    }
                }

                else {
                    // Once locked, the other detectors are not consulted until two fingers land
                    // again.
                    detectors[lockoutIndex].report(finger, 1.0f);
                }
            }
        }

        // If no finger is touching the screen, then end multi-touch.
        else if (0 == numFingers && isMultiTouch) {
            // Multi-touch ends only when no fingers remain. Dropping to one finger keeps it active
            // but stops evaluation.
            isMultiTouch = false;
            mListener.endMultiTouch();
        }

        // Update the last number of fingers touching the screen
        lastNumFingers = numFingers;
        // Still true for the event that ends multi-touch, because wasMultiTouch was captured
        // before the update.
        return wasMultiTouch | isMultiTouch;
    }

    /**
     * getDelta measures motion since oldFinger without side effects. report notifies the listener
     * and advances oldFinger when it does. temper in [0,1] blends the change toward the detector's
     * no-motion value.
     */
    private abstract static class ParticularGestureDetector {
        // Storage for former finger positions.
        public Point[] oldFinger = { new Point(), new Point() };

        // Copy the finger array.
        public void update(Point[] finger) {
            // Coordinates are copied because the caller's points are overwritten on every event.
            oldFinger[0].set(finger[0].x, finger[0].y);
            oldFinger[1].set(finger[1].x, finger[1].y);
        }

        // Decide what happens at the start of the multi-touch gesture.
        public abstract void initialize(Point[] finger);

        // Get the state of the current finger positions.
        public abstract float getDelta(Point[] finger);

        // Generate the multi-touch event.
        public abstract void report(Point[] finger, float temper);
    }

    private class TwistGestureDetector extends ParticularGestureDetector {
        // The delta that represents no twist motion.
        private static final float deltaNone = 0.0f;

        public void initialize(Point[] finger) {
            update(finger);
        }

        public float getDelta(Point[] finger) {
            // Get the change of angle
            float angleInitial = (float) Math.atan2(oldFinger[1].y - oldFinger[0].y,
                    oldFinger[1].x - oldFinger[0].x);

            float angleCurrent = (float) Math.atan2(finger[1].y - finger[0].y,
                    finger[1].x - finger[0].x);
            // atan2 returns values in [-pi, pi], so one wrap brings the difference back into
            // range. Example: 170 degrees to -170 degrees is raw -340, wrapped to +20.
            float delta = angleCurrent - angleInitial;

            // Keep the angles bounded between +/- 180 degrees
            if (delta > Math.PI) {
                delta -= (float) (2 * Math.PI);
            }
            if (delta < -Math.PI) {
                delta += (float) (2 * Math.PI);
            }
            return delta - deltaNone;
        }

        public void report(Point[] finger, float temper) {
            // Get the change of angle
            float angleInitial = (float) Math.atan2(oldFinger[1].y - oldFinger[0].y,
                    oldFinger[1].x - oldFinger[0].x);

            float angleCurrent = (float) Math.atan2(finger[1].y - finger[0].y,
                    finger[1].x - finger[0].x);
            float delta = angleCurrent - angleInitial;

            // Keep the angles bounded between +/- 180 degrees
            if (delta > Math.PI) {
                delta -= (float) (2 * Math.PI);
            }
            if (delta < -Math.PI) {
                delta += (float) (2 * Math.PI);
            }
            // With deltaNone at 0 this reduces to delta * temper.
            delta = deltaNone * (1.0f - temper) + delta * temper;
            if (delta != 0.0f) {
                // Gets the center of rotation.
                float centerNumerator = (finger[1].x - finger[0].x)
                        * (finger[0].y - oldFinger[0].y) - (finger[1].y - finger[0].y)
                        * (finger[0].x - oldFinger[0].x);
                // The ratio is the fraction along the old finger segment where the line through
                // the current fingers crosses it. That fraction is applied to the current segment
                // to place the pivot.
                float centerDenominator = (oldFinger[1].y - oldFinger[0].y)
                        * (finger[1].x - finger[0].x) - (oldFinger[1].x - oldFinger[0].x)
                        * (finger[1].y - finger[0].y);
                // Parallel old and new lines have no crossing, so nothing is reported and the
                // baseline stays. The angle is sent in degrees, converted by 180/pi.
                if (centerDenominator != 0.0f) {
                    float centerParameter = centerNumerator / centerDenominator;
                    // Clamping keeps the pivot between the fingers.
                    if (centerParameter < 0.0f) {
                        centerParameter = 0.0f;
                    }
                    if (centerParameter > 1.0f) {
                        centerParameter = 1.0f;
                    }

                    // Send the change
                    mListener.onTwist((float) (180.0 / Math.PI) * delta, finger[0].x
                            + centerParameter
                            * (finger[1].x - finger[0].x),
                            finger[0].y
                                    + centerParameter
                                    * (finger[1].y - finger[0].y));
                    // The next angle is measured from these positions.
                    update(finger);
                }
            }
        }
    }

    private class PinchGestureDetector extends ParticularGestureDetector {
        // The delta that represents no pinch notion.
        private static final float deltaNone = 1.0f;

        public void initialize(Point[] finger) {
            update(finger);
        }

        public float getDelta(Point[] finger) {
            // Find the length.
            float lengthInitial = (float) Math.hypot(
                    oldFinger[1].y - oldFinger[0].y,
                    oldFinger[1].x - oldFinger[0].x);
            float lengthCurrent = (float) Math.hypot(
                    finger[1].y - finger[0].y,
                    finger[1].x - finger[0].x);
            // Example: finger spacing going from 200 to 250 gives 0.25.
            return (lengthCurrent / lengthInitial) - deltaNone;
        }

        public void report(Point[] finger, float temper) {
            // Find the length.
            float lengthInitial = (float) Math.hypot(
                    oldFinger[1].y - oldFinger[0].y,
                    oldFinger[1].x - oldFinger[0].x);
            float lengthCurrent = (float) Math.hypot(
                    finger[1].y - finger[0].y,
                    finger[1].x - finger[0].x);
            float delta = lengthCurrent / lengthInitial;
            // Blends toward 1. A ratio of 1.25 at temper 0.6 gives 1.15.
            delta = deltaNone * (1.0f - temper) + delta * temper;
            if (delta != deltaNone) {
                // Gets the center of scaling.
                float innerProduct =
                        (finger[0].x - oldFinger[0].x) * (finger[0].x - oldFinger[0].x - finger[1].x + oldFinger[1].x)
                                +
                                (finger[0].y - oldFinger[0].y) * (finger[0].y - oldFinger[0].y - finger[1].y + oldFinger[1].y);
                // With u the move of finger 0 and v the difference between both moves, u·v/|v|² is
                // the point along the segment with the smallest interpolated displacement. If
                // finger 0 stays still, the center is finger 0.
                float initialNorm =
                        (float) (Math.pow(finger[0].x - oldFinger[0].x - finger[1].x + oldFinger[1].x, 2)
                                + Math.pow(finger[0].y - oldFinger[0].y - finger[1].y + oldFinger[1].y, 2));
                // If both fingers moved by the same vector the norm is zero, nothing is reported
                // and the baseline stays.
                if (initialNorm != 0.0f) {
                    float scaleCenterParameter = innerProduct / initialNorm;
                    if (scaleCenterParameter < 0.0f) {
                        scaleCenterParameter = 0.0f;
                    }
                    if (scaleCenterParameter > 1.0f) {
                        scaleCenterParameter = 1.0f;
                    }

                    mListener.onPinch(delta,
                            finger[0].x + scaleCenterParameter
                                    * (finger[1].x - finger[0].x),
                            finger[0].y + scaleCenterParameter
                                    * (finger[1].y - finger[0].y));
                    update(finger);
                }
            }
        }
    }

    private class GlideGestureDetector extends ParticularGestureDetector {
        // The delta that represents no glide motion.
        private static final float deltaNone = 0.0f;

        public void initialize(Point[] finger) {
            update(finger);
        }

        public float getDelta(Point[] finger) {
            // Find the center.
            float initialXCenter = (oldFinger[1].x + oldFinger[0].x) / 2;
            float initialYCenter = (oldFinger[1].y + oldFinger[0].y) / 2;
            float currentXCenter = (finger[1].x + finger[0].x) / 2;
            float currentYCenter = (finger[1].y + finger[0].y) / 2;

            // Find the normalized distance.
            float distance = (float) Math.hypot(
                    currentXCenter - initialXCenter,
                    currentYCenter - initialYCenter);
            float length = (float) Math.hypot(
                    oldFinger[1].y - oldFinger[0].y,
                    oldFinger[1].x - oldFinger[0].x);
            // Example: a 30 px center shift with fingers 150 px apart gives 0.2, and the same
            // shift counts more when fingers are closer.
            return distance / length - deltaNone;
        }

        public void report(Point[] finger, float temper) {
            // Find the center.
            float initialXCenter = (oldFinger[1].x + oldFinger[0].x) / 2;
            float initialYCenter = (oldFinger[1].y + oldFinger[0].y) / 2;
            float currentXCenter = (finger[1].x + finger[0].x) / 2;
            float currentYCenter = (finger[1].y + finger[0].y) / 2;

            // Find the normalized distance.
            float xDelta = currentXCenter - initialXCenter;
            float yDelta = currentYCenter - initialYCenter;
            float distance = (float) Math.hypot(
                    xDelta,
                    yDelta);
            // Here the current spacing is used, and only for the zero test below.
            float length = (float) Math.hypot(
                    finger[1].y - finger[0].y,
                    finger[1].x - finger[0].x);

            // Send the output
            xDelta = deltaNone * (1.0f - temper) + xDelta * temper;
            // With deltaNone at 0 both components are simply scaled by temper.
            yDelta = deltaNone * (1.0f - temper) + yDelta * temper;
            // Reports only when the center moved; otherwise the baseline stays.
            if (distance / length != 0.0f) {
                mListener.onGlide(xDelta, yDelta);
                update(finger);
            }
        }
    }
}
