/*
 * Loads shader programs from pairs of vertex and fragment files and caches them so a pair is
 * reused rather than rebuilt. loadShader works synchronously: it checks the pair cache, creates a
 * Shader, stores it, registers it with ReloadManager for release and renewal, then reads the files
 * and transfers them to the GPU. loadShaderAsync stores and registers the Shader at once, reads
 * the files on a one-thread pool, and queues the GPU transfer onto the GL thread before calling
 * back. The render-method, blend-mode and glow lookups map enum values to fixed file paths and
 * keep their own caches on top of the pair cache; clearCache empties all of them.
 */
package ata.stingray.stargazer.managers;

import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import ata.stingray.stargazer.common.AsyncCallback;
import ata.stingray.stargazer.common.GLEventQueueInterface;
import ata.stingray.stargazer.objects.Mesh;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.Shader;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An engine shader manager to provide acceleration for shader loads and configuration.
 */

public class ShaderManager extends SingletonManager {

	/**
	 * A size of 1 makes asynchronous loads run one at a time, in the order they were submitted.
	 */
	private static final int THREAD_POOL_SIZE = 1;
	/**
	 * Held per instance, so each ShaderManager, and with it each thread that asks for one, owns
	 * its own loader thread.
	 */
	private ThreadPoolExecutor THREAD_POOL = null;

	/**
	 * Keyed by the "vertex:fragment" string from generateCacheKey; entries added by
	 * loadShaderAsync can still be loading.
	 */
	private SimpleArrayMap<String, Shader> shaderCache;
	private HashMap<Shader.GlowMethod, Shader> glowMethodShaderCache;
	private HashMap<Mesh.RenderMethod, Shader> renderMethodShaderCache;
	private HashMap<Scene.BlendMode, Shader> blendModeShaderCache;
	/**
	 * Set lazily by getDefaultGlowShader; null means not loaded yet, and clearCache resets it.
	 */
	private Shader blackShader;

	/**
	 * These are the same files as the SHELL entry, so the pair cache hands both callers the same
	 * Shader object.
	 */
	private static final String DEFAULT_GLOW_VERTEX_SHADER = "shaders/MeshBlack.vsh";
	private static final String DEFAULT_GLOW_FRAGMENT_SHADER = "shaders/MeshBlack.fsh";

	/**
	 * A render method with no entry here makes getShaderForRenderMethod return null.
	 */
	private static final HashMap<Mesh.RenderMethod, String> vertexShaderForRenderMethod = new HashMap<Mesh.RenderMethod, String>();
	private static final HashMap<Mesh.RenderMethod, String> fragmentShaderForRenderMethod = new HashMap<Mesh.RenderMethod, String>();
	private static final HashMap<Scene.BlendMode, String> fullscreenFragmentShaderForBlendMode = new HashMap<Scene.BlendMode, String>();
	/**
	 * Every blend mode shares this vertex shader; only the fragment file differs.
	 */
	private static final String fullscreenVertexShader;

	static {
		vertexShaderForRenderMethod.put(Mesh.RenderMethod.SHELL, "shaders/MeshBlack.vsh");
		fragmentShaderForRenderMethod.put(Mesh.RenderMethod.SHELL, "shaders/MeshBlack.fsh");
		vertexShaderForRenderMethod.put(Mesh.RenderMethod.METAL, "shaders/MeshColor.vsh");
		fragmentShaderForRenderMethod.put(Mesh.RenderMethod.METAL, "shaders/MeshColor.fsh");
		vertexShaderForRenderMethod.put(Mesh.RenderMethod.DECAL, "shaders/MeshTextured.vsh");
		fragmentShaderForRenderMethod.put(Mesh.RenderMethod.DECAL, "shaders/MeshTextured.fsh");
		vertexShaderForRenderMethod.put(Mesh.RenderMethod.REFLECTIVE, "shaders/MeshReflective.vsh");
		fragmentShaderForRenderMethod.put(Mesh.RenderMethod.REFLECTIVE, "shaders/MeshReflective.fsh");
		vertexShaderForRenderMethod.put(Mesh.RenderMethod.GLOWING, "shaders/MeshGlowing.vsh");
		fragmentShaderForRenderMethod.put(Mesh.RenderMethod.GLOWING, "shaders/MeshGlowing.fsh");
		vertexShaderForRenderMethod.put(Mesh.RenderMethod.TRANSPARENT, "shaders/MeshTransparent.vsh");
		fragmentShaderForRenderMethod.put(Mesh.RenderMethod.TRANSPARENT, "shaders/MeshTransparent.fsh");

		fullscreenVertexShader = "shaders/Fullscreen.vsh";
		fullscreenFragmentShaderForBlendMode.put(Scene.BlendMode.NORMAL, "shaders/FullscreenNormal.fsh");
		fullscreenFragmentShaderForBlendMode.put(Scene.BlendMode.SCREEN, "shaders/FullscreenScreen.fsh");
		fullscreenFragmentShaderForBlendMode.put(Scene.BlendMode.COLOR_BURN, "shaders/FullscreenColorBurn.fsh");
		fullscreenFragmentShaderForBlendMode.put(Scene.BlendMode.COLOR_DODGE, "shaders/FullscreenColorDodge.fsh");
		fullscreenFragmentShaderForBlendMode.put(Scene.BlendMode.MULTIPLY, "shaders/FullscreenMultiply.fsh");
	}

	public static ShaderManager getInstance() {
		return getInstanceOfClass(ShaderManager.class);
	}

	/**
	 * Private because SingletonManager builds instances reflectively through getInstanceOfClass.
	 */
	private ShaderManager() {
		shaderCache = new SimpleArrayMap<String, Shader>();
		glowMethodShaderCache = new HashMap<Shader.GlowMethod, Shader>();
		renderMethodShaderCache = new HashMap<Mesh.RenderMethod, Shader>();
		blendModeShaderCache = new HashMap<Scene.BlendMode, Shader>();
		blackShader = null;

		// Single-threaded pool for asynchronous shader loads
		if (THREAD_POOL == null) {
			// Core and maximum size are both 1 and the deque is unbounded, so extra tasks wait in
			// the queue instead of being rejected.
			THREAD_POOL = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingDeque<Runnable>());
		}
	}

	/**
	 * For example, "shaders/Fullscreen.vsh" and "shaders/FullscreenScreen.fsh" give
	 * "shaders/Fullscreen.vsh:shaders/FullscreenScreen.fsh".
	 */
	private String generateCacheKey(String vertexShaderFilename, String fragmentShaderFilename) {
		return vertexShaderFilename + ":" + fragmentShaderFilename;
	}

	/**
	 * Holds both the instance lock and the class lock, so writes are serialized across every
	 * ShaderManager instance, not just this one.
	 */
	protected synchronized void cacheSet(String vertexShaderFilename, String fragmentShaderFilename, Shader value) {
		synchronized (ShaderManager.class) {
			String key = generateCacheKey(vertexShaderFilename, fragmentShaderFilename);
			shaderCache.put(key, value);
		}
	}

	/**
	 * Returns null on a miss, which loadShader and loadShaderAsync take to mean the pair has not
	 * been created yet.
	 */
	protected synchronized Shader cacheGet(String vertexShaderFilename, String fragmentShaderFilename) {
		synchronized (ShaderManager.class) {
			String key = generateCacheKey(vertexShaderFilename, fragmentShaderFilename);
			Shader shader = null;
			if (shaderCache.containsKey(key)) {
				shader = shaderCache.get(key);
			}
			return shader;
		}
	}

	/**
	 * Only drops references; it neither releases the Shader objects nor removes them from
	 * ReloadManager.
	 */
	public synchronized void clearCache() {
		synchronized (ShaderManager.class) {
			shaderCache.clear();
			glowMethodShaderCache.clear();
			renderMethodShaderCache.clear();
			blendModeShaderCache.clear();
			blackShader = null;
		}
	}

	/**
	 * The Shader is cached and registered before loading, so a load that fails still stays in
	 * both; transferToGPU runs inline here, while the async path defers it to the GL thread.
	 */
	public Shader loadShader(String vertexShaderFilename, String fragmentShaderFilename) {
		Shader shader = cacheGet(vertexShaderFilename, fragmentShaderFilename);
		if (shader != null) {
			return shader;
		} else {
			shader = new Shader(vertexShaderFilename, fragmentShaderFilename);
			cacheSet(vertexShaderFilename, fragmentShaderFilename, shader);
			ReloadManager.getInstance().registerAssetForReloading(shader);
			shader.loadFromFile();
			shader.transferToGPU();
		}
		return shader;
	}

	/**
	 * On a cache hit the callback fires at once on the caller's thread, even if that Shader is
	 * still being loaded by an earlier async call.
	 */
	public Shader loadShaderAsync(String vertexShaderFilename, String fragmentShaderFilename, AsyncCallback callback) {
		Shader shader = cacheGet(vertexShaderFilename, fragmentShaderFilename);
		if (shader != null) {
			if (callback != null) callback.onFinish(shader);
			return shader;
		}
		shader = new Shader(vertexShaderFilename, fragmentShaderFilename);
		cacheSet(vertexShaderFilename, fragmentShaderFilename, shader);
		ReloadManager.getInstance().registerAssetForReloading(shader);
		ShaderLoaderAsyncTask shaderLoaderAsyncTask = new ShaderLoaderAsyncTask(shader, vertexShaderFilename, fragmentShaderFilename, callback);
		THREAD_POOL.execute(shaderLoaderAsyncTask);
		return shader;
	}

	/**
	 * File reading happens on the pool thread and the GPU upload on the GL thread; onError can
	 * come from either thread, onFinish only from the GL thread.
	 */
	private class ShaderLoaderAsyncTask implements Runnable {

		private Shader shader;
		private String vertexShaderFilename;
		private String fragmentShaderFilename;
		private AsyncCallback callback;

		public ShaderLoaderAsyncTask(Shader shader, String vertexShaderFilename, String fragmentShaderFilename, AsyncCallback callback) {
			this.shader = shader;
			this.vertexShaderFilename = vertexShaderFilename;
			this.fragmentShaderFilename = fragmentShaderFilename;
			this.callback = callback;
		}

		@Override
		public void run() {
			shader.loadFromFile();
			if (shader.hasError()) {
				Exception e = shader.getError();
				Log.e("SHADER LOAD", "Unable to load shader " + vertexShaderFilename + " " + fragmentShaderFilename + ":" + e.toString());
				if (callback != null) callback.onError(e, shader);
			} else {
				// Upload is deferred until the files are read, so transferToGPU never sees a
				// Shader whose source is missing.
				GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable() {
					@Override
					public void run() {
						shader.transferToGPU();
						if (shader.hasError()) {
							Exception e = shader.getError();
							Log.e("SHADER LOAD", "Unable to load shader " + vertexShaderFilename + " " + fragmentShaderFilename + ":" + e.toString());
							if (callback != null) callback.onError(e, shader);
						} else {
							if (callback != null) callback.onFinish(shader);
						}
					}
				});
			}
		}
	}

	/**
	 * For example, METAL resolves to the MeshColor.vsh and MeshColor.fsh pair; a method with no
	 * mapping returns null and is not cached, so each call repeats the lookup.
	 */
	public Shader getShaderForRenderMethod(Mesh.RenderMethod renderMethod) {
		if (renderMethodShaderCache.containsKey(renderMethod)) return renderMethodShaderCache.get(renderMethod);
		String vertexShader = vertexShaderForRenderMethod.get(renderMethod);
		String fragmentShader = fragmentShaderForRenderMethod.get(renderMethod);
		if (vertexShader != null && fragmentShader != null) {
			renderMethodShaderCache.put(renderMethod, loadShader(vertexShader, fragmentShader));
			return renderMethodShaderCache.get(renderMethod);
		}
		return null;
	}

	public Shader getDefaultGlowShader() {
		if (blackShader != null) return blackShader;
		blackShader = loadShader(DEFAULT_GLOW_VERTEX_SHADER, DEFAULT_GLOW_FRAGMENT_SHADER);
		return blackShader;
	}

	/**
	 * A blend mode with no fragment mapping returns null and leaves blendModeShaderCache
	 * unchanged.
	 */
	public Shader getShaderForBlendMode(Scene.BlendMode blendMode) {
		if (blendModeShaderCache.containsKey(blendMode)) return blendModeShaderCache.get(blendMode);
		String vertexShader = fullscreenVertexShader;
		String fragmentShader = fullscreenFragmentShaderForBlendMode.get(blendMode);
		if (vertexShader != null && fragmentShader != null) {
			blendModeShaderCache.put(blendMode, loadShader(vertexShader, fragmentShader));
			return blendModeShaderCache.get(blendMode);
		}
		return null;
	}

}
