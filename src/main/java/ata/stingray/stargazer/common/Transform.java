package ata.stingray.stargazer.common;

import android.opengl.Matrix;

/**
 * Position, rotation (degrees about x, y and z) and scale of an object, as a 4x4 model matrix.
 * The matrix is translate * rotate(y) * rotate(x) * rotate(z) * scale, so an object is scaled,
 * turned, then moved. The matrices are rebuilt only after a change.
 */
public class Transform {

    public static final float[] IDENTITY_MATRIX = {
        1, 0, 0, 0,
        0, 1, 0, 0,
        0, 0, 1, 0,
        0, 0, 0, 1
    };

    private final float[] translate = { 0, 0, 0 };
    private final float[] rotate = { 0, 0, 0 };
    private final float[] scale = { 1, 1, 1 };

    private final float[] matrix = new float[16];
    private final float[] invTranspMatrix = new float[16];
    private final float[] _tempMatrix = new float[16];

    private boolean matrixDirty = true;
    private boolean invTranspDirty = true;

    public Transform() {
    }

    public void setTranslate(float x, float y, float z) {
        translate[0] = x;
        translate[1] = y;
        translate[2] = z;
        matrixDirty = true;
    }

    public void setRotate(float x, float y, float z) {
        rotate[0] = x;
        rotate[1] = y;
        rotate[2] = z;
        matrixDirty = true;
    }

    public void setScale(float x, float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
        matrixDirty = true;
    }

    /**
     * Sets the matrix itself; it holds until the next setTranslate, setRotate or setScale. The
     * translation is read back from the matrix.
     */
    public void setTransform(float[] transformMatrix) {
        System.arraycopy(transformMatrix, 0, matrix, 0, 16);
        translate[0] = matrix[12];
        translate[1] = matrix[13];
        translate[2] = matrix[14];
        matrixDirty = false;
        invTranspDirty = true;
    }

    /**
     * The live array: it changes with the next setTranslate.
     */
    public float[] getTranslate() {
        return translate;
    }

    /**
     * The live array of the rotation in degrees about x, y and z.
     */
    public float[] getRotate() {
        return rotate;
    }

    /**
     * Returns the same array on every call; it is overwritten when the transform changes.
     */
    public float[] toMatrix() {
        if (matrixDirty) {
            Matrix.setIdentityM(matrix, 0);
            Matrix.translateM(matrix, 0, translate[0], translate[1], translate[2]);
            Matrix.rotateM(matrix, 0, rotate[1], 0, 1, 0);
            Matrix.rotateM(matrix, 0, rotate[0], 1, 0, 0);
            Matrix.rotateM(matrix, 0, rotate[2], 0, 0, 1);
            Matrix.scaleM(matrix, 0, scale[0], scale[1], scale[2]);
            matrixDirty = false;
            invTranspDirty = true;
        }
        return matrix;
    }

    /**
     * The inverse transpose of toMatrix(), for transforming normals. Same array on every call.
     */
    public float[] toInvTranspMatrix() {
        float[] m = toMatrix();
        if (invTranspDirty) {
            Matrix.invertM(_tempMatrix, 0, m, 0);
            Matrix.transposeM(invTranspMatrix, 0, _tempMatrix, 0);
            invTranspDirty = false;
        }
        return invTranspMatrix;
    }
}
