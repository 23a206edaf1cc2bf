package ata.stingray.stargazer.common;

import android.opengl.GLES20;

/**
 * A float value for a GLSL uniform: 1 to 4 components (float to vec4), or a float array, where 16
 * floats are a mat4. assign() uploads it to a uniform location of the program in use.
 */
public class UniformValue {

    /**
     * The scratch instance tempInstance() fills, one per thread because the view's GL thread and
     * offscreen surfaces render at the same time. Receivers copy it with setValue or the copy
     * constructor; it is overwritten by the next tempInstance call on that thread.
     */
    private static final ThreadLocal<UniformValue> temp = new ThreadLocal<UniformValue>() {
        @Override
        protected UniformValue initialValue() {
            return new UniformValue();
        }
    };

    /**
     * Grows when a longer value is set, and never shrinks; count says how many floats are in use.
     */
    private float[] values = new float[4];
    private int count = 0;

    private UniformValue() {
    }

    public UniformValue(float x) {
        set(x);
    }

    public UniformValue(float x, float y, float z) {
        set(x, y, z);
    }

    /**
     * The floats are copied, so later changes to the array are not seen.
     */
    public UniformValue(float[] value) {
        set(value, value.length);
    }

    public UniformValue(UniformValue value) {
        setValue(value);
    }

    public static UniformValue tempInstance(float x) {
        UniformValue value = temp.get();
        value.set(x);
        return value;
    }

    public static UniformValue tempInstance(float x, float y) {
        UniformValue value = temp.get();
        value.values[0] = x;
        value.values[1] = y;
        value.count = 2;
        return value;
    }

    public static UniformValue tempInstance(float x, float y, float z) {
        UniformValue value = temp.get();
        value.set(x, y, z);
        return value;
    }

    public static UniformValue tempInstance(float x, float y, float z, float w) {
        UniformValue value = temp.get();
        value.values[0] = x;
        value.values[1] = y;
        value.values[2] = z;
        value.values[3] = w;
        value.count = 4;
        return value;
    }

    public static UniformValue tempInstance(float[] array) {
        UniformValue value = temp.get();
        value.set(array, array.length);
        return value;
    }

    /**
     * A private, empty instance for a caller that fills it with setValue and keeps reusing it.
     */
    public static UniformValue reusableInstance() {
        return new UniformValue();
    }

    public void set(float x) {
        values[0] = x;
        count = 1;
    }

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        count = 3;
    }

    /**
     * Copies the other value's floats into this one.
     */
    public void setValue(UniformValue value) {
        set(value.values, value.count);
    }

    private void set(float[] array, int length) {
        if (values.length < length) {
            values = new float[length];
        }
        System.arraycopy(array, 0, values, 0, length);
        count = length;
    }

    /**
     * Uploads the value to the given location of the program in use: 1 to 4 floats as
     * float/vec2/vec3/vec4, 16 floats as a mat4, any other length as a float array.
     */
    public void assign(int uniformLocation) {
        switch (count) {
        case 1:
            GLES20.glUniform1f(uniformLocation, values[0]);
            break;
        case 2:
            GLES20.glUniform2f(uniformLocation, values[0], values[1]);
            break;
        case 3:
            GLES20.glUniform3f(uniformLocation, values[0], values[1], values[2]);
            break;
        case 4:
            GLES20.glUniform4f(uniformLocation, values[0], values[1], values[2], values[3]);
            break;
        case 16:
            GLES20.glUniformMatrix4fv(uniformLocation, 1, false, values, 0);
            break;
        default:
            GLES20.glUniform1fv(uniformLocation, count, values, 0);
            break;
        }
    }
}
