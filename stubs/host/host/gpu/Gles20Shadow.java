// GPU stand-in (host side): the few GLES20 answers the game's GL code needs to go on; draws nothing.
package host.gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ShadowGLES20. Gives object names (buffers, textures, framebuffers,
 * renderbuffers, shaders, programs), compile and link success, a complete framebuffer and an empty
 * extension list. Every other GLES20 call does nothing (Robolectric's default for native methods).
 */
@Implements(GLES20.class)
public class Gles20Shadow {
    private static int lastName = 0;

    private static synchronized int newName() {
        return ++lastName;
    }

    private static void newNames(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = newName();
        }
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        newNames(n, buffers, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        newNames(n, textures, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        newNames(n, framebuffers, offset);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        newNames(n, renderbuffers, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return newName();
    }

    @Implementation
    protected static int glCreateProgram() {
        return newName();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        if (pname == GLES20.GL_COMPILE_STATUS) {
            params[offset] = GLES20.GL_TRUE;
        }
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        if (pname == GLES20.GL_LINK_STATUS) {
            params[offset] = GLES20.GL_TRUE;
        }
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_EXTENSIONS ? "" : null;
    }
}
