/*
 * Holds a unit square in the XZ plane at y = 0, from (0,0,0) to (1,0,1), and draws it as two
 * indexed triangles through a program's a_Position attribute. Callers shape and place it with a
 * model matrix.
 */
package ata.stingray.widget.map;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DrawRect {
    static final int COORDS_PER_VERTEX = 3;
    protected static float []tileCoords = {
        0.0f, 0.0f, 0.0f,   //bottom left
        0.0f, 0.0f, 1.0f,   //top left
        1.0f, 0.0f, 1.0f,   //top right
        1.0f, 0.0f, 0.0f};  //bottom right

    /**
     * Triangles 0-1-2 and 0-2-3 share the diagonal from bottom left to top right.
     */
    protected short drawOrder[] = { 0, 1, 2, 0, 2, 3 }; // order to draw vertices
    protected FloatBuffer vertexBuffer;
    protected ShortBuffer drawListBuffer;

    public DrawRect() {
        setUp(tileCoords);
    }

    public void reload() {
        setUp(tileCoords);
    }

    protected void setUp(float []coordinates) {
        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                coordinates.length * 32);
        // GL reads these arrays from client memory, so they are direct and in native order; each
        // is rewound so reading starts at the first element.
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(coordinates);
        ((Buffer) vertexBuffer).position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                drawOrder.length * 16);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        ((Buffer) drawListBuffer).position(0);
    }

    public void draw(int program) {
        int mPositionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        // Draws six unsigned-short indices. The attribute is then disabled so that it does not
        // stay enabled for later draws.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }
}
