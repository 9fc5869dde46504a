package stubs.shadows;

import android.graphics.Camera;
import android.graphics.Matrix;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's native 3D camera behind android.graphics.Camera, which Robolectric does
 * not carry (use it with @Config(shadows = ShadowGraphicsCamera.class)). It keeps a stack of 3D
 * transforms (x right, y up, z into the screen; each call acts on the points before the earlier
 * ones), and getMatrix projects the plane z = 0 through them onto the screen (y down) as the phone
 * does, the eye 576 units (8 inches at 72 dpi) in front of it.
 */
@Implements(Camera.class)
public class ShadowGraphicsCamera {
    /**
     * The eye stays at EYE here. On the phone, setLocation moves the eye, but this stub ignores
     * it.
     */
    private static final double EYE = 576;

    /** Rows of a 3x4 affine transform: a rotation and, in its last column, a translation. */
    private double[] m = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0 };
    private final ArrayDeque<double[]> saved = new ArrayDeque<double[]>();

    @Implementation
    protected void save() {
        saved.push(m.clone());
    }

    @Implementation
    protected void restore() {
        m = saved.pop();
    }

    @Implementation
    protected void translate(float x, float y, float z) {
        for (int r = 0; r < 12; r += 4) {
            m[r + 3] += m[r] * x + m[r + 1] * y + m[r + 2] * z;
        }
    }

    @Implementation
    protected void rotateX(float deg) {
        rotate(1, 2, deg);
    }

    @Implementation
    protected void rotateY(float deg) {
        rotate(0, 2, deg);
    }

    @Implementation
    protected void rotateZ(float deg) {
        rotate(0, 1, deg);
    }

    /** Turns axis a towards axis b by deg degrees, after the transforms so far. */
    private void rotate(int a, int b, float deg) {
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        for (int r = 0; r < 12; r += 4) {
            double ma = m[r + a], mb = m[r + b];
            m[r + a] = ma * c + mb * s;
            m[r + b] = mb * c - ma * s;
        }
    }

    /** Replaces matrix's contents with the projection of the plane (screen y down) onto the screen. */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        // Plane point (x, y) lies at x * column 0 - y * column 1 + column 3, z + EYE from the eye;
        // dividing all by that of the origin leaves 1 in the last entry.
        double d = m[11] + EYE;
        matrix.setValues(new float[] {
                (float) (m[0] * EYE / d), (float) (-m[1] * EYE / d), (float) (m[3] * EYE / d),
                (float) (-m[4] * EYE / d), (float) (m[5] * EYE / d), (float) (-m[7] * EYE / d),
                (float) (m[8] / d), (float) (-m[9] / d), 1 });
    }
}
