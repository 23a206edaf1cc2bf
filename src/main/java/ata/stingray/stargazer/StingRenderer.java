package ata.stingray.stargazer;

import android.content.Context;
import android.opengl.GLSurfaceView;

import ata.stingray.stargazer.common.GLEventQueueInterface;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.Utils;
import ata.stingray.stargazer.managers.TextureBinder;
import ata.stingray.stargazer.objects.ParticleSystemActor;
import ata.stingray.stargazer.objects.RibbonTrailActor;
import ata.stingray.stargazer.objects.Scene;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a stack of Scene layers each frame and passes touches to them, topmost first. The
 * GLSurfaceView.Renderer callbacks run on the GL thread.
 */
public class StingRenderer implements GLSurfaceView.Renderer {
    public static final String TAG = StingRenderer.class.getCanonicalName();

    enum ReadyState {
    	INITIALIZING, READY
    };
    private ReadyState readyState = ReadyState.INITIALIZING;

    private Context context = null;

    private Graphics engine = null;
    
    // GL window dimensions
    private int width = 0;
    private int height = 0;
    
    /**
     * Passed unchanged to clearScene, drawLayer and present on every frame. Starts at 1.
     */
    private float accumulation = 1f;
    
    public interface Callback {
        public void onStingRendererSurfaceChanged();
        public void onReady();
    }
    private Callback callback = null;
    
    /**
     * If the surface is already READY, onReady is queued on the GL thread so a late registrant
     * still gets it. Otherwise onSurfaceChanged delivers it.
     */
    public void registerCallback(Callback callback) {
    	this.callback = callback;
    	if(readyState == ReadyState.READY && this.callback != null) {
    	    GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(this.new onReadyCallbackRunnable());
    	}
    }
    
    public boolean ready() {
    	return readyState == ReadyState.READY;
    }

    ArrayList<Scene> layers = new ArrayList<Scene>();
    
    /**
     * Pads the list with nulls so any index can be set. For example, attaching at 3 on an empty
     * list leaves slots 0-2 null. Null slots are skipped when drawing and for touches. An existing
     * layer at that index is replaced.
     */
    public void attachLayer(int layerNumber, Scene actor) {
        while(layers.size() <= layerNumber) {
            layers.add(null);
        }
        layers.set(layerNumber, actor);
    }
    
    public void clearLayers() {
    	layers.clear();
    }
    
    /**
     * May return null for a padded slot. Throws IndexOutOfBoundsException past the last slot.
     */
    public Scene getLayer(int layerNumber) {
        return layers.get(layerNumber);
    }
    
    public StingRenderer(Context context) {
        this.context = context;

    }
    
    /** Sets the accumulation value passed to the engine on each frame.
     */
    public void setAccumulation(float acc) {
    	accumulation = acc;
    }
    
    /** Sets the relative rendering quality.
     * 
     * @param quality
     */
    public void setRenderQuality(GraphicsSettings.RenderQuality quality) {
        GraphicsSettings.setRenderQuality(quality);
    }
    
    /** Passes a touch event to the layers, topmost first, until one of them consumes it.
     * 
     * @param x the first finger's <b>X</b> coordinate, relative to the X width of the SurfaceView
     * @param y the first finger's <b>Y</b> coordinate, relative to the Y height of the SurfaceView
     * @param finger_count number of fingers, as reported by MotionEvent.getPointerCount()
     * @return true if any layer consumed the touch
     */
    public boolean onTouchMove(float x, float y, int finger_count) {
        // Highest index first, because the highest layer is drawn last and so sits on top.
        for(int i = layers.size() - 1; i >= 0; --i) {
            Scene actor = layers.get(i);
            if(actor == null) continue;
			if( actor.onTouchMove(x, y, finger_count))
				return true;
        }
        return false;
    }
    
    public boolean onTouchDown(float x, float y, int finger_count) {
        for(int i = layers.size() - 1; i >= 0; --i) {
            Scene actor = layers.get(i);
            if(actor == null) continue;
			 if(actor.onTouchDown(x, y, finger_count))
				return true;
        }
        return false;
    }
    
    public boolean onTouchUp(float x, float y, int finger_count) {
        for(int i = layers.size() - 1; i >= 0; --i) {
            Scene actor = layers.get(i);
            if(actor == null) continue;
			 if(actor.onTouchUp(x, y, finger_count))
				return true;
        }
        return false;
    }

    /**
     * Implements GLSurfaceView.Renderer to respond to GLSurfaceView events
     */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) { 
		engine = new Graphics(context);
	}

	/**
	 * Implements GLSurfaceView.Renderer to respond to GLSurfaceView events 
	 * Occurs whenever the GLSurfaceView redraws.
	 */
	public void onDrawFrame(GL10 gl) { 
		// Layers draw in ascending index order between clearScene and present.
		engine.clearScene(accumulation);
		for(int i=0; i < layers.size(); ++i) {
			Scene layer = layers.get(i);
			if( layer == null ) continue;
			 engine.drawLayer(layer,accumulation);
		}
		
		engine.present(accumulation);
	}
	
	/**
	 * Implements GLSurfaceView.Renderer to respond to GLSurfaceView events
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		width = w; 
        height = h;
        
        // Assets, the texture bind cache, layers and static actor data are all renewed before
        // READY is set and the callbacks fire.
        Utils.renewAllAssets();
        TextureBinder.getInstance().clearBoundTextureCache();
        
        for(int i=0; i < layers.size(); ++i) {
        	Scene layer = layers.get(i);
        	if( layer == null ) continue;
        	layer.renew();
		}

        RibbonTrailActor.resetStaticData();
        ParticleSystemActor.resetStaticData();
        
        // engine is created in onSurfaceCreated, which GLSurfaceView calls before this method.
        engine.setResolution(w,h);


        readyState = ReadyState.READY;
        if(callback != null) {
            callback.onStingRendererSurfaceChanged();
            callback.onReady();
        }
		
        // Only the first surface change records the GL thread id. onDestroyed uses it to
        // invalidate caches.
        if(_threadIDWhenCreated == null) {
        	_threadIDWhenCreated = android.os.Process.myTid();
        }
	}
	
	private Integer _threadIDWhenCreated = null;
	
	class onReadyCallbackRunnable implements Runnable {

        public onReadyCallbackRunnable() {

        }

        @Override
        public void run() {
            if(callback != null) {
                callback.onReady();
            }
        }
    };
    
	/**
	 * The release work runs later on the GL thread. readyState drops to INITIALIZING at once on
	 * the calling thread.
	 */
	public void onPause() {
		// Release GL resources on the GL thread
        GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable(){

			@Override
			public void run() {
				Utils.releaseAllAssets();
		        TextureBinder.getInstance().clearBoundTextureCache();
		        
		        for(int i=0; i < layers.size(); ++i) {
		        	Scene layer = layers.get(i);
		        	if( layer == null ) continue;
		        	layer.release();
				}
		        
		        RibbonTrailActor.releaseStaticData();
		        ParticleSystemActor.releaseStaticData();
			}
        	
        });
		
		readyState = ReadyState.INITIALIZING;
	}
	
	/**
	 * Does nothing if no surface change has happened yet.
	 */
	public void onDestroyed() {
		if(_threadIDWhenCreated != null) 
			Utils.invalidateAllCache(_threadIDWhenCreated);
	}
}
