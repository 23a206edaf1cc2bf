/*
 * Draws a tiled map with OpenGL ES 2.0: a grid of textured ground tiles, then district overlays in
 * three colour passes, then progression lines for unlocked districts. Setters store the map
 * config, camera, district states and selection. onSurfaceCreated and onSurfaceResumed load
 * shaders, tile textures and district renderers through the asset manager, and onDrawFrame then
 * draws with them. onSurfaceChanged builds the projection matrix, and the camera supplies the view
 * matrix on every frame. onSurfacePaused frees the GL objects and clears highlights. A finished
 * highlight animation reports back by posting to a Handler the caller supplies.
 */
package ata.stingray.widget.map;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.util.ApeLog;
import ata.stingray.core.resources.DistrictState;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.objects.Shader;
import ata.stingray.util.Callback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class handles the rendering of the map.
 *
 */
public class MapRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Log tag used when an asset is missing during loading.
	 */
	public static final String TAG = MapRenderer.class.getCanonicalName();

	// Texturing
	private static final int textureCoordinateDataSize = 2;
	/**
	 * One UV pair per quad corner, copied once into textureBuffer and bound as a_TexCoordinate for
	 * both tiles and districts, so every quad drawn with mapProgram must list its corners in this
	 * order.
	 */
	private static float textureCoordinates[] = 
	{ 
		0.0f, 0.0f,   		
		0.0f, 1.0f,
		1.0f, 1.0f,
		1.0f, 0.0f
	};
	
	// Tiles
	private Tile tiles[];	
	/**
	 * One renderer per entry of mapConfig.districts, matched by index with districtStates; setMap
	 * nulls it so the next loadAssets sizes it for the new config.
	 */
	private DistrictRenderer districts[];
	/**
	 * Keyed by district index and filled independently of the renderers, so states set before
	 * loading are handed over by loadAssets; an index with no state is logged and skipped in the
	 * colour passes and gets no progression lines.
	 */
	private SparseArray<DistrictState> districtStates = new SparseArray<DistrictState>();
	/**
	 * -1 means no district is selected and the camera is zoomed out.
	 */
	private int selectedDistrict = -1;
	/**
	 * Holds the district that was selected when the selection went to -1, so isDistrictSelected
	 * keeps it opaque while the camera zooms out.
	 */
	private int previouslySelectedDistrict = -1;
	/**
	 * highlightedTimeStep grows 0.15 per frame and the tint is |sin| of it, so one cycle is π;
	 * with 2 cycles the highlight ends on frame 42, since 0.15·42 = 6.3 ≥ 2π while 0.15·41 = 6.15
	 * is not.
	 */
	private int highlightedDistrict = -1;
	private float highlightedTimeStep = 0;
	private int highlightTotalCycle = 0;

	// Texture handles
	private FloatBuffer textureBuffer;
	/**
	 * One GL texture name per map tile, indexed like tiles as x + tileNumX·y.
	 */
	private int textures[];

	// Shader handles
	private int mapVertexShader;
	private int mapFragmentShader;
	private int mapProgram;
	/**
	 * Assigned on each frame in onDrawFrame and disabled again at the end of the same frame.
	 */
	private int textureCoordinateHandle;
	/**
	 * Comes from ShaderManager; it is released on pause, renewed on resume, and reloaded in
	 * onDrawFrame when its program is null.
	 */
	private Shader turfLineShader; 
	private Handler highlightHandler;
	private Callback highlightCallback;
	/**
	 * Run at the end of a successful loadAssets and then cleared, so later reloads do not fire it
	 * again.
	 */
	private Runnable mapLoadedCallback;

	// Matrix
	private float[] MVPMatrix = new float[16];
	/**
	 * Inverse of the camera view matrix, refreshed each frame; MapView reads it with
	 * InverseProjectionMatrix to turn a pixel into a world-space ray.
	 */
	private float[] InverseMVMatrix = new float[16];
	private float[] projectionMatrix = new float[16];
	private float[] InverseProjectionMatrix = new float[16];
	@SuppressWarnings("unused")
	private float[] InverseMVPMatrix = new float[16];

	// Other Objects
	private MapConfig mapConfig;
	private MapCamera camera;
	private BackgroundTile backgroundTile;

	// Animations
	private float timeStep = 0.0f;

	private ApeAssetManager apeAssetManager; 

	/**
	 * Only prepares CPU-side data; all GL objects are created later on the GL thread in
	 * loadAssets.
	 */
	public MapRenderer(ApeAssetManager assets)
	{
		apeAssetManager = assets;

		// UV Texturing
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoordinates.length * 4 * 8);
		// glVertexAttribPointer reads client memory directly, so the buffer must be direct and in
		// native byte order.
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuf.asFloatBuffer();
		textureBuffer.put(textureCoordinates);
		// Rewinds to the first coordinate so GL reads from the start of the buffer.
		textureBuffer.position(0);
	}

	/**
	 * Existing district renderers get the new manager here; renderers created later in loadAssets
	 * get it through their constructor.
	 */
	public void setApeAssetManager(ApeAssetManager assets) {
		this.apeAssetManager = assets;

		// Pass the new asset manager on to the districts.
		if(districts != null) {
			for(int i = 0; i < districts.length; i++) {
				districts[i].setApeAssetManager(assets);
			}
		}
	}

	/**
	 * Assign a reference to of the map config to the renderer.
	 * 
	 * @param map
	 * @note Still need to load it!
	 */
	public void setMap(MapConfig map) {
		mapConfig = map;
		// Dropping the renderers makes loadAssets allocate an array matching the new config's
		// district count.
		districts = null;
	}

	/**
	 * Assign a reference to a Camera object to the renderer.
	 * 
	 * @param camera
	 */
	public void setCamera(MapCamera camera) {
		this.camera = camera;
	}

	/**
	 * Pass along a Runnable callback that will execute once
	 * the map has finished loading.
	 * 
	 * @param callback
	 */
	public void setOnMapLoadedCallback(Runnable callback) {
		this.mapLoadedCallback = callback;
	}

	/**
	 * Returns the live array, not a copy; it changes whenever onSurfaceChanged runs.
	 */
	public float[] getInverseProjectionMatrix() {
		return InverseProjectionMatrix;
	}

	public float[] getInverseMVMatrix() {
		return InverseMVMatrix;
	}

	/**
	 * Valid only after loadAssets has built the array, and only for indices within
	 * mapConfig.districts.
	 */
	public DistrictRenderer getDistrict(int district) {
		return districts[district];
	}

	/**
	 * Store the state of a district and pass it on to its renderer.
	 * 
	 * @param district Which district to assign the state to.
	 * @param state The district state for this district.
	 */
	public void setDistrictProgress(int district, DistrictState state) {
		// Stored even before renderers exist so loadAssets can apply it later; when they do exist,
		// the update is also applied now, locked on the same array that loadAssets's loop locks.
		districtStates.put(district, state);
		if (districts != null) {
			synchronized (districts) {
				districts[district].updateState(state);
			}
		}
	}
	
	public void setFocusDistrict(int district) {
		camera.setFocusDistrict(district);
	}

	/**
	 * Set the selected district. This will zoom in when this district
	 * is selected.
	 * 
	 * @param district The district index to zoom into. Pass -1 to zoom out.
	 */
	public void setSelectedDistrict(int district) {
		// The call is ignored while the camera reports it cannot zoom.
		if(camera.canZoom()) {
			// Example: selecting 3 and then -1 leaves previouslySelectedDistrict = 3; selecting
			// any real district clears it back to -1.
			if (district == -1) {
				previouslySelectedDistrict = selectedDistrict;
			} else {
				previouslySelectedDistrict = -1;
			}
			selectedDistrict = district;
			camera.setSelectedDistrict(district);
		}
	}
	
	public int getSelectedDistrict() {
		return selectedDistrict;
	}
	
	/**
	 * onDrawFrame uses this to keep the selected, or just-deselected, district fully opaque while
	 * other districts fade with the camera's zoom.
	 */
	public boolean isDistrictSelected(int district) {
		return district == selectedDistrict || district == previouslySelectedDistrict;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Set the background frame colour
		GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f);
		// A newly created surface has a new GL context, so every texture and program must be
		// created again.
		loadAssets();
	}

	/**
	 * Loads up all the assets necessary for the map to be renderered with.
	 * 
	 * This includes: 
	 * 		- GL Shaders
	 * 		- MapTile
	 * 		- Districts
	 */
	private void loadAssets() {
		// Needs mapConfig and the asset manager set beforehand and must run on the GL thread; a
		// missing asset stops loading part-way, so later arrays may stay unset and the loaded
		// callback is not run.
		try {
			System.currentTimeMillis();

			// Shaders!
			mapVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, apeAssetManager.getText("maps/shaders/MapTiles.vsh"));
			mapFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, apeAssetManager.getText("maps/shaders/MapTiles.fsh"));

			mapProgram = GLES20.glCreateProgram();             
			GLES20.glAttachShader(mapProgram, mapVertexShader);   
			GLES20.glAttachShader(mapProgram, mapFragmentShader); 
			// After linking, deleting the shaders only marks them; GL frees them once the program
			// that uses them is deleted.
			GLES20.glLinkProgram(mapProgram);                 
			GLES20.glDeleteShader(mapVertexShader);
			GLES20.glDeleteShader(mapFragmentShader);

			// Turf Lines 
			turfLineShader = ShaderManager.getInstance().loadShader("maps/shaders/TurfLines.vsh", "maps/shaders/TurfLines.fsh");

			// Create Tiles
			textures = new int[mapConfig.tileNumX * mapConfig.tileNumY];
			tiles = new Tile[mapConfig.tileNumX * mapConfig.tileNumY];

			ApeBitmap apebitmap;

			// All tile texture names are reserved in one call, and each is then bound and filled
			// in turn.
			GLES20.glGenTextures(mapConfig.tileNumX * mapConfig.tileNumY, textures, 0);
			for (int y = 0; y < mapConfig.tileNumY; y++) {
				for (int x = 0; x < mapConfig.tileNumX; x++) {
					int tileIndex = x + mapConfig.tileNumX * y;
					tiles[tileIndex] = new Tile(x + 0, y + 0);

					apebitmap = apeAssetManager.getApeBitmap(mapConfig.location + mapConfig.prefix + (tileIndex + 1));

					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[tileIndex]);
					// Clamping keeps linear filtering at a tile border from sampling the opposite
					// edge of the same texture.
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, apebitmap.getBitmap(), 0);
					// The pixels have already been uploaded to GL, so the bitmap is released
					// straight away.
					apebitmap.recycle();
				}
			}

			// Renderers that already exist are kept across a resume and only reloaded; a new array
			// appears only after setMap or on the first load.
			if (districts == null) {
				districts = new DistrictRenderer[mapConfig.districts.length];
			}

			// Load the districts
			synchronized (districts) {
				for (int i = 0; i < mapConfig.districts.length; i++) {
					if (districts[i] == null) {
						districts[i] = new DistrictRenderer(apeAssetManager);
					}
					// Loads the district's own assets, then applies any stored state, which may be
					// null if none was set for this index.
					districts[i].load(mapConfig.districts[i]);
					districts[i].updateState(districtStates.get(i));
				}
			}

			if (mapLoadedCallback != null) {
				mapLoadedCallback.run();
				mapLoadedCallback = null;
			}
		} catch (AssetNotFoundException e) {
			// A missing asset is logged and not rethrown, so the frame loop still runs with
			// whatever loaded.
			Log.wtf(TAG, e.toString());
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Use the entire screen for our viewport
		gl.glViewport(0, 0, width, height);

		// Setup the viewing frustum
		float ratio = (float) width / height;

		// Half-width ratio/10 and half-height 0.1 at near plane 0.1 give a 90° vertical field of
		// view at any aspect; for 1080×1920 the x range is ±0.05625. The inverse is cached for
		// picking rays.
		Matrix.frustumM(projectionMatrix, 0, -ratio / 10.0f, ratio / 10.0f, -1f / 10.0f, 1f / 10.0f, 0.1f, 100f);
		Matrix.invertM(InverseProjectionMatrix, 0, projectionMatrix, 0);
	}

	public void setHighlightedDistrict(int district, Handler handler, Callback callback) {
		// A single cycle lasts π of highlight time, 21 frames at 0.15 per frame.
		setHighlightedDistrict(district, 1, handler, callback);
	}

	/**
	 * Replaces any running highlight and resets its timer; the earlier callback is dropped without
	 * running, and handler must be non-null because onDrawFrame posts to it when the cycles end.
	 */
	public void setHighlightedDistrict(int district, int cycles, Handler handler, Callback callback) {
		highlightedDistrict = district;
		highlightedTimeStep = 0;
		highlightHandler = handler;
		highlightCallback = callback;
		highlightTotalCycle = cycles;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Draws in a fixed order (clear, tiles, three district passes, progression lines) and
		// relies on that order because depth testing is off.
		int i;

		GLES20.glClearDepthf(1.0f); 
		GLES20.glClearColor(0.f, 9.f / 255.f, 25.f / 255, 255.f / 255.f);
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );

		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		int viewPort[] = new int[4];
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPort, 0);
		// The viewport height is passed on as u_ScreenHeight.
		float height = viewPort[3];

		// Combine Matrices
		Matrix.multiplyMM(MVPMatrix, 0, projectionMatrix, 0, camera.getViewMatrix(), 0);
		Matrix.invertM(InverseMVMatrix, 0, camera.getViewMatrix(), 0);

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);

		timeStep += 1 * .01f;

		// Render tiles
		GLES20.glUseProgram(mapProgram);        

		// Draw map tiles
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_ScreenHeight"), height);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_HorizonStart"), mapConfig.horizonStart);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_HorizonBlend"), mapConfig.horizonBlend);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_HorizonFadeStart"), mapConfig.horizonFadeStart);

		GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_MapWidth"), mapConfig.tileNumX);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_MapHeight"), mapConfig.tileNumY);

		GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_Opacity"), 1.0f);

		int mMVPMatrixHandle = GLES20.glGetUniformLocation(mapProgram, "u_MVPMatrix");  
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MVPMatrix, 0);            

		textureCoordinateHandle = GLES20.glGetAttribLocation(mapProgram, "a_TexCoordinate");            
		GLES20.glEnableVertexAttribArray(textureCoordinateHandle);                      
		GLES20.glVertexAttribPointer(textureCoordinateHandle,  
				textureCoordinateDataSize, GLES20.GL_FLOAT, false,  
				0, textureBuffer);

		// Tiles are drawn without white tint and with a fixed darken centre of 0.55.
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_TintAmount"), 0);                
		GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_DarkenCenter"), 0.55f);                

		for (i = 0; i < mapConfig.tileNumX * mapConfig.tileNumY; i++) {
			tiles[i].draw(mapProgram, textures[i]);
		}

		// Draw districts
		GLES20.glUniform3f(GLES20.glGetUniformLocation(mapProgram, "u_Tint"), 0.90f, 0.80f, 0.56f);

		// Pass 0 draws unconquered non-pvp districts with replacement colour (1,0,0), pass 1
		// unconquered pvp ones with (1,0.79,0), and pass 2 conquered ones with (0,1,0.588) and
		// saturation modifier 0; a district that has both state and config matches exactly one
		// pass.
		for (int districtPass = 0; districtPass < 3; districtPass++) {
			if (districtPass == 0) {
				GLES20.glUniform3f(GLES20.glGetUniformLocation(mapProgram, "u_ReplacementColor"), 1.0f, 0.0f, 0.0f);
				GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_SatMod"), 1.0f);
			} else if (districtPass == 1) {
				GLES20.glUniform3f(GLES20.glGetUniformLocation(mapProgram, "u_ReplacementColor"), 1.0f, 0.79f, 0.0f);
				GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_SatMod"), 1.0f);
			} else if (districtPass == 2) {
				GLES20.glUniform3f(GLES20.glGetUniformLocation(mapProgram, "u_ReplacementColor"), 0.f, 1.0f, 0.588f);
				GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_SatMod"), 0.0f);
			}

			for (i = 0; i < mapConfig.districts.length; i++) {
				boolean draw = false;

				DistrictState districtState = districtStates.get(i);
				MapConfig.DistrictConfig districtConfig = mapConfig.districts[i];

				// Missing data is logged on every pass, so up to three times per frame for one
				// district, and the district is not drawn.
				if (districtState == null || districtConfig == null) {
					ApeLog.logException(new Exception(
											"Possible NullPointerException. DistrictState = " + 
											districtState + " district = " + districtConfig + 
											" index " + i));
				} else {
					if (districtPass == 0 && !districtState.conquered && !districtConfig.pvp) {
						draw = true;
					}
					if (districtPass == 1 && !districtState.conquered && districtConfig.pvp) {
						draw = true;
					}
					if (districtPass == 2 && districtState.conquered) {
						draw = true;
					}
				}

				if(draw) {
					float darkenCenter = 0.55f;

					// Locked districts keep 0.55 and unlocked ones use 1.0.
					if (districtStates.get(i).unlocked) {
						darkenCenter = 1.0f;
					}

					// If the district has a darken override, lerp toward that darken center.
					darkenCenter = darkenCenter + (1.0f - darkenCenter) * 
							districts[i].darkenOverride;

					GLES20.glUniform1f(
							GLES20.glGetUniformLocation(
									mapProgram, 
									"u_DarkenCenter"), 
									darkenCenter);                

					// These variables control the animated highlight of this district.
					float tint = 0.0f;    // The amount of white to apply.
					float opacity = 1.0f; // The global opacity to apply.

					// Determine if this district is meant to be highlighted, and if it
					// already met its time limit.
					if (i == highlightedDistrict) {
						// The tint rises from 0 to 1 and back to 0 over each π of highlight time;
						// the timer advances only in the one pass that draws this district, so
						// once per frame.
						highlightedTimeStep += 0.15;
						tint = (float) Math.abs(Math.sin(highlightedTimeStep));

						// With 1 cycle the check first passes on frame 21, since 0.15·21 = 3.15 ≥
						// π.
						if (highlightedTimeStep >= Math.PI * highlightTotalCycle) {
							highlightedDistrict = -1;
							tint = 0.0f;

							// The callback is captured at the moment the highlight ends so the
							// posted Runnable, which runs on the handler's thread, can tell
							// whether the field was replaced or cleared in the meantime.
							final Callback finishedCallback = highlightCallback;
							highlightHandler.post(new Runnable () {
								@Override
								public void run() {
									// A pause resets the callback to null, and then no stale
									// callback runs.
									if (highlightCallback != null) {
										finishedCallback.success();
									}
									if (highlightCallback == finishedCallback) {
										highlightCallback = null;
									}
								}
							});
						}
					}  

					// Districts that are neither selected nor just deselected take their opacity
					// from the camera's zoom percentage.
					if (!isDistrictSelected(i)) {
						opacity = camera.getZoomPercentage();
					}

					if (mapConfig.districts[i].pvp) {
					}

					GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_TintAmount"), tint);
					GLES20.glUniform1f(GLES20.glGetUniformLocation(mapProgram, "u_Opacity"), opacity);

					districts[i].draw(mapProgram);
				}
			}
		}

		// The tile attribute array is turned off before switching to the line shader's program.
		GLES20.glDisableVertexAttribArray(textureCoordinateHandle);

		// Draw the 3D lines for within the district.
		if (turfLineShader.getProgram() == null) {
			turfLineShader = ShaderManager.getInstance().loadShader("maps/shaders/TurfLines.vsh", "maps/shaders/TurfLines.fsh");
		}

		GLES20.glUseProgram(this.turfLineShader.getProgram());
		this.turfLineShader.setMatrix(Shader.MatrixType.PROJECTION, projectionMatrix);
		this.turfLineShader.setMatrix(Shader.MatrixType.VIEW, camera.getViewMatrix());
		this.turfLineShader.setUniform("u_LineColor", UniformValue.tempInstance(1.0f, 1.0f, 1.0f, 0.5f));

		for (i = 0; i < mapConfig.districts.length; i++) {
			if (this.districtStates.get(i) != null && this.districtStates.get(i).unlocked) {
				// Lines appear only for unlocked districts: for all of them when nothing is
				// selected, otherwise for the selected one only.
				if (selectedDistrict == -1 || i == selectedDistrict) {
					districts[i].drawProgression(turfLineShader);
				}
			}
		}

		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Runs on the GL thread through MapView.queueEvent and frees tile textures, the map program,
	 * the line shader and district textures; the district array and stored states stay so a resume
	 * can rebuild from them.
	 */
	public void onSurfacePaused() {
		if (this.textures != null) {
			GLES20.glDeleteTextures(mapConfig.tileNumX * mapConfig.tileNumY, textures, 0);
		}
		textures = null;
		tiles = null;

		GLES20.glDeleteProgram(mapProgram);
		if(this.turfLineShader != null) {
			this.turfLineShader.release();
		}

		if (districts != null) {
			for (int i = 0 ; i < mapConfig.districts.length; i++) {
				districts[i].deleteTextures();
			}
		}

		// This also clears the highlight callback, so an already posted finish Runnable sees null
		// and does not call success.
		this.resetDistrictHighlights();
	}

	/**
	 * The line shader and district renderers are restored before loadAssets, which recreates tile
	 * textures and the map program and loads each district again.
	 */
	public void onSurfaceResumed() {  
		if(this.turfLineShader != null) {
			this.turfLineShader.renew();
		}

		if(this.districts != null) {
			for(int i = 0; i < this.districts.length; i++) {
				this.districts[i].reload();
			}
		}

		loadAssets();
	}

	/**
	 * Clears the camera selection, the selection index, and any running highlight with its
	 * callback; previouslySelectedDistrict is left as it is.
	 */
	public void resetDistrictHighlights() {
		camera.setSelectedDistrict(-1);

		selectedDistrict = -1;
		highlightedDistrict = -1;
		highlightCallback = null;
	}

	/**
	 * Creates a shader of the given type, compiles the source into it and returns its handle;
	 * loadAssets links two of these into mapProgram.
	 */
	public static int loadShader(int type, String shaderCode){
		// create a vertex shader type (GLES20.GL_VERTEX_SHADER)
		// or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
		int shader = GLES20.glCreateShader(type);

		// add the source code to the shader and compile it
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		return shader;
	}

	public float getHorizonLine()
	{
		return mapConfig.horizonStart;
	}

	public float getHorizonBlend()
	{
		return mapConfig.horizonBlend;
	}

	/**
     * Applies the view and projection matrices to the specified vector.
     * 
     * @param pvec - Vector to transform. Must be of length 4. 
     * @return Transformed vector
     */
    public float[] applyPerspectiveTransform(float[] pvec) {
        // Rejects any array that is not exactly four elements long with IllegalArgumentException.
        if (pvec.length != 4) {
            throw new IllegalArgumentException("Position must be a vec4.");
        }

        float[] rvec = new float[4];
        // Rebuilds projection × view from the current camera into the MVPMatrix field that
        // onDrawFrame also writes, and returns clip coordinates without dividing by w.
        Matrix.multiplyMM(MVPMatrix, 0, projectionMatrix, 0, camera.getViewMatrix(), 0);

        // Apply the projection.
        Matrix.multiplyMV(rvec, 0, MVPMatrix, 0, pvec, 0);

        return rvec;
    }
}
