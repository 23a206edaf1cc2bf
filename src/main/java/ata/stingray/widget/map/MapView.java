/*
 * A GLSurfaceView that hosts MapRenderer on an OpenGL ES 2.0 context and draws on demand,
 * switching to continuous rendering while camera animations run. Activity pause and resume are
 * passed to the renderer on the GL thread through queueEvent and also unregister and re-register
 * the view on the event bus. The camera reports changes through onCameraChange, which requests a
 * single frame. handleCollisionWithDistrict takes a point already in map coordinates, tests it
 * against district bounds and tile pixel alpha, and posts DistrictSelectedEvent on the bus.
 * getViewVectorForPixel turns a screen pixel into a world-space ray direction using the renderer's
 * cached inverse matrices.
 */
package ata.stingray.widget.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import ata.apekit.asset.ApeBitmap;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.DistrictSelectedEvent;

import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MapView extends GLSurfaceView implements iCameraListener {

	// Renders the "content" of the view
	private MapRenderer mapRenderer;
	private StingrayAssetManager stingrayAssetManager;
	private Bus bus;
	/**
	 * Counts onAnimateStart calls not yet matched by onAnimateStop; while it is positive and the
	 * view is not soft-paused, rendering is continuous.
	 */
	private int animations;
	private MapConfig mapConfig;
	/**
	 * While true, camera changes and animation starts do not trigger rendering.
	 */
	private boolean softPaused;

	@Inject
	public MapView(Context context, StingrayAssetManager stingrayAssetManager) {
		super(context);
		this.stingrayAssetManager = stingrayAssetManager;
		setUp(null);
	}

	
	public void setBus(Bus b) {
		this.bus = b;
		// Registers straight away; onPause, onResume and onDetachedFromWindow later unregister or
		// re-register it.
		this.bus.register(this);
	}
	
	private void setUp(AttributeSet attrs) {
		softPaused = false;
		animations = 0;

		// Create an OpenGL ES 2.0 context.
		this.setEGLContextClientVersion(2);
		this.setEGLConfigChooser(true); 
		// This later call sets the chooser that is used: 8 bits for each of RGBA, a 16-bit depth
		// buffer and no stencil.
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);


		mapRenderer = new MapRenderer(stingrayAssetManager); 
		this.setRenderer(mapRenderer);
		// Frames are drawn only on requestRender until an animation switches to continuous mode.
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Freeing GL objects needs the GL context, so the work is queued onto the renderer's
		// thread.
		queueEvent(new Runnable(){
			public void run() {
				mapRenderer.onSurfacePaused();
			}});
		softPause();
		if(bus != null){
			bus.unregister(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		queueEvent(new Runnable(){
			public void run() {
				mapRenderer.onSurfaceResumed();
			}});
		softResume();
		if(bus != null){
			bus.register(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(bus != null){
			bus.unregister(this);
		}
	}

	public void setApeAssetManager(StingrayAssetManager apeAssetManager) {
		this.stingrayAssetManager = apeAssetManager;
		mapRenderer.setApeAssetManager(apeAssetManager);
	}

	public void setMapConfig(MapConfig mapConfig) {
		this.mapConfig = mapConfig;
		mapRenderer.setMap(mapConfig);
	}

	public void setOnMapLoadedCallback(Runnable callback) {
		mapRenderer.setOnMapLoadedCallback(callback);
	}

	public void setCamera(MapCamera camera) {
		mapRenderer.setCamera(camera);
		camera.registerListener(this);
	}

	/**
	 * Stops continuous rendering while animations are running and suppresses
	 * re-renders on camera changes.
	 * @note This function can be called multiple times without messing up its functionality.
	 */
	public void softPause() {
		softPaused = true;

		// With no animations running the mode is already when-dirty, so nothing needs to change.
		if (animations > 0) {
			this.setRenderMode(RENDERMODE_WHEN_DIRTY);
		}
	}

	/* Reverses softPause() and resumes rendering. */
	public void softResume() {
		softPaused = false;

		if (animations > 0) {
			this.setRenderMode(RENDERMODE_CONTINUOUSLY);
		} else {
			// With no animation running, a single frame is enough to show the current state.
			this.requestRender();
		}
	}

	/**
	 * Example: two starts give a count of 2; one stop leaves 1 and rendering stays continuous, and
	 * the second stop returns to when-dirty and draws one final frame.
	 */
	public void onAnimateStart() {
		animations++;
		if (!softPaused) {
			this.setRenderMode(RENDERMODE_CONTINUOUSLY);
		}
	}

	public void onAnimateStop() {
		animations--;
		if (animations <= 0) {
			this.setRenderMode(RENDERMODE_WHEN_DIRTY);
			this.requestRender();
		}
	}

	public MapRenderer getMapRenderer() {
		return mapRenderer;
	}

	public void setFocusDistrict(int district) {
		mapRenderer.setFocusDistrict(district);
		this.requestRender();
	}

	public void setSelectedDistrict(int district) {
		mapRenderer.setSelectedDistrict(district);
		this.requestRender();
	}

	/**
	 * A district covers position[0] to position[0]+tileNumX in x and position[2] to
	 * position[2]+tileNumY in y, bounds excluded. For position[0] = 2 and x = 3.25, tileX = 1 and
	 * subX = 0.25, which picks the pixel a quarter of the way across that tile's bitmap. A
	 * non-transparent pixel selects this index; a transparent pixel, a failed asset load or a miss
	 * posts -1 only when this district was the selected one.
	 */
	private void handleCollisionWithSingleDistrict(Activity mainActivity, float screenX, float screenY, float x, float y, int index) {
		MapConfig.DistrictConfig district = mapConfig.districts[index];

		if (x > district.position[0] && x < district.position[0] + district.tileNumX && y > district.position[2] && y < district.position[2] + district.tileNumY) {
			int tileX = (int) (x - district.position[0]);
			float subX = (x - district.position[0] - (int) (x - district.position[0]));
			int tileY = (int) (y - district.position[2]);
			float subY = (y - district.position[2] - (int) (y - district.position[2]));

			int tile = tileX + district.tileNumX * tileY;

			int alpha = 0;
			try {
				ApeBitmap apebitmap = stingrayAssetManager.getApeBitmap(district.location + district.prefix + (tile + 1));
				int bX = (int) (apebitmap.getBitmap().getWidth() * subX);
				int bY = (int) (apebitmap.getBitmap().getHeight() * subY);
				alpha = Color.alpha(apebitmap.getBitmap().getPixel(bX, bY));

				apebitmap.recycle();
			} catch (Exception e) {
				//Nothing to do, can't find a map tile
			}

			if (alpha != 0) {
				this.bus.post(new DistrictSelectedEvent(index, screenX, screenY));
			} else if (index == mapRenderer.getSelectedDistrict()) {
				this.bus.post(new DistrictSelectedEvent(-1, screenX, screenY));
			}
		} else if (index == mapRenderer.getSelectedDistrict()) {
			this.bus.post(new DistrictSelectedEvent(-1, screenX, screenY));
		}   
	}

	/**
	 * With nothing selected every district is tested, so overlapping districts can each post an
	 * event; with one selected, only it is tested, so a tap elsewhere deselects it.
	 */
	public void handleCollisionWithDistrict(Activity mainActivity, float screenX, float screenY, float x, float y) {
		if (mapRenderer.getSelectedDistrict() == -1) {
			for (int i = 0; i < mapConfig.districts.length; i++) {	
				handleCollisionWithSingleDistrict(mainActivity, screenX, screenY, x, y, i);
			}
		} else {
			handleCollisionWithSingleDistrict(mainActivity, screenX, screenY, x, y, mapRenderer.getSelectedDistrict());
		}
	}

	/**
	 * Example: the screen centre maps to NDC (0,0). Inverse projection gives an eye-space point,
	 * whose z and w are then forced to -1 and 0 so it becomes a direction. Inverse view turns that
	 * into world space, and the result is normalised, or the zero vector if its length is 0.
	 */
	public float[] getViewVectorForPixel(float x, float y) {
		float[] inverseProjection = mapRenderer.getInverseProjectionMatrix();
		float[] inverseModelView = mapRenderer.getInverseMVMatrix();

		int width = this.getWidth();
		int height = this.getHeight();

		// Convert screen space position to Normalized Device Coordinates
		float nX = 2 * x / width - 1.0f;
		float nY = 1.0f - 2 * y / height;

		float[] rayClip = { nX, nY, -1.0f, 1.0f };
		float[] rayEye = new float[4];
		Matrix.multiplyMV(rayEye, 0, inverseProjection, 0, rayClip, 0);

		// the view is to the -z axis.
		rayEye[2] = -1.0f;
		rayEye[3] = 0.0f;

		float[] rayWorld = new float[4];
		Matrix.multiplyMV(rayWorld, 0, inverseModelView, 0, rayEye, 0);

		float rayWorldLength = Matrix.length(rayWorld[0], rayWorld[1], rayWorld[2]);
		if(rayWorldLength > 0){
			return new float[]{rayWorld[0]/rayWorldLength, rayWorld[1]/rayWorldLength, rayWorld[2]/rayWorldLength};
		}else{
			return new float[]{0,0,0};
		}
	}

	/**
	 * During animations rendering is already continuous, and while soft-paused redraws are
	 * suppressed, so only the idle case requests a frame.
	 */
	@Override
	public void onCameraChange() {
		// Rerender because the camera changed.
		if (!softPaused && animations <= 0) {
			this.requestRender();
		}
	}

}
