package ata.stingray.stargazer.common;

/**
 * Quaternion operations class.
 */
public class Quaternion {

    /**
     * Conjugation - also inversion for normalized quaternions.
     * @param q pointer to 4 elements containing components
     */
    public static void invertQ(double[] q, int offsetQ) {
        // This works in place, because every component is read only once before being written.
        invertQ(q, offsetQ, q, offsetQ);
    }
    /**
     * Conjugation - also inversion for normalized quaternions.
     * @param r pointer to 4 elements containing resulting quaternion
     * @param q pointer to 4 elements containing operand quaternion
     */
    public static void invertQ(double[] r, int offsetR, double[] q, int offsetQ) {
        // Components are stored as x, y, z at 0..2 and w at 3. A zero quaternion leaves r
        // untouched.
        double magnitude = Quaternion.dotQ(q, offsetQ, q, offsetQ);
        if (magnitude != 0) {
            r[offsetR + 0] = -q[offsetQ + 0] / magnitude;
            r[offsetR + 1] = -q[offsetQ + 1] / magnitude;
            r[offsetR + 2] = -q[offsetQ + 2] / magnitude;
            r[offsetR + 3] =  q[offsetQ + 3] / magnitude;
        }
    }

    /**
     * Magnitude of complex quaternion.
     * @param q pointer to 4 elements containing components
     * @return magnitude.
     */
    public static double normQ(double[] q, int offsetQ) {
        // This is the Euclidean length of all four components. For example, (0, 0, 0, 2) gives 2.
        return Math.sqrt(q[offsetQ + 0] * q[offsetQ + 0] +
                q[offsetQ + 1] * q[offsetQ + 1] +
                q[offsetQ + 2] * q[offsetQ + 2] +
                q[offsetQ + 3] * q[offsetQ + 3]);
    }

    /**
     * Dot product of quaternions.
     * @param offsetQ0 pointer to 4 elements containing first operand quaternion
     * @param q1 pointer to 4 elements containing second operand quaternion
     * @return dot product.
     */
    public static double dotQ(double[] q0, int offsetQ0, double[] q1, int offsetQ1) {
        return q0[offsetQ0 + 0] * q1[offsetQ1 + 0] +
                q0[offsetQ0 + 1] * q1[offsetQ1 + 1] +
                q0[offsetQ0 + 2] * q1[offsetQ1 + 2] +
                q0[offsetQ0 + 3] * q1[offsetQ1 + 3];
    }

    /**
     * Normalization to unity.
     * @param q pointer to 4 elements containing components
     */
    public static void normalize(double[] q, int offsetQ) {
        double magnitude = Quaternion.normQ(q, offsetQ);
        // A zero quaternion is left as it is, avoiding division by zero.
        if (magnitude != 0) {
            double r = 1.0 / magnitude;
            q[offsetQ + 0] *= r;
            q[offsetQ + 1] *= r;
            q[offsetQ + 2] *= r;
            q[offsetQ + 3] *= r;
        }
    }

    /**
     * Product of two quaternions (in that order).
     * @param r pointer to 4 elements containing product result quaternion
     * @param q1 pointer to 2 vector operands
     */
    public static void multiplyQQ(double[] r, int offsetR, double[] q1, int offsetQ1, double[] q2, int offsetQ2) {
        // All four results are computed into locals before any write, so r may be the same array
        // as q1 or q2.
        double rw = q1[offsetQ1 + 3] * q2[offsetQ2 + 3] -
                q1[offsetQ1 + 0] * q2[offsetQ2 + 0] -
                q1[offsetQ1 + 1] * q2[offsetQ2 + 1] -
                q1[offsetQ1 + 2] * q2[offsetQ2 + 2];
        double ri = q1[offsetQ1 + 3] * q2[offsetQ2 + 0] +
                q1[offsetQ1 + 0] * q2[offsetQ2 + 3] +
                q1[offsetQ1 + 1] * q2[offsetQ2 + 2] -
                q1[offsetQ1 + 2] * q2[offsetQ2 + 1];
        double rj = q1[offsetQ1 + 3] * q2[offsetQ2 + 1] +
                q1[offsetQ1 + 1] * q2[offsetQ2 + 3] +
                q1[offsetQ1 + 2] * q2[offsetQ2 + 0] -
                q1[offsetQ1 + 0] * q2[offsetQ2 + 2];
        double rk = q1[offsetQ1 + 3] * q2[offsetQ2 + 2] +
                q1[offsetQ1 + 2] * q2[offsetQ2 + 3] +
                q1[offsetQ1 + 0] * q2[offsetQ2 + 1] -
                q1[offsetQ1 + 1] * q2[offsetQ2 + 0];
        r[offsetR + 0] = ri;
        r[offsetR + 1] = rj;
        r[offsetR + 2] = rk;
        r[offsetR + 3] = rw;
    }

    /**
     * Sum of two quaternions.
     * @param r pointer to 4 elements containing result quaternion
     * @param q1 pointer to 2 quaternion operands
     */
    public static void addQQ(double[] r, int offsetR, double[] q1, int offsetQ1, double[] q2, int offsetQ2) {
        r[offsetR + 0] = q1[offsetQ1 + 0] + q2[offsetQ2 + 0];
        r[offsetR + 1] = q1[offsetQ1 + 1] + q2[offsetQ2 + 1];
        r[offsetR + 2] = q1[offsetQ1 + 2] + q2[offsetQ2 + 2];
        r[offsetR + 3] = q1[offsetQ1 + 3] + q2[offsetQ2 + 3];
    }

    /**
     * Scale a quaternion
     * @param r pointer to 4 elements containing result quaternion
     * @param q pointer to 4 elements containing operand quaternion
     * @param s scaling factor
     */
    public static void scaleQ(double[] r, int offsetR, double[] q, int offsetQ, double s) {
        r[offsetR + 0] = q[offsetQ + 0] * s;
        r[offsetR + 1] = q[offsetQ + 1] * s;
        r[offsetR + 2] = q[offsetQ + 2] * s;
        r[offsetR + 3] = q[offsetQ + 3] * s;
    }

    /**
     * Euler formula - Exponential of a quaternion (experimental).
     * @param r pointer to 4 elements containing result quaternion
     * @param a exponent.
     */
    public static void expQ(double[] r, int offsetR, double[] q, int offsetQ, double a) {
        // This is the polar form: magnitude m^a, angle a*theta. For a unit rotation of 90° about
        // z, theta = 45°, and a = 0.5 gives 22.5°, which is half the rotation.
        double w = q[offsetQ + 3];
        double m = Quaternion.normQ(q, offsetQ);
        double theta = Math.acos(w / m);
        double t = Math.sqrt(q[offsetQ + 0] * q[offsetQ + 0] +
                q[offsetQ + 1] * q[offsetQ + 1] +
                q[offsetQ + 2] * q[offsetQ + 2]);
        double d = Math.pow(m, a);
        double f = Math.sin(a * theta) / t;
        r[offsetR + 3] = d * Math.cos(a * theta);
        r[offsetR + 0] = d * q[offsetQ + 0] * f;
        r[offsetR + 1] = d * q[offsetQ + 1] * f;
        r[offsetR + 2] = d * q[offsetQ + 2] * f;
    }

    /**
     * Euler formula - Exponential of a unity quaternion (experimental).
     * @param r result vector with 4 elements.
     * @param q unity quaternion with 4 elements.
     * @param a exponent.
     */
    public static void expNormalizedQ(double[] r, int offsetR, double[] q, int offsetQ, double a) {
        // q[offsetQ + 3] must lie in [-1, 1], or acos returns NaN.
        double theta = Math.acos(q[offsetQ + 3]);
        double t = Math.sqrt(q[offsetQ + 0] * q[offsetQ + 0] +
                q[offsetQ + 1] * q[offsetQ + 1] +
                q[offsetQ + 2] * q[offsetQ + 2]);
        double f = Math.sin(a * theta) / t;
        r[offsetR + 3] = Math.cos(a * theta);
        r[offsetR + 0] = q[offsetQ + 0] * f;
        r[offsetR + 1] = q[offsetQ + 1] * f;
        r[offsetR + 2] = q[offsetQ + 2] * f;
    }

    // Temporary quaternion placeholders - synchronized below
    private static double[] _tempQuaternion1 = new double[4];
    private static double[] _tempQuaternion2 = new double[4];

    /**
     * Scratch spherical linear interpolation of two arbitrary quaternions (experimental).
     * @param r r result vector with 4 elements.
     * @param q1 first quaternion with 4 elements.
     * @param q2 second quaternion with 4 elements.
     * @param a interpolation parameter
     */
    public static synchronized void slerpDiffQQ(double[] r, int offsetR, double[] q1, int offsetQ1, double[] q2, int offsetQ2, double a) {
        double m1 = Quaternion.normQ(q1, offsetQ1);
        double m2 = Quaternion.normQ(q2, offsetQ2);
        // By Cauchy-Schwarz, the dot product equals m1*m2 only when both point the same way. In
        // that case the difference is the identity.
        double isnegative = Quaternion.dotQ(q1, offsetQ1, q2, offsetQ2);

        if (isnegative < m1 * m2) {
            // The static synchronized methods already hold this lock. Java locks are reentrant, so
            // nesting them does not deadlock.
            synchronized (Quaternion.class) {
                Quaternion.invertQ(_tempQuaternion1, 0, q1, offsetQ1);
                Quaternion.multiplyQQ(_tempQuaternion2, 0, _tempQuaternion1, 0, q2, offsetQ2);
                Quaternion.expQ(r, offsetR, _tempQuaternion2, 0, a);
            }
        } else {
            r[offsetR + 0] = 0;
            r[offsetR + 1] = 0;
            r[offsetR + 2] = 0;
            r[offsetR + 3] = 1;
        }
    }

    /**
     * Spherical linear interpolation of two arbitrary quaternions.
     * @param r result vector with 4 elements.
     * @param q1 first quaternion with 4 elements.
     * @param q2 second quaternion with 4 elements.
     * @param a interpolation parameter
     */
    public static synchronized void slerpQQ(double[] r, int offsetR, double[] q1, int offsetQ1, double[] q2, int offsetQ2, double a) {
        synchronized (Quaternion.class) {
            // slerpDiffQQ writes into _tempQuaternion1 only as its final step, after using its own
            // scratch values.
            Quaternion.slerpDiffQQ(_tempQuaternion1, 0, q1, offsetQ1, q2, offsetQ2, a);
            Quaternion.multiplyQQ(r, offsetR, q1, offsetQ1, _tempQuaternion1, 0);
        }
    }

    /**
     * Helix (!) interpolation of two unity quaternions.
     * @param r result vector with 4 elements.
     * @param q1 first unity quaternion with 4 elements.
     * @param q2 second unity quaternion with 4 elements.
     * @param a interpolation parameter
     */
    public static synchronized void slerpNormalizedQQ(double[] r, int offsetR, double[] q1, int offsetQ1, double[] q2, int offsetQ2, double a) {
        synchronized (Quaternion.class) {
            // This is the conjugate of q1, which is its inverse because q1 is unit length.
            _tempQuaternion1[0] = -q1[offsetQ1 + 0];
            _tempQuaternion1[1] = -q1[offsetQ1 + 1];
            _tempQuaternion1[2] = -q1[offsetQ1 + 2];
            _tempQuaternion1[3] =  q1[offsetQ1 + 3];
            Quaternion.multiplyQQ(_tempQuaternion2, 0, _tempQuaternion1, 0, q2, offsetQ2);
            Quaternion.expNormalizedQ(_tempQuaternion1, 0, _tempQuaternion2, 0, a);
            Quaternion.multiplyQQ(r, offsetR, q1, offsetQ1, _tempQuaternion1, 0);
        }
    }

    /**
     * Quaternion to rotation matrix.
     * @param m matrix conversion result as an array of 16 elements.
     * @param q 4 quaternion elements.
     */
    public static void quaternionToMatrix(float[] m, int offsetM, double[] q, int offsetQ) {
        // This normalizes q in place, changing the caller's array. A zero quaternion stays zero
        // and yields the identity matrix.
        Quaternion.normalize(q, offsetQ);
        float x = (float) q[offsetQ + 0];
        float y = (float) q[offsetQ + 1];
        float z = (float) q[offsetQ + 2];
        float w = (float) q[offsetQ + 3];
        // The matrix is column-major, as OpenGL expects. For example, (0, 0, 0, 1) gives the
        // identity matrix.
        m[offsetM + 0] = 1.0f - 2.0f * (y * y + z * z);
        m[offsetM + 1] =        2.0f * (x * y + z * w);
        m[offsetM + 2] =        2.0f * (x * z - y * w);
        m[offsetM + 3] = 0.0f;
        m[offsetM + 4] =        2.0f * (x * y - z * w);
        m[offsetM + 5] = 1.0f - 2.0f * (x * x + z * z);
        m[offsetM + 6] =        2.0f * (y * z + x * w);
        m[offsetM + 7] = 0.0f;
        m[offsetM + 8] =        2.0f * (x * z + y * w);
        m[offsetM + 9] =        2.0f * (y * z - x * w);
        m[offsetM + 10] = 1.0f - 2.0f * (x * x + y * y);
        m[offsetM + 11] = 0.0f;
        m[offsetM + 12] = 0.0f;
        m[offsetM + 13] = 0.0f;
        m[offsetM + 14] = 0.0f;
        m[offsetM + 15] = 1.0f;
    }
}
