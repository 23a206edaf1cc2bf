package ata.stingray.stargazer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.util.SimpleArrayMap;

import ata.stingray.stargazer.common.FullscreenShaderQuad;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.RenderToTexture;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureBinder;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Mesh;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.Shader;
import ata.stingray.stargazer.objects.Texture;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Internal class that handles all the actual 3D Graphics
 */
public class Graphics
{
	/**
	 * The glow and depth-of-field blurs run at this fixed size whatever the canvas resolution, so
	 * their cost does not grow with the canvas.
	 */
	static final int lowResWidth = 128;
    static final int lowResHeight = 128;

    private static final String ACCUMULATION_FADE_UNIFORM_NAME = "fade";

	// Render targets
	RenderToTexture accumulationBuffer; // Created on MEDIUM and above
	RenderToTexture backBuffer; // Created on MEDIUM and above
	RenderToTexture backBufferSwap; // Created on HIGH and above
	RenderToTexture depthBuffer; // Created on VERY_HIGH and above
	RenderToTexture lowResBuffer1; // Created on MEDIUM and above
	RenderToTexture lowResBuffer2; // Created on MEDIUM and above
	RenderToTexture lowResBuffer3; // Created on MEDIUM and above

	// Shader Quads, all created on MEDIUM and above
	FullscreenShaderQuad copyShaderQuad;
	FullscreenShaderQuad copyOpaqueShaderQuad;
	FullscreenShaderQuad hBlurShaderQuad;
	FullscreenShaderQuad vBlurShaderQuad;
	FullscreenShaderQuad hexBlurShaderQuad;
	FullscreenShaderQuad addShaderQuad;
	FullscreenShaderQuad addSimpleShaderQuad;
	
	/* The current width and height of the graphics */
	private Integer width = 0, height = 0;

	/* The application context to load shaders and such */
	private Context context = null;

	/* Asynchronous locks */
	ReadWriteLock lock = new ReentrantReadWriteLock();

	/** The current ReadyState of the Graphics object */
	private ReadyState state = ReadyState.INITIALIZING;

	/* The number of milliseconds since the last update */
	private float elapsedTimeSinceLastFrame;
	/* The last time we were updated */
	private long lastUpdateTime;

	// The current bound buffer width and height
	private Integer currentBufferWidth = 0, currentBufferHeight = 0;

	// The existing level of frame accumulation before we draw
    private float lastAccumulation = 1.0f;
    // Whether this is the first frame of accumulation
	private boolean firstAccumulationFrame = false;

	// This stores the cached render quality
	private GraphicsSettings.RenderQuality renderQuality;

	// A depth shader that we can use if we want to render the depth buffer
	private Shader depthShader = null;

	/** Constructor. Constructs an instance of Graphics */
	public Graphics(Context context)
	{
		super();
		
		this.context = context;
	}

	/**
	 * Defines the resolution of our entire canvas
	 *
	 * @param width The width of the canvas
	 * @param height The height of the canvas
	 */
	public void setResolution(int width, int height)
	{
		// drawLayer and present dereference renderQuality and the buffers, so this must run before
		// the first frame. The quality is read only here, so it must run again for a quality
		// change to take effect.
		this.width = width;
		this.height = height;
		this.currentBufferWidth = width;
		this.currentBufferHeight = height;

		// Cache the render quality
		renderQuality = GraphicsSettings.getRenderQuality();

		// Make any buffers we need to create
		// Clear any existing buffers
		accumulationBuffer = null;
		// Nulling every target first releases buffers above the current quality after a downgrade.
		// drawLayer only touches a buffer at qualities where it is created.
		backBuffer = null;
		backBufferSwap = null;
		depthBuffer = null;
        lowResBuffer1 = null;
        lowResBuffer2 = null;
        lowResBuffer3 = null;

		// compareTo on an enum compares declaration order, so these tiers depend on RenderQuality
		// declaring LOW, MEDIUM, HIGH and VERY_HIGH in ascending order. Each tier also creates
		// everything the lower tiers create.
		if(renderQuality.compareTo(GraphicsSettings.RenderQuality.MEDIUM) >= 0) {
			accumulationBuffer = new RenderToTexture(width, height);
			backBuffer = new RenderToTexture(width, height);

            lowResBuffer1 = new RenderToTexture(lowResWidth, lowResHeight);
            lowResBuffer2 = new RenderToTexture(lowResWidth, lowResHeight);
            lowResBuffer3 = new RenderToTexture(lowResWidth, lowResHeight);
	
			accumulationBuffer.transferToGPU();
			backBuffer.transferToGPU();

            lowResBuffer1.transferToGPU();
            lowResBuffer2.transferToGPU();
            lowResBuffer3.transferToGPU();
				
			if(renderQuality.compareTo(GraphicsSettings.RenderQuality.HIGH) >= 0) {
				backBufferSwap = new RenderToTexture(width, height);
				backBufferSwap.transferToGPU();
			
				if(renderQuality.compareTo(GraphicsSettings.RenderQuality.VERY_HIGH) >= 0) {
					depthBuffer = new RenderToTexture(width, height);
					depthBuffer.transferToGPU();
				}
			}
		}

		// Create the fullscreen shader quads
		// Clear out old ones
		copyShaderQuad = null;
		// The same applies to the quads: they exist only on MEDIUM and above, and every use of
		// them below is gated to those tiers.
		copyOpaqueShaderQuad = null;
		hBlurShaderQuad = null;
		vBlurShaderQuad = null;
		hexBlurShaderQuad = null;
		addShaderQuad = null;
        addSimpleShaderQuad = null;

		// Generate new ones for the given quality
		if(renderQuality.compareTo(GraphicsSettings.RenderQuality.MEDIUM) >= 0) {
			copyShaderQuad = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenColor.fsh"));
			copyOpaqueShaderQuad = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenColorIgnoreAlpha.fsh"));
			hBlurShaderQuad = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenHBlur.fsh"));
			vBlurShaderQuad = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenVBlur.fsh"));
			hexBlurShaderQuad = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenHexBlur.fsh"));
			addShaderQuad = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenAdd.fsh"));
			addSimpleShaderQuad = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenSimpleAdd.fsh"));
				
			copyShaderQuad.transferToGPU();
			copyOpaqueShaderQuad.transferToGPU();
			hBlurShaderQuad.transferToGPU();
			vBlurShaderQuad.transferToGPU();
			hexBlurShaderQuad.transferToGPU();
			addShaderQuad.transferToGPU();
            addSimpleShaderQuad.transferToGPU();
        }

		// Make any shaders we'll need
		depthShader = ShaderManager.getInstance().loadShader("shaders/depthAndNormal.vsh", "shaders/depthAndNormal.fsh");

		// Finally, mark that we are ready
		state = ReadyState.READY;
	}

	/**
	 * Called before starting to draw a frame, to update the frame timing and accumulation state
	 *
	 * @param accumulation The frame accumulation value for frame interpolation
	 */
	public void clearScene(float accumulation)
	{
        // Update any timer counting values
		if(lastUpdateTime != 0) {
			// Converts nanoseconds to milliseconds, for example 16,666,667 ns gives about 16.67.
			// On the first call lastUpdateTime is 0, so elapsed stays 0 and drawLayer skips the
			// scene update.
			elapsedTimeSinceLastFrame = (System.nanoTime() - this.lastUpdateTime) / 1000000.0f;
		}
		
		lastUpdateTime = System.nanoTime();

        // If the new accumulation level is less than 1 (we're accumulating) and the old level was 1 (we were not)
        // This is the first accumulation frame, so we should clear the accumulation buffer
        if(lastAccumulation >= 1.0f && accumulation < 1.0f) {
            firstAccumulationFrame = true;
        }
        else {
            firstAccumulationFrame = false;
        }

        // Store the new last Accumulation value
        lastAccumulation = accumulation;
	}

	/**
	 * Renders the given scene to the screen
	 *
	 * @param scene The scene to draw to the screen
	 */
	public void drawLayer(Scene scene) {
		// Passes 1.0, meaning no accumulation. firstAccumulationFrame still comes from the value
		// given to clearScene, so callers should pass the same accumulation to clearScene,
		// drawLayer and present.
		drawLayer(scene, 1.0f);
	}

	/**
	 * Renders the given scene to the screen
	 *
	 * @param scene The scene to draw to the screen
	 * @param accumulation The frame accumulation value (1 = no accumulation, below 1 = accumulating)
	 */
	public void drawLayer(Scene scene, float accumulation)
	{
		// Acquire a lock for the scene
		scene.readLock();
		
		// Check if we should update the scene's objects. If so, do so
		if(scene.getAutoUpdate() && this.elapsedTimeSinceLastFrame > 0) {
			// Every layer drawn before the next clearScene receives the same elapsed time.
			scene.update(this.elapsedTimeSinceLastFrame);
		}
		
		// =============================================================
		// Clean up the screen from the previous scene, if any
		// =============================================================
		GLES20.glClearDepthf(1.0f);

		// =============================================================
		// Setup utility variables to track the current GL state
		// =============================================================
		// The last shader/texture/mesh we setup, to prevent needless change
		Shader lastShader = null;
		Texture lastTexture = null;
		Mesh lastMesh = null;
		// Used when we choose whether we need to setup vertexAttribPointers
		Shader nextShader = null;

        // Render the depth-only shader if needed
        // This is only ever used on the highest render qualities
        if(renderQuality.compareTo(GraphicsSettings.RenderQuality.VERY_HIGH) >= 0) {
            // Make sure we're not blending because some objects could be transparent, yet we do want them in the depth buffer
            GLES20.glDisable(GLES20.GL_BLEND);
            // Set the depth buffer as the render target
            // Make sure you also clear the existing buffer!
            setRenderTargetCleared(depthBuffer, 0.5f, 0.5f, 1.0f, 1.0f);

            // Get a list of all solid actor components to draw using the depth shader
            ArrayList<Actor.ModelComponent> bgActorComponentsToDraw = scene.getSortedActorComponents();

            useShader(depthShader, scene);
            // lastShader and lastMesh carry over into the main pass. The main pass therefore
            // disables the depth shader's arrays when it switches programs, and skips rebinding a
            // mesh that is still bound.
            lastShader = depthShader;

            // Loop through all the models we want to render using the depth shader
            for(int i = 0; i < bgActorComponentsToDraw.size(); i++) {
                Actor.ModelComponent modelComp = bgActorComponentsToDraw.get(i);

                // Only visible, solid components reach the depth buffer. Blending is off so
                // transparent solids still write full values.
                if(modelComp.getVisible() && modelComp.getSolidity()) {
                    // If you need to bind the mesh, you need to setup VertexAttribPointers
                    if(modelComp.getMesh() != lastMesh) {
                        // Setup your buffers for the new mesh
                        lastMesh = modelComp.getMesh();

                        bindMesh(lastMesh);

                        lastMesh.getRenderMethod();

                        // glVertexAttribPointer captures the array buffer bound at call time, so
                        // pointers must be set again after every mesh bind.
                        setupVertexAttribPointers(depthShader, lastMesh);
                    }

                    // Setup the correct matrices and uniforms for this mesh
                    setupUniforms(depthShader, modelComp);

                    if(modelComp.getRenderBackfaces())
                        GLES20.glDisable(GLES20.GL_CULL_FACE);

                    // Draw the mesh using the buffers and info we've set up!
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, modelComp.getMesh().getNumIndices(), GLES20.GL_UNSIGNED_SHORT, modelComp.getMesh().getIndexBufferOffset());

                    // Re-enabled unconditionally, so every component starts with culling on
                    // whatever the previous component did.
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                }
            }

            // Be sure to disable our vertex attribute arrays
            disableVertexAttribPointers(depthShader);
        }

		// If we are at MEDIUM and it's the first accumulation frame, clear the accumulation buffer
		if(renderQuality == GraphicsSettings.RenderQuality.MEDIUM) {
			// The accumulation buffer is cleared only when accumulation begins, so the first faded
			// frame doesn't blend onto a stale image.
			if(firstAccumulationFrame) {
				setRenderTargetCleared(accumulationBuffer);
			}
			// Then draw to the screen
			resetRenderTarget();
			// And be sure to clear the screen either way
			GLES20.glClearColor(0, 0, 0, 0);
			// Cleared to transparent black every frame on MEDIUM, because the final composite is
			// drawn onto the screen.
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

			// Finally, if we need to, draw the accumulation buffer
			if (accumulation < 1.0f) {
				// When accumulating on MEDIUM, the screen starts with the previous accumulated
				// image at full strength, and the new frame is blended over it at the end.
				copyOpaqueShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(1.0f));
				copyOpaqueShaderQuad.setTexture(0, accumulationBuffer.getTexture());
				copyOpaqueShaderQuad.draw();
			}
		}
		
		// =============================================================
		// Choose the render target for the main pass
		// =============================================================
		if(renderQuality.compareTo(GraphicsSettings.RenderQuality.LOW) <= 0) {
			// If we're on LOW, draw directly to the screen
			resetRenderTarget();
		}
		else if(renderQuality.compareTo(GraphicsSettings.RenderQuality.MEDIUM) >= 0) {
			// If we're at MEDIUM or above, set your generic first back buffer render target (backBuffer)
			setRenderTargetCleared(backBuffer);
		}
		
		// Set up the Graphics system to draw correctly
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		// Standard alpha blending for transparent models in the main pass.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Clear the screen to be the appropriate color
        float[] backgroundColor = scene.getBackgroundColor();
		// Clears whichever target was chosen above: the screen on LOW, or backBuffer on MEDIUM and
		// above, this time with the scene colour. The background colour must have at least four
		// entries.
		GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		
		// Turn on Culling (don't draw backfaces)
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		
		// Any visible component with a glow shader sets this, even one skipped in the main pass
		// for having no shader.
		boolean needsGlow = false;

		// =============================================================
		// Draw all background effects at a 1:1 ratio with the screen
		// =============================================================
		
		// Turn off depth testing
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // Draw the background effects as fullscreen quads
        ArrayList<FullscreenShaderQuad> backgroundEffects= scene.getBackgroundEffects();

		// With depth testing off, background quads neither test nor write depth, so they never
		// occlude the models drawn after them.
		for (int i = 0; i < backgroundEffects.size(); i++) {
            FullscreenShaderQuad bgFsq = backgroundEffects.get(i);

            bgFsq.draw();
		}
		
		// Turn depth testing back on
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
		// =============================================================
		// Now lets start a fresh frame the proper way for models
		// =============================================================
		// Get a list of all actors to draw
		ArrayList<Actor.ModelComponent> actorComponentsToDraw = scene.getSortedActorComponents();
		
		// Loop through all the models we want to render
		for(int i = 0; i < actorComponentsToDraw.size(); i++) {
			Actor.ModelComponent modelComp = actorComponentsToDraw.get(i);
			
			// If we're drawing this model, do so
			if(modelComp.getVisible()) {
				// Check if it has glow rendering - if so, get ready for that afterwards
				if(modelComp.getGlowShader() != null)
					needsGlow = true;
				
				// If you actually need to change programs, we also need to rebind some stuff too
				boolean needsVertexAttribPointers = false;
				boolean programChanged = false;
				// First, get the shader we want to draw with
				nextShader = modelComp.getShader();
				// Components without a shader are not drawn in the main pass.
				if(nextShader != null) {
                	// Turn on/change glProgram
                	if(nextShader != lastShader) {
                    	// If you had a lastProgram, disable those arrays
                    	if(lastShader != null) {
                        	// Disables the old program's arrays so no attribute stays enabled with
                        	// a pointer into a buffer the new program doesn't describe.
                        	disableVertexAttribPointers(lastShader);
                    	}
                    
                    	// Change out last shader
                     	lastShader = nextShader;
                    	// Use the program from your shader
                    	useShader(lastShader, scene);

                    	// Since the shader changed, ALL textures and meshes must be set/rebound
                    	needsVertexAttribPointers = true;
						// Sampler uniforms belong to a program, so a program change forces the
						// texture to be bound and assigned again even if it is the same texture.
						programChanged = true;
                	}
                	
                	// Turn on/change glTexture
                	if(modelComp.getTexture() != lastTexture || programChanged) {
                     	// Copy the new texture
                        lastTexture = modelComp.getTexture();
                    	// Change out last texture
                    	bindTexture(lastShader, lastTexture);
                	}
					
					// Additional textures are bound again for every component that has them; no
					// previous binding is reused.
					if(modelComp.hasAdditionalTextures()) {
                    	// Copy the new textures
                        SimpleArrayMap<Integer, Texture> additionalTexAssignments = modelComp.getAdditionalTextures();
                    	// Bind them
                    	bindAdditionalTextures(lastShader, additionalTexAssignments);
					}
					
                	// If the mesh changed, bind the new one
                	if(modelComp.getMesh() != lastMesh) {
                    	// Setup your buffers for the new mesh
                        lastMesh = modelComp.getMesh();

                    	bindMesh(lastMesh);

                    	lastMesh.getRenderMethod();
                    
                    	needsVertexAttribPointers = true;
                	}

                	// If we need to, let's setup vertex pointers
                	if(needsVertexAttribPointers) {
                    	setupVertexAttribPointers(lastShader, lastMesh);
                	}

                	// Setup the correct matrices and uniforms for this mesh
                	setupUniforms(lastShader, modelComp);

                	// Draw the mesh using the buffers and info we've set up!
                	if(modelComp.getConvexTransparentShell()) {
                    	// A convex transparent shell is drawn twice: back faces first with front
                    	// culling, then front faces. This blends the inner surface beneath the
                    	// outer one, and cull state ends at GL_BACK again.
                    	GLES20.glCullFace(GLES20.GL_FRONT);
                    	GLES20.glDrawElements(GLES20.GL_TRIANGLES, modelComp.getMesh().getNumIndices(), GLES20.GL_UNSIGNED_SHORT, modelComp.getMesh().getIndexBufferOffset());
                    	GLES20.glCullFace(GLES20.GL_BACK);
                    	GLES20.glDrawElements(GLES20.GL_TRIANGLES, modelComp.getMesh().getNumIndices(), GLES20.GL_UNSIGNED_SHORT, modelComp.getMesh().getIndexBufferOffset());
                	}
					else {
						if(modelComp.getRenderBackfaces()) {
							GLES20.glDisable(GLES20.GL_CULL_FACE);
							GLES20.glDrawElements(GLES20.GL_TRIANGLES, modelComp.getMesh().getNumIndices(), GLES20.GL_UNSIGNED_SHORT, modelComp.getMesh().getIndexBufferOffset());
							GLES20.glEnable(GLES20.GL_CULL_FACE);
						}
						else {
							GLES20.glDrawElements(GLES20.GL_TRIANGLES, modelComp.getMesh().getNumIndices(), GLES20.GL_UNSIGNED_SHORT, modelComp.getMesh().getIndexBufferOffset());
						}
					}
                }
			}
		}
		
		// =============================================================
		// Only do the glow pass if we aren't on LOW quality
		// =============================================================
		if(renderQuality.compareTo(GraphicsSettings.RenderQuality.LOW) <= 0) {
			// If we're on LOW, don't do any further effects
			// Turn depth testing back on for future calls
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			
			// Every exit must release the read lock taken at the start. This early return for LOW
			// skips the unlock at the end of the method, so it unlocks here.
			scene.readUnlock();
			
			// Finish out the draw call on this view!
			return;
		}
		
		// =============================================================
		// Start glow/lights!
		// =============================================================
		if(needsGlow) {
			// Turn off blending
			GLES20.glDisable(GLES20.GL_BLEND);
			
			// Set your low-res render target
			setRenderTargetCleared(lowResBuffer1);
			
			// Get the list of actor components to draw again
			actorComponentsToDraw = scene.getSortedActorComponents();
			
			// Loop through all the models we want to render
			for(int i = 0; i < actorComponentsToDraw.size(); i++) {
				Actor.ModelComponent modelComp = actorComponentsToDraw.get(i);
				
				// If we're drawing this model, do so
				if(modelComp.getVisible()) {
					// If you actually need to change programs, we also need to rebind some stuff too
					boolean programChanged = false;
					boolean needsVertexAttribPointers = false;
					// First, get the shader we want to draw with
					nextShader = modelComp.getGlowShader();

                    // Only things with a glow shader or solid things are drawn in the glow pass
					if(nextShader != null || modelComp.getSolidity()) {
                        // If there's no glowShader, use the default
                        if(nextShader == null) {
                            // Solid components without their own glow shader are drawn with the
                            // default glow shader, so they also appear in the glow pass.
                            nextShader = ShaderManager.getInstance().getDefaultGlowShader();
                        }
                        
						// Turn on/change glProgram
						if(nextShader != lastShader) {
							// If you had a lastProgram, disable those arrays
							if(lastShader != null) {
								disableVertexAttribPointers(lastShader);
							}
							
							// Change out last shader
							lastShader = nextShader;
							// Use the program from your shader
							useGlowShader(lastShader, scene);
							
							// Since the shader changed, ALL textures and meshes must be set/rebound
							needsVertexAttribPointers = true;
							programChanged = true;
						}
						
						// Only bind textures if the shader uses them
						if(lastShader.usesTextures()) {
							// Turn on/change glTexture
							if(modelComp.getTexture() != lastTexture || programChanged) {
								// Copy the new texture
                                lastTexture = modelComp.getTexture();

								// Change out last texture
								bindTexture(lastShader, lastTexture);
							}
							
							if(modelComp.hasAdditionalTextures()) {
                                SimpleArrayMap<Integer, Texture> additionalTexAssignments = modelComp.getAdditionalTextures();

								// Bind the additional textures
								bindAdditionalTextures(lastShader, additionalTexAssignments);
							}
						}
						
						// If the mesh changed, bind the new one
						if(modelComp.getMesh() != lastMesh) {
							// Setup your buffers for the new mesh
                            lastMesh = modelComp.getMesh();

							bindMesh(lastMesh);
							
							needsVertexAttribPointers = true;
						}

						// If we need to, let's setup vertex pointers
						if(needsVertexAttribPointers) {
							setupVertexAttribPointers(lastShader, lastMesh);
						}
						
						// Setup the correct matrices and uniforms for this mesh
						setupUniforms(lastShader, modelComp);

						// Draw the mesh using the buffers and info we've set up!
                        if(modelComp.getConvexTransparentShell()) {
                            GLES20.glCullFace(GLES20.GL_FRONT);
                            GLES20.glDrawElements(GLES20.GL_TRIANGLES, modelComp.getMesh().getNumIndices(), GLES20.GL_UNSIGNED_SHORT, modelComp.getMesh().getIndexBufferOffset());
                            GLES20.glCullFace(GLES20.GL_BACK);
                            GLES20.glDrawElements(GLES20.GL_TRIANGLES, modelComp.getMesh().getNumIndices(), GLES20.GL_UNSIGNED_SHORT, modelComp.getMesh().getIndexBufferOffset());
                        }
                        else {
                            if(modelComp.getRenderBackfaces()) {
                                GLES20.glDisable(GLES20.GL_CULL_FACE);
                                GLES20.glDrawElements(GLES20.GL_TRIANGLES, modelComp.getMesh().getNumIndices(), GLES20.GL_UNSIGNED_SHORT, modelComp.getMesh().getIndexBufferOffset());
                                GLES20.glEnable(GLES20.GL_CULL_FACE);
                            } 
                            else {
                                GLES20.glDrawElements(GLES20.GL_TRIANGLES, modelComp.getMesh().getNumIndices(), GLES20.GL_UNSIGNED_SHORT, modelComp.getMesh().getIndexBufferOffset());
                            }
                        }
					}
				}
			}
			
			// Turn off depth testing/blend
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glDisable(GLES20.GL_BLEND);
			
			// Copy from buffer1 to buffer2 with a horizontal blur
			setRenderTarget(lowResBuffer2);
			
            hBlurShaderQuad.setTexture(0, lowResBuffer1.getTexture());

			hBlurShaderQuad.draw();
			
			// Copy from buffer2 to buffer1 with a vertical blur
			setRenderTarget(lowResBuffer1);
			
            vBlurShaderQuad.setTexture(0, lowResBuffer2.getTexture());

			vBlurShaderQuad.draw();
			
			// If we are in VERY_HIGH quality or above, also do depth of field
			if(renderQuality.compareTo(GraphicsSettings.RenderQuality.VERY_HIGH) >= 0) {
				
				// Only do depth of field if we should be. Otherwise skip this step
				if(scene.getEnableDepthOfField()) {
					// Now copy from the default backbuffer to a low-res buffer but using the hexBlur shader instead
					setRenderTargetCleared(lowResBuffer3);

                    hexBlurShaderQuad.setTexture(0, backBuffer.getTexture());

					hexBlurShaderQuad.draw();
					
					// Then blur buffer 3 again into buffer 2
					setRenderTargetCleared(lowResBuffer2);

                    hexBlurShaderQuad.setTexture(0, lowResBuffer3.getTexture());

					hexBlurShaderQuad.draw();
				}

				
				// Now, do your add to your backBufferSwap from your current buffer 1 (the glow),
				// From your backbuffer, and from your depthbuffer. And possibly from your
				// blur buffer2 if depth of field was enabled this frame
				setRenderTargetCleared(backBufferSwap);
				
                // Composites at full strength into backBufferSwap; accumulation is applied later
                // by the post-processing copy.
                setFullscreenShaderQuadUniforms(addShaderQuad, scene);
				addShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(1.0f));

                addShaderQuad.setTexture(0, backBuffer.getTexture());
                addShaderQuad.setTexture(1, lowResBuffer1.getTexture());
                addShaderQuad.setTexture(2, depthBuffer.getTexture());

				// Slot 3 always gets a texture: the twice hex-blurred scene when depth of field
				// ran, otherwise the sharp back buffer. The add shader can sample it either way.
				if(scene.getEnableDepthOfField()) {
                    addShaderQuad.setTexture(3, lowResBuffer2.getTexture());
				}
				else {
                    addShaderQuad.setTexture(3, backBuffer.getTexture());
				}
				
				addShaderQuad.draw();
			}
			// If we're at medium quality or above, do a simple draw with a simple shader that ignores the depth buffer
			else if(renderQuality.compareTo(GraphicsSettings.RenderQuality.MEDIUM) >= 0) {
				// Turn on blending for a final time!
				GLES20.glEnable(GLES20.GL_BLEND);
				
				// Use the simple version of the add shader
                setFullscreenShaderQuadUniforms(addSimpleShaderQuad, scene);

				// Clear the old accumulation buffer if it's the first frame and we're accumulating
				if(firstAccumulationFrame) {
					// Set to 100% of the frame
					// (So we don't add to the accumulation buffer's prior empty nothingness)
					addSimpleShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(1.0f));
				}
				else {
					// Set the fade uniform to be the accumulation value for that accumulation buffer
					addSimpleShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(accumulation));
				}
                addSimpleShaderQuad.setTexture(0, backBuffer.getTexture());
                addSimpleShaderQuad.setTexture(1, lowResBuffer1.getTexture());

				// On HIGH the fade is forced to 1 because accumulation happens after
				// post-processing. On MEDIUM the same draw goes to the accumulation buffer and
				// then to the screen with the fade chosen above.
				if(renderQuality.compareTo(GraphicsSettings.RenderQuality.HIGH) >= 0) {
					// If we're high quality and above, draw to the swap backbuffer at full strength,
					// which is then used for post processing
					addSimpleShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(1.0f));

					setRenderTargetCleared(backBufferSwap);
				}
				else {
					// If we're accumulating less than 100% of the frames
					if (accumulation < 1.0f) {
						// Draw into the accumulation buffer as well
						accumulationBuffer.setAsRenderTarget();

                        addSimpleShaderQuad.draw();
					}

					// Rebinds the screen so the final draw lands there.
					resetRenderTarget();
				}
				
				// Finally, draw backBuffer+lowResRender to currentRenderTarget
                addSimpleShaderQuad.draw();
			}
		}
		// Else, we only need to do the draw calls for the base quality overlay
		else {
			// Turn off depth testing
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);

			// First, if we're at HIGH, we finish off drawing the backbuffer to the backbufferSwap here
			if(renderQuality.compareTo(GraphicsSettings.RenderQuality.HIGH) >= 0) {
				// First, disable blend
				GLES20.glDisable(GLES20.GL_BLEND);

				// Clear the swap backbuffer
				backBufferSwap.setAsRenderTargetCleared();

				// Copy the backbuffer to the swap backbuffer in preparation for post processing
				copyShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(1.0f));

                // The swap buffer is bound directly, bypassing the size tracking; the tracked size
                // stays valid because both full-size buffers match the canvas.
                copyShaderQuad.setTexture(0, backBuffer.getTexture());

				// Blending is off, so this is a straight copy of the back buffer.
				copyShaderQuad.draw();

				// Then, reenable blend
				GLES20.glEnable(GLES20.GL_BLEND);
			}
			// Otherwise, on MEDIUM, do this step
			else if(renderQuality == GraphicsSettings.RenderQuality.MEDIUM) {
				GLES20.glEnable(GLES20.GL_BLEND);

				// Clear the old accumulation buffer if it's the first frame and we're accumulating
				if (firstAccumulationFrame) {
					// Set to 100% of the frame
					// (So we don't add to the accumulation buffer's prior empty nothingness)
					copyShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(1.0f));
				} else {
					// Set the fade uniform to be the accumulation value for that accumulation buffer
					copyShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(accumulation));
				}

                copyShaderQuad.setTexture(0, backBuffer.getTexture());

				// If we're accumulating less than 100% of the frames
				if(accumulation < 1.0f) {
					// Draw into the accumulation buffer as well
					accumulationBuffer.setAsRenderTarget();

					// Refreshes the accumulation buffer first; the same quad is then drawn again
					// to the screen.
					copyShaderQuad.draw();
				}

				resetRenderTarget();

				copyShaderQuad.draw();
			}
		}

		// Turn off depth testing
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		// Turn on blend
		GLES20.glEnable(GLES20.GL_BLEND);

		// =============================================================
		// Process post-processing/screen-space effects.
		// Effects that read from the screen are only available on HIGH and above.
		// =============================================================
		if(renderQuality.compareTo(GraphicsSettings.RenderQuality.HIGH) >= 0) {
			// The swap backbuffer holds the current frame and is the first source
			RenderToTexture src, dst;

			// Post-processing swaps between the two full-size buffers. Each enabled effect that
			// reads the screen samples src, draws into a cleared dst, and then the two trade
			// places, so src always holds the newest image. With two such effects, the first goes
			// from backBufferSwap to backBuffer and the second goes back again, leaving src as
			// backBufferSwap.
			src = backBufferSwap;
			dst = backBuffer;

			// Loop for all the post-processing effects and swap between the two buffers
			ArrayList<Scene.PostProcessEffect> postProcessEffects = scene.getPostProcessEffects();

			// Effects that don't read the screen draw into whatever target is bound. On entry
			// backBufferSwap is bound and equals src. After each swap the buffer just drawn
			// becomes src. So these effects always layer onto src and are carried into the
			// accumulation copy.
			for(int i = 0; i < postProcessEffects.size(); i++) {
                Scene.PostProcessEffect postProcessEffect = postProcessEffects.get(i);

                if(postProcessEffect.isEnabled()) {
                    if(postProcessEffect.readsFromScreen) {
						// If we should read from the screen...
						// First, set the current render target correctly
						dst.setAsRenderTargetCleared();

                        setFullscreenShaderQuadUniforms(postProcessEffect.fullscreenShaderQuad, scene);

						// Now, set the last src texture
						// And draw TO the currently bound buffer!
                        postProcessEffect.fullscreenShaderQuad.setTexture(0, src.getTexture());

                        postProcessEffect.fullscreenShaderQuad.draw();


						// At the end, swap the src and dst
						RenderToTexture temp = dst;
						dst = src;
						// After the loop src is the final image. It is copied into the
						// accumulation buffer, which is bound without clearing, so the
						// fade-weighted copy blends onto earlier frames with blending left on.
						// present later shows that buffer.
						src = temp;
					}
					else {
						// If we shouldn't read from the screen...
						// Set that fsq's uniforms
                        setFullscreenShaderQuadUniforms(postProcessEffect.fullscreenShaderQuad, scene);

						// Don't bother to set the last src texture
						// Just draw TO the currently bound buffer!
                        postProcessEffect.fullscreenShaderQuad.draw();
					}
				}
			}
			
			// THEN! Render to your accumulation buffer.
			accumulationBuffer.setAsRenderTarget();

			// Clear the old accumulation buffer if it's the first frame and we're accumulating
			if(firstAccumulationFrame) {
				// Set to 100% of the frame
				// (So we don't add to the accumulation buffer's prior empty nothingness)
				copyShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(1.0f));
			}
			else {
				// Set the fade uniform to be the accumulation value for that accumulation buffer
				copyShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(accumulation));
			}

			// Use the last source as the texture
            copyShaderQuad.setTexture(0, src.getTexture());

			// Draw the pass for accumulated rendering
			copyShaderQuad.draw();
		}
		// Otherwise, on MEDIUM, only draw the effects that don't read from the screen
		else if(renderQuality == GraphicsSettings.RenderQuality.MEDIUM) {
			// On MEDIUM the screen is bound at this point, so these effects draw onto it. They
			// come after the accumulation buffer update, so they are not accumulated.
			ArrayList<Scene.PostProcessEffect> postProcessEffects = scene.getPostProcessEffects();

			for(int i = 0; i < postProcessEffects.size(); i++) {
                Scene.PostProcessEffect postProcessEffect = postProcessEffects.get(i);

				if (postProcessEffect.isEnabled() && postProcessEffect.readsFromScreen == false) {
					// Set that fsq's uniforms
                    setFullscreenShaderQuadUniforms(postProcessEffect.fullscreenShaderQuad, scene);

					// Just draw TO the currently bound buffer!
                    postProcessEffect.fullscreenShaderQuad.draw();
				}
			}
		}
		
		// Turn depth testing back on
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// Manually Unlock the ReadLock
        scene.readUnlock();
	}

	/**
	 * Presents the final result of what was rendered on the screen
	 *
     * @param accumulation The frame accumulation value (1 = no accumulation, below 1 = accumulating)
     */
	public void present(float accumulation) {
		
		// =============================================================
		// If we're in HIGH quality or above, draw the accumulation buffer to the screen
		// =============================================================
		if(renderQuality.compareTo(GraphicsSettings.RenderQuality.HIGH) >= 0) {
			// Set the clear values
			GLES20.glClearColor(0, 0, 0, 0);
			// Only HIGH and above draw here. MEDIUM and LOW finish on the screen inside drawLayer.
			GLES20.glClearDepthf(1.0f);
			
			// Disable blending and depth testing
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			
			// Bind the screen
			resetRenderTarget();
			
			// First, clear the screen
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

			// Draw to the screen the accumulated buffer
			copyShaderQuad.setUniform(ACCUMULATION_FADE_UNIFORM_NAME, UniformValue.tempInstance(1.0f));

            copyShaderQuad.setTexture(0, accumulationBuffer.getTexture());

            copyShaderQuad.draw();
		}

		// Blocks until every queued GL command has completed.
		GLES20.glFinish();
	}

	/**
	 * Matrices and lights are set once per program switch, not per component.
	 */
	private void useShader(Shader shader, Scene scene) {
        // Tell GLES we're using the shader
        GLES20.glUseProgram(shader.getProgram());

        // Setup our matrices and lights as uniforms
        setupMatrices(shader, scene);
        setupLights(shader, scene);
	}

	/**
	 * Same as useShader, but with the glow camera matrices.
	 */
	private void useGlowShader(Shader shader, Scene scene) {
        // Tell GLES we're using the shader
        GLES20.glUseProgram(shader.getProgram());

        // Setup our matrices and lights as uniforms
        setupGlowMatrices(shader, scene);
        setupLights(shader, scene);
	}

	/**
	 * A null shader, texture or GL texture name leaves the previous binding untouched. The chosen
	 * slot is written into the first sampler uniform.
	 */
	private void bindTexture(Shader shader, Texture texture) {
		// Make sure we don't have a null shader or texture
		if(texture != null && shader != null) {
            // Get the texture
            Integer glTexture = texture.getTexture();

			// Make sure the texture isn't somehow null
			if(glTexture != null) {
                // Bind it to any free slot
                int slot = TextureBinder.getInstance().bindTextureToAnySlot(glTexture);

                // Assign the slot to the first texture uniform
                shader.setUniform1i(Shader.TEXTURE_UNIFORM_NAMES[0], slot);
            }
		}
	}
	
	/**
	 * Key 0 is skipped because bindTexture owns the first sampler. Keys must be below
	 * TEXTURE_UNIFORM_NAMES.length, and values must be non-null textures.
	 */
	private void bindAdditionalTextures(Shader shader, SimpleArrayMap<Integer, Texture> additionalTextures) {
		for(int i = 0; i < additionalTextures.size(); i++) {
            Integer texNum = additionalTextures.keyAt(i);

            // Make sure we only bind additional textures
            if(texNum > 0) {
                Texture texture = additionalTextures.valueAt(i);
                // Get the texture
                Integer glTexture = texture.getTexture();

                // Make sure the texture isn't somehow null
                if(glTexture != null) {
                    // Bind it to any free slot
                    int slot = TextureBinder.getInstance().bindTextureToAnySlot(glTexture);

                    // Assign the texture to the correct uniform based on our index
                    shader.setUniform1i(Shader.TEXTURE_UNIFORM_NAMES[texNum], slot);
                }
			}
		}
	}

	/**
	 * A mesh that isn't ready leaves the previously bound buffers in place.
	 */
	private void bindMesh(Mesh mesh) {
		// Skip meshes that aren't ready yet
        if (mesh.isReady()) {
            // Bind the buffers for vertices/indices
	        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.getVertexBuffer());
	        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.getIndexBuffer());
		}
	}

	/**
	 * Calculates the matrices that can be calculated without a model, i.e. the View matrix and Projection matrix and assigns them to the shader
	 *
	 * @param shader The shader that we will pass uniforms to
	 * @param scene The configuration for the scene we're currently drawing
	 */
	private void setupMatrices(Shader shader, Scene scene)
	{
        shader.setMatrix(Shader.MatrixType.VIEW, scene.getViewMatrix());
        // The projection uses the canvas width and height, not the bound target's size, so low-res
        // targets keep the canvas aspect.
        shader.setMatrix(Shader.MatrixType.PROJECTION, scene.getProjectionMatrix(width, height));
        shader.setUniform("uEye", scene.getCameraUniform());

        // Scene uniforms are set after uEye, so a scene uniform of the same name takes precedence.
        SimpleArrayMap<String, UniformValue> uniforms = scene.getUniforms();

        if(uniforms != null) {
            int LENGTH = uniforms.size();

            for(int i = 0; i < LENGTH; i++) {
                String s = uniforms.keyAt(i);
                shader.setUniform(uniforms.keyAt(i), uniforms.valueAt(i));
            }
        }
	}
	
	/**
	 * Calculates the glow View matrix and Projection matrix and assigns them to the shader
	 *
	 * @param shader The shader that we will pass uniforms to
	 * @param scene The configuration for the scene we're currently drawing
	 */
	private void setupGlowMatrices(Shader shader, Scene scene)
	{
        shader.setMatrix(Shader.MatrixType.VIEW, scene.getGlowViewMatrix());
        shader.setMatrix(Shader.MatrixType.PROJECTION, scene.getGlowProjectionMatrix(width, height));
        shader.setUniform("uEye", scene.getGlowCameraUniform());

        SimpleArrayMap<String, UniformValue> uniforms = scene.getUniforms();

        if(uniforms != null) {
            int LENGTH = uniforms.size();

            for(int i = 0; i < LENGTH; i++) {
                String s = uniforms.keyAt(i);

                shader.setUniform(uniforms.keyAt(i), uniforms.valueAt(i));
            }
        }
	}
	
	private void setupLights(Shader shader, Scene scene)
	{
        shader.setUniform("uLightCol", scene.getLightColorUniform());
        shader.setUniform("uLightDir", scene.getLightDirectionUniform());
        shader.setUniform("uAmbient", scene.getAmbientLightColorUniform());
	}
	
	/**
	 * The shader must be the program in use. Runtime-modified values replace base values of the
	 * same name, and each name is set once. The matrices are set last and win over a same-named
	 * custom uniform.
	 */
	private void setupUniforms(Shader shader, Actor.ModelComponent modelComp)
	{
		// Setup the uniforms, starting with custom ones for the shader, loop through and set them all
		SimpleArrayMap<String, UniformValue> uniforms = modelComp.getShaderValues();
        SimpleArrayMap<String, UniformValue> modifiedUniforms = modelComp.getModifiedShaderUniforms();
		
		// Both the base and the modified uniform maps must be non-null.
		int LENGTH = uniforms.size();
        int MODIFIED_LENGTH = modifiedUniforms.size();
		
		for(int j = 0; j < LENGTH; j++) {
            String s = uniforms.keyAt(j);

			// Skip any uniforms that are on the list of modifiedUniforms
			if(modifiedUniforms.containsKey(s))
				continue;

            shader.setUniform(uniforms.keyAt(j), uniforms.valueAt(j));
        }
		
		// Now, if any of the uniforms were modified at runtime, handle those too
		for(int j = 0; j < MODIFIED_LENGTH; j++) {
			shader.setUniform(modifiedUniforms.keyAt(j), modifiedUniforms.valueAt(j));
		}
			
    	// Setup the matrices
        shader.setMatrix(Shader.MatrixType.MODEL, modelComp.getTransform());
        shader.setMatrix(Shader.MatrixType.INVERSE_TRANSPOSE_MODEL_VIEW, modelComp.getInverseTranspose());
	}

	/**
	 * Each location is enabled before its pointer is set. If the mesh lacks that attribute it is
	 * disabled again, so the shader reads the constant generic value instead of a pointer.
	 */
	private void setupVertexAttribPointers(Shader shader, Mesh mesh)
	{
        // Now we set up all the needed vertex attribute pointers
        SimpleArrayMap<Mesh.VertexAttribute, Integer> vertexAttribLocations = shader.getVertexAttributePositions();
        int LENGTH = vertexAttribLocations.size();

        // Loop through all the needed vertex attributes
        for(int j = 0; j < LENGTH; j++) {
            Mesh.VertexAttribute attribute = vertexAttribLocations.keyAt(j);
            Integer location = vertexAttribLocations.get(attribute);

            // Enable the vertex attribute array
            GLES20.glEnableVertexAttribArray(location);

            // Now, based on our attributeData, set that attribPointer
            boolean success = mesh.setVertexAttribPointers(mesh.getRenderMethod(), attribute, location);

            // If we didn't succeed, but turned on the vertexArray earlier, toggle it back off
            if(!success) {
                GLES20.glDisableVertexAttribArray(location);
            }
        }
    }

	/**
	 * Disables every location of the shader, including ones already turned off after a failed
	 * setup; disabling twice is harmless in GL.
	 */
	private void disableVertexAttribPointers(Shader shader)
	{
        // Disable all the vertexAttribArrays that were needed before with this
        SimpleArrayMap<Mesh.VertexAttribute, Integer> vertexAttribLocations = shader.getVertexAttributePositions();
        int LENGTH = vertexAttribLocations.size();

        // Loop through all the needed vertex attributes
        for(int j = 0; j < LENGTH; j++) {
            Mesh.VertexAttribute attribute = vertexAttribLocations.keyAt(j);
            Integer location = vertexAttribLocations.get(attribute);

            // Disable the vertex attribute array
            GLES20.glDisableVertexAttribArray(location);
        }
	}
	
	// =====================================================================
	// Direct Driver Functions
    // =====================================================================

    /**
     * Sets the {@code GLES20} render target to the specified {@code RenderToTexture}, clears it and marks the current width and height as the target's
     * Call this only in following with {@link #resetRenderTarget()} to set it back
     *
     * @param target The RenderToTexture you wish to set and clear
     */
	protected void setRenderTargetCleared (RenderToTexture target) {
		// The old tracked size is passed before it is overwritten with the target's own size.
		target.setAsRenderTargetCleared(currentBufferWidth, currentBufferHeight);

        this.currentBufferWidth = target.width;
        this.currentBufferHeight = target.height;
	}

    /**
     * Sets the {@code GLES20} render target to the specified {@code RenderToTexture}, clears it to the given color and marks the current width and height as the target's
     * Call this only in following with {@link #resetRenderTarget()} to set it back
     *
     * @param target The RenderToTexture you wish to set and clear
     */
	protected void setRenderTargetCleared (RenderToTexture target, float R, float G, float B, float A) {
		target.setAsRenderTargetCleared(currentBufferWidth, currentBufferHeight, R, G, B, A);

        this.currentBufferWidth = target.width;
        this.currentBufferHeight = target.height;
	}

    /**
     * Sets the {@code GLES20} render target to the specified {@code RenderToTexture} and marks the current width and height as the target's
     * Call this only in following with {@link #resetRenderTarget()} to set it back
     *
     * @param target The RenderToTexture you wish to set
     */
	protected void setRenderTarget (RenderToTexture target) {
		target.setAsRenderTarget(currentBufferWidth, currentBufferHeight);

        this.currentBufferWidth = target.width;
        this.currentBufferHeight = target.height;
	}

    /**
     * Resets the {@code GLES20} render target to the default canvas
     * This will set the current width and height for you, so you don't need to worry about that
     */
	protected void resetRenderTarget () {
		// The screen uses the canvas size recorded in setResolution.
		RenderToTexture.resetRenderTarget(width, height);

        this.currentBufferWidth = width;
        this.currentBufferHeight = height;
	}

    /**
     * Scratch arrays reused by setFullscreenShaderQuadUniforms so no matrix is allocated per call;
     * their contents are overwritten every call.
     */
    private float[] _tempMatrix = new float[16];
    private float[] inverseProjectionViewMatrix = new float[16];

	protected void setFullscreenShaderQuadUniforms(FullscreenShaderQuad fsq, Scene scene) {
		// First, assign Inverse ProjectionView to the fsq uniforms
        Matrix.multiplyMM(_tempMatrix, 0, scene.getProjectionMatrix(width, height), 0, scene.getViewMatrix(), 0);
        // multiplyMM computes projection times view; its inverse maps clip space back to world
        // space for the quad shaders.
        Matrix.invertM(inverseProjectionViewMatrix, 0, _tempMatrix, 0);

        fsq.setUniform(Shader.getMatrixUniformName(Shader.MatrixType.INVERSE_PROJECTION_VIEW), UniformValue.tempInstance(inverseProjectionViewMatrix));
        
        // Assign the depthOfField uniforms!
        fsq.setUniform("uBlurredDistance", scene.getBlurDistance());
        fsq.setUniform("uFocalDistance", scene.getInFocusDistance());
        
        // Setup the matrices
        fsq.setUniform(Shader.getMatrixUniformName(Shader.MatrixType.VIEW), UniformValue.tempInstance(scene.getViewMatrix()));
        fsq.setUniform(Shader.getMatrixUniformName(Shader.MatrixType.PROJECTION), UniformValue.tempInstance(scene.getProjectionMatrix(width, height)));
        fsq.setUniform("uEye", scene.getCameraUniform());

        SimpleArrayMap<String, UniformValue> uniforms = scene.getUniforms();

        if(uniforms != null) {
            int LENGTH =  uniforms.size();

            for(int i = 0; i < LENGTH; i++) {
                fsq.setUniform(uniforms.keyAt(i), uniforms.valueAt(i));
            }
        }
	}

	/**
	 * Internal enum that keeps track of the ready state of the Graphics object
	 *
	 */
	enum ReadyState
	{
		/**
		 * READY is set only at the end of setResolution, after all targets, quads and shaders
		 * exist.
		 */
		INITIALIZING,
		READY,
		RELEASED,
	}
}
