package com.motorola.android.internal.ui3d;

/**
 * A 4x4 bicubic patch. Its 16 control points are stored as x,y,z triples, so each array holds 48
 * floats.
 */
public class BezierPatch extends Morphable {

    // control points for the patch
    float[] cps;
    float[] targets;
    float[] deltas;

    /**
     * Must match the 16 points that the constructor loop and initDefaultCPS assume.
     */
    private final int CPS_NUM = 16;

    private final float c0 = 0.0f; // bottom/left
    /**
     * Thirds are rounded, so the default grid lies at 0.333 and 0.666, not exactly 1/3 and 2/3.
     */
    private final float c1 = 0.333f; // 1/3rd of the way
    private final float c2 = 0.666f; // 2/3rd of the way
    private final float c3 = 1.0f; // top/right

    // Is the geometry curved (not flat)?
    private boolean isCurved = false;
    // Is checking for the curve flag required, because animated z coords?
    private boolean curveCheckRequired = false;

    private final static String TAG = "BezierPatch";
    private final static boolean VERBOSE = false;

    /**
     * Initialize the patch with default control point values
     */
    public BezierPatch() {
        cps = new float[3 * CPS_NUM];
        targets = new float[3 * CPS_NUM];
        deltas = new float[3 * CPS_NUM];

        initDefaultCPS(cps);
        initDefaultCPS(targets);
    }

    /**
     * Initialize the beizer patch using an array of Point3Ds
     */
    public BezierPatch(Point3D[] points) {
        cps = new float[3 * CPS_NUM];
        targets = new float[3 * CPS_NUM];
        deltas = new float[3 * CPS_NUM];

        // First - init defaults
        initDefaultCPS(cps);
        initDefaultCPS(targets);

        // Then override with custom values that were provided
        for (int i = 0; i < CPS_NUM; i++) {
            // Points left null keep their default grid position. The array must hold at least 16
            // entries or this throws.
            if (points[i] != null) {
                cps[i * 3] = points[i].x;
                cps[i * 3 + 1] = points[i].y;
                cps[i * 3 + 2] = points[i].z;
            }
        }
        System.arraycopy(cps, 0, targets, 0, cps.length);
        isCurved = checkCurved();
    }

    public class Point3D {
        public float x = 0, y = 0, z = 0;

        public Point3D() {

        }

        public Point3D(float _x, float _y, float _z) {
            x = _x;
            y = _y;
            z = _z;
        }
    }

    // Default points form a flat grid (z = 0), stored row by row from the top (y = 1)
    // down to the bottom (y = 0), each row from left (x = 0) to right (x = 1).
    private void initDefaultCPS(float[] arr) {
        float h1 = c3; // top row
        float h2 = c2; // 2/3rd of the way up
        float h3 = c1; // 1/3rd of the way up

        float d1 = c0; // left edge
        float d2 = c1; // 1/3rd way to the right
        float d3 = c2; // 2/3rd way to the right
        float d4 = c3; // all the way to the right

        // 0..3: top row
        arr[0] = d1; arr[1] = h1; arr[2] = c0;
        arr[3] = d2; arr[4] = h1; arr[5] = c0;
        arr[6] = d3; arr[7] = h1; arr[8] = c0;
        arr[9] = d4; arr[10] = h1; arr[11] = c0;

        // 4..7: second row
        arr[12] = d1; arr[13] = h2; arr[14] = c0;
        arr[15] = d2; arr[16] = h2; arr[17] = c0;
        arr[18] = d3; arr[19] = h2; arr[20] = c0;
        arr[21] = d4; arr[22] = h2; arr[23] = c0;

        // 8..11: third row
        arr[24] = d1; arr[25] = h3; arr[26] = c0;
        arr[27] = d2; arr[28] = h3; arr[29] = c0;
        arr[30] = d3; arr[31] = h3; arr[32] = c0;
        arr[33] = d4; arr[34] = h3; arr[35] = c0;

        // 12..15: bottom row
        arr[36] = d1; arr[37] = c0; arr[38] = c0;
        arr[39] = d2; arr[40] = c0; arr[41] = c0;
        arr[42] = d3; arr[43] = c0; arr[44] = c0;
        arr[45] = d4; arr[46] = c0; arr[47] = c0;
    }

    @Override
    protected void update(long time) {
        if (duration != 0) {
            // Uses the same countdown ratio as Form.update: p runs from 1 at the start to 0 at the
            // end. For example, with duration 300 and dt 100, p is 200/300, about 0.667.
            long dt = time - startTime;
            if (dt <= 0) {
                return;
            }
            if (dt > duration) {
                duration = 0L;
                // On finishing, the control points snap exactly to their targets, so any rounding
                // drift from the interpolation is dropped.
                System.arraycopy(targets, 0, cps, 0, targets.length);
                scales[0] = targetScales[0];
                scales[1] = targetScales[1];
                // The curve flag is recomputed from the final z values, so a curved patch stays
                // curved after a scale animation and a reset ends flat.
                if (curveCheckRequired) {
                    isCurved = checkCurved();
                    curveCheckRequired = false;
                } else {
                    isCurved = checkCurved();
                }
                animationEnded();
            } else {
                float timeDiff = (float) (duration - dt);
                float p = timeDiff / duration;
                float q = interpolate(p);

                for (int i = 0; i < targets.length; i++) {
                    // Points with a zero delta are skipped, so they stay at their current value.
                    if (deltas[i] != 0f) {
                        // cps = target - delta*q. At q=1 this gives the start value, and at q=0 it
                        // gives the target.
                        cps[i] = targets[i] - deltas[i] * q;
                    }
                }
                // Only x and y scale are animated here; the z scale is left untouched.
                if (deltaScales[0] != 0) {
                    scales[0] = targetScales[0] - deltaScales[0] * q;
                }

                if (deltaScales[1] != 0) {
                    scales[1] = targetScales[1] - deltaScales[1] * q;
                }
            }
        }
    }

    @Override
    void startAnimation() {
        super.startAnimation();
        for (int i = 0; i < deltas.length; i++) {
            // Deltas must be taken after targets are set and before the first update; the super
            // call also restarts the clock.
            deltas[i] = targets[i] - cps[i];
        }
    }

    void readZ(float[] zs) {
        // zs.length must not exceed 16, or the read runs past cps.
        for (int i = 0; i < zs.length; i++) {
            zs[i] = cps[i * 3 + 2]; // current z
        }
    }

    public void adjustZ(float[] zPoints) {
        if (duration == 0) {
            for (int i = 0; i < zPoints.length; i++) {
                cps[i * 3 + 2] = zPoints[i]; // z coord
            }
            isCurved = checkCurved();
        } else {
            // Targets are first copied from the current points so that untouched points keep zero
            // deltas and do not move.
            System.arraycopy(cps, 0, targets, 0, cps.length);
            for (int i = 0; i < zPoints.length; i++) {
                targets[i * 3 + 2] = zPoints[i]; // z coord
            }
            // Set to true for the length of the animation; the real value is decided when the
            // animation ends.
            isCurved = true;
            curveCheckRequired = true;
            startAnimation();
        }
    }

    public void adjustZ(float z, int idx) {
        if (duration == 0) {
            cps[idx * 3 + 2] = z; // z coord
            isCurved = checkCurved();
        } else {
            System.arraycopy(cps, 0, targets, 0, cps.length);
            targets[idx * 3 + 2] = z; // z coord
            isCurved = true;
            curveCheckRequired = true;
            startAnimation();
        }
    }

    public void adjustPoint(float x, float y, float z, int idx) {
        if (duration == 0) {
            cps[idx * 3] = x; // x coord
            cps[idx * 3 + 1] = y; // y coord
            cps[idx * 3 + 2] = z; // z coord
            isCurved = checkCurved();
        } else {
            System.arraycopy(cps, 0, targets, 0, cps.length);
            targets[idx * 3] = x; // x coord
            targets[idx * 3 + 1] = y; // y coord
            targets[idx * 3 + 2] = z; // z coord
            isCurved = true;
            curveCheckRequired = true;
            startAnimation();
        }
    }

    public void adjustPoints(Point3D[] offsets, int[] indices, int count) {
        if (duration == 0) {
            for (int i = 0; i < count; i++) {
                // Unlike the other adjust methods, this one adds offsets rather than setting
                // absolute coordinates.
                cps[indices[i] * 3] += offsets[i].x; // x coord
                cps[indices[i] * 3 + 1] += offsets[i].y; // y coord
                cps[indices[i] * 3 + 2] += offsets[i].z; // z coord
            }
            isCurved = checkCurved();
        } else {
            System.arraycopy(cps, 0, targets, 0, cps.length);
            for (int i = 0; i < count; i++) {
                targets[indices[i] * 3] += offsets[i].x; // x coord
                targets[indices[i] * 3 + 1] += offsets[i].y; // y coord
                targets[indices[i] * 3 + 2] += offsets[i].z; // z coord
            }
            isCurved = true;
            curveCheckRequired = true;
            startAnimation();
        }
    }

    @Override
    public void reset() {
        if (duration == 0) {
            initDefaultCPS(cps);
            isCurved = false;
        } else {
            // While an animation is running the patch may still be curved, so the flag stays true
            // until the end-of-animation check.
            isCurved = true;
        }
        initDefaultCPS(targets);
        curveCheckRequired = false;
        super.reset();
    }

    private boolean checkCurved() {
        for (int i = 0; i < CPS_NUM; i++) {
            if (cps[i * 3 + 2] != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isCurved() {
        return isCurved;
    }

}
