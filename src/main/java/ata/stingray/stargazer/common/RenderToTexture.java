package ata.stingray.stargazer.common;

import android.opengl.GLES20;
import android.util.Log;

import ata.stingray.stargazer.managers.TextureBinder;

/**
 * An offscreen render target: a framebuffer object with an RGBA texture as its colour buffer and
 * a 16-bit depth renderbuffer, all of the given size. The texture can then be drawn from, for
 * example by a FullscreenShaderQuad.
 */
public class RenderToTexture {
    public static final String TAG = RenderToTexture.class.getCanonicalName();

    public final int width;
    public final int height;

    private int framebuffer = 0;
    private int texture = 0;
    private int depthRenderbuffer = 0;

    public RenderToTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Creates the GL objects in the current context. Must run on the GL thread.
     */
    public void transferToGPU() {
        int[] names = new int[1];
        GLES20.glGenFramebuffers(1, names, 0);
        framebuffer = names[0];
        GLES20.glGenTextures(1, names, 0);
        texture = names[0];
        GLES20.glGenRenderbuffers(1, names, 0);
        depthRenderbuffer = names[0];

        // Bound through the binder so its record of which texture sits in each slot stays true.
        TextureBinder.getInstance().bindTextureToAnySlot(texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, depthRenderbuffer);

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "Framebuffer " + width + "x" + height + " is incomplete: 0x" + Integer.toHexString(status));
        }

        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * The GL texture name holding what was drawn into this target.
     */
    public int getTexture() {
        return texture;
    }

    public void setAsRenderTarget() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * currentWidth and currentHeight are the size of the target bound now; the viewport is only
     * set again when this target's size differs.
     */
    public void setAsRenderTarget(int currentWidth, int currentHeight) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        if (currentWidth != width || currentHeight != height) {
            GLES20.glViewport(0, 0, width, height);
        }
    }

    /**
     * Binds this target and clears its colour to transparent black and its depth.
     */
    public void setAsRenderTargetCleared() {
        setAsRenderTarget();
        clear(0, 0, 0, 0);
    }

    public void setAsRenderTargetCleared(int currentWidth, int currentHeight) {
        setAsRenderTarget(currentWidth, currentHeight);
        clear(0, 0, 0, 0);
    }

    public void setAsRenderTargetCleared(int currentWidth, int currentHeight, float r, float g, float b, float a) {
        setAsRenderTarget(currentWidth, currentHeight);
        clear(r, g, b, a);
    }

    private static void clear(float r, float g, float b, float a) {
        GLES20.glClearColor(r, g, b, a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Binds the default framebuffer (the screen) with a viewport of the given size.
     */
    public static void resetRenderTarget(int width, int height) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
    }
}
