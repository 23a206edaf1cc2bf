// GPU stand-in (host side): plays a GLSurfaceView's GL thread on the main looper; nothing is drawn.
package host.gpu;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Replaces Robolectric's ShadowGLSurfaceView. Once the view is attached and laid out it gets a
 * surface of its size (the holder callbacks surfaceCreated/surfaceChanged, surfaceDestroyed on
 * detach), and the renderer is called as the GL thread would: onSurfaceCreated when a context is
 * made (first, after onPause, after a detach), onSurfaceChanged with the surface size, then
 * onDrawFrame every FRAME_MS of looper time (RENDERMODE_CONTINUOUSLY) or once per requestRender
 * (RENDERMODE_WHEN_DIRTY). queueEvent runnables are posted to the main looper.
 */
@Implements(GLSurfaceView.class)
public class GlThreadShadow extends ShadowSurfaceView {
    static final long FRAME_MS = 16;

    @RealObject private GLSurfaceView view;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            frame();
        }
    };
    /** The GL10 handed to the renderer: every call does nothing and answers 0/false/null. */
    private static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    return type == int.class ? (Object) 0 : null;
                }
            });
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean paused, hasSurface, hasContext, sizeChanged, renderRequested, inFrame;
    private int surfaceWidth, surfaceHeight;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                schedule(0);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The window takes the surface away and the GL thread exits with its context.
                handler.removeCallbacks(frame);
                if (hasSurface) {
                    for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks())) {
                        callback.surfaceDestroyed(view.getHolder());
                    }
                }
                hasContext = false;
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                schedule(0);
            }
        });
        schedule(0);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        schedule(0);
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        renderRequested = true;
        schedule(0);
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        handler.post(r);
    }

    @Implementation
    protected void onPause() {
        paused = true;
        if (!view.getPreserveEGLContextOnPause()) {
            hasContext = false;
        }
        handler.removeCallbacks(frame);
    }

    @Implementation
    protected void onResume() {
        paused = false;
        renderRequested = true;
        schedule(0);
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        schedule(0);
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
        sizeChanged = true;
        schedule(0);
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder) {
        requestRender();
    }

    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        requestRender();
        handler.post(finishDrawing);
    }

    private void schedule(long delay) {
        if (renderer == null) {
            return;
        }
        handler.removeCallbacks(frame);
        // A request made while drawing waits for the next frame, as on a GL thread.
        handler.postDelayed(frame, inFrame ? FRAME_MS : delay);
    }

    private void frame() {
        if (renderer == null || !view.isAttachedToWindow()) {
            return;
        }
        inFrame = true;
        try {
            int w = view.getWidth();
            int h = view.getHeight();
            if (w > 0 && h > 0 && (!hasSurface || w != surfaceWidth || h != surfaceHeight)) {
                boolean created = hasSurface;
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks())) {
                    if (!created) {
                        callback.surfaceCreated(view.getHolder());
                    }
                    callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, w, h);
                }
            }
            if (paused || !hasSurface) {
                return;
            }
            if (!hasContext) {
                hasContext = true;
                sizeChanged = true;
                renderer.onSurfaceCreated(gl, null);
            }
            if (sizeChanged) {
                sizeChanged = false;
                renderRequested = true;
                renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
            }
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || renderRequested) {
                renderRequested = false;
                renderer.onDrawFrame(gl);
            }
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                schedule(FRAME_MS);
            }
        } finally {
            inFrame = false;
        }
    }
}
