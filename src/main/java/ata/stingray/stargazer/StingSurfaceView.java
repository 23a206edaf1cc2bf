/*
 * Hosts the GL rendering: an OpenGL ES 2.0 surface driven by a StingRenderer, whose touch input
 * goes to the renderer in normalized coordinates. This view's queueEvent is published as the
 * process-wide GLEventQueueInterface at construction and again in surfaceCreated, and is cleared
 * in surfaceDestroyed. On pause, the view pauses before the renderer queues its resource release.
 */
package ata.stingray.stargazer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import ata.stingray.stargazer.common.GLEventQueueInterface;

public class StingSurfaceView extends GLSurfaceView {
	
	protected StingRenderer renderer = null;
	
	public StingSurfaceView(Context context) {
		super(context);
        // GLSurfaceView throws if EGL settings come after setRenderer, so these calls must stay
        // ahead of init; the last chooser asks for 8-bit RGBA, a 16-bit depth buffer and no
        // stencil.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        init(context);
	}
	
	public StingSurfaceView( Context context, AttributeSet attrs ) {
		super(context, attrs);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        init(context);
	}
	
	private void init(Context context) {
        renderer = new StingRenderer(context);
        setRenderer(renderer);
        
        GLEventQueueInterface.setGLEventQueueInterface(new GLEventQueueInterface() {
			@Override
			public void queueOnGLThread(Runnable arg) {
				queueEvent(arg);
			}          	
        });
	}
	
	public GLEventQueueInterface getGLEventQueueInterface(){
		return new GLEventQueueInterface() {
			@Override
			public void queueOnGLThread(Runnable arg) {
				queueEvent(arg);
			}    		
		};
	}
	
	public StingRenderer getRenderer(){
		return renderer;
	}
	
    /**
     * GLSurfaceView has no constructor taking defStyleAttr, so that argument goes unused.
     */
    public StingSurfaceView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);


        init(context);
    }
    
    public float last_x = 0, last_y = 0;
    public boolean finger_down = false;
    
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Dividing by the view size maps x and y to 0..1: a touch at 540 on a 1080-pixel-wide view
        // gives 0.5. Only the first pointer's position is sent, with the pointer count.
        float x = e.getX(0), y = e.getY(0);
        int pointer_count = e.getPointerCount();

        x = x / (float)this.getWidth();
        y = y / (float)this.getHeight();
        
        
        boolean ate_event = false;
        // getAction is not masked, so the pointer index stays in the value: the three down cases
        // are a first touch, a pointer-down at index 0 and a pointer-down at index 1.
        switch(e.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case (MotionEvent.ACTION_DOWN | MotionEvent.ACTION_POINTER_DOWN):
        case (MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)):
        	if(ate_event || renderer.onTouchDown(x,y,pointer_count)) ate_event = true;
        	last_x = x; last_y = y;
        	finger_down = true;
        	break;
        case MotionEvent.ACTION_UP:
        	if(ate_event || renderer.onTouchUp(x,y,pointer_count)) ate_event = true;
        	finger_down = false;
        	break;
        case MotionEvent.ACTION_MOVE:
        	// Move events are only passed on while a finger is known to be down.
        	if(finger_down)
        		if(ate_event || renderer.onTouchMove(x,y,pointer_count)) 
        			ate_event = true;
        	last_x = x; last_y = y;
        	break;
        }
        return ate_event;
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
    	super.surfaceCreated(holder);
    	GLEventQueueInterface.setGLEventQueueInterface(getGLEventQueueInterface());
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
    	getRenderer().onDestroyed();
    	GLEventQueueInterface.setGLEventQueueInterface(null);
    	super.surfaceDestroyed(holder);
    }
    
    public void onPause(){
    	super.onPause();
    	renderer.onPause();
    	
    }
    
}
