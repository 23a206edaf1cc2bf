/*
 * Loads actors from JSON asset configs and builds each one from a skeleton plus named mesh
 * components, with optional texture, shader and glow shader. loadActorConfig parses a config once
 * and caches it; the actor loaders then fetch the skeleton and each component's assets. loadActor
 * loads everything on the calling GL thread and throws on the first failure. loadActorAsync
 * returns a partly loaded actor at once: file reads run on single-thread pools, GPU transfers are
 * queued back to the GL thread, and a countdown latch counts how many loads must report. Meshes,
 * skeletons and configs are cached by filename under the ModelManager.class lock, which the
 * background tasks also take.
 */
package ata.stingray.stargazer.managers;

import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.AssetLoader;
import ata.stingray.stargazer.common.AsyncCallback;
import ata.stingray.stargazer.common.AsyncCountdownCallback;
import ata.stingray.stargazer.common.ErrorableCountdownLatch;
import ata.stingray.stargazer.common.GLEventQueueInterface;
import ata.stingray.stargazer.common.LatchedCallbackTask;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.common.Utils;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Mesh;
import ata.stingray.stargazer.objects.Shader;
import ata.stingray.stargazer.objects.Skeleton;
import ata.stingray.stargazer.objects.Texture;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Obtained only through getInstance, since the constructor is private; all caches and pools below
 * belong to that one instance.
 */
public class ModelManager extends SingletonManager {
    /**
     * With core and maximum size both 1, zero keep-alive and an unbounded deque, each pool runs
     * its tasks one at a time in the order they were submitted.
     */
    private static final int THREAD_POOL_SIZE = 1;
    /**
     * The actor, mesh and skeleton pools are separate, so the actor task never holds up the mesh
     * or skeleton queues.
     */
    private ThreadPoolExecutor ACTOR_THREAD_POOL = null;
    private ThreadPoolExecutor MESH_THREAD_POOL = null;
    private ThreadPoolExecutor SKELETON_THREAD_POOL = null;

    /**
     * All three caches are keyed by asset filename and are read or written only inside
     * synchronized (ModelManager.class), including removals made by the loader tasks.
     */
    private HashMap<String, ActorConfig> actorConfigCache = new HashMap<>();
    private SimpleArrayMap<String, Mesh> meshCache = new SimpleArrayMap<>();
    private HashMap<String, Skeleton> skeletonCache = new HashMap<>();

    /**
     * JSON keys read by loadActorConfig; the upper-case ones name object sections, and the
     * lower-case ones name per-component or skeleton values.
     */
    static final String SKELETON_KEY = "SKELETON",
            MESHES_KEY = "MESHES",
            SKELETON_FILE_KEY = "skeleton_file",
            MESH_BONE_KEY = "bone",
            MESH_VERTEX_SHADER_KEY = "vertex_shader",
            MESH_FRAGMENT_SHADER_KEY = "fragment_shader",
            MESH_GLOW_VERTEX_SHADER_KEY = "glow_vertex_shader",
            MESH_GLOW_FRAGMENT_SHADER_KEY = "glow_fragment_shader",
            MESH_SHADER_VALUES_KEY = "SHADER_VALUES",
            MESH_FILE_KEY = "mesh_file",
            MESH_TEXTURE_FILE_KEY = "texture_file",
            MESH_MIPMAP_KEY = "mipmap_enabled",
            MESH_RENDER_PRIORITY_KEY = "render_priority",
            MESH_RENDER_BACKFACES_KEY = "render_backfaces",
            MESH_CONVEX_TRANSPARENT_SHELL_KEY = "convex_transparent_shell",
            MESH_VISIBLE_KEY = "visible",
            MESH_SOLIDITY_KEY = "solid",
            MESH_ANIMATION_FRAME_DURATION_KEY = "animation_frame_duration",
            CONFIGURABLES_KEY = "CONFIGURABLES";

    /**
     * The null checks always pass on a fresh instance, so each constructor call creates all three
     * pools.
     */
    private ModelManager() {
        if(MESH_THREAD_POOL == null) {
            MESH_THREAD_POOL = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
        }
        if(SKELETON_THREAD_POOL == null) {
            SKELETON_THREAD_POOL = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
        }
        if(ACTOR_THREAD_POOL == null) {
            ACTOR_THREAD_POOL = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
        }
    }

    public static ModelManager getInstance(){
        return (ModelManager) getInstanceOfClass(ModelManager.class);
    }

    /**
     * Blocks until asset is loaded
     * Should be called on GL Thread
     * @param configFileName Name of JSON config file
     * @return the requested {@link ata.stingray.stargazer.objects.Actor}
     * @throws ata.stingray.stargazer.common.AssetLoadException
     */
    public Actor loadActor(String configFileName) throws AssetLoadException {
        Actor actor;
        try {
            // The config comes from the cache after the first parse of this file, so edits to the
            // JSON asset are not seen until clearActorConfigCache is called.
            ActorConfig config = loadActorConfig(configFileName);
            actor = new Actor();

            // A failed skeleton load throws here, before any component is attached, and goes
            // straight to the outer catch.
            Skeleton skeleton = loadSkeleton(config.skeletonFilename);
            actor.attachSkeleton(skeleton);

            // Components are attached in config order; any one failure aborts the whole actor and
            // the partly built Actor is dropped, though meshes already loaded stay cached.
            ArrayList<ActorConfigMeshComponent> components = config.getComponents();
            for (int i = 0; i < components.size(); i++) {
                ActorConfigMeshComponent component = components.get(i);
                Mesh mesh;
                try {
                    mesh = loadMesh(component.meshFilename);
                } catch (AssetLoadException e) {
                    // The mesh name is logged here and the same exception is rethrown, so the
                    // outer catch also logs the actor name.
                    Crashlytics.setString("ModelManager.java", "Unable to load mesh:"+component.meshFilename);
                    Log.e("ModelManager", "Unable to load mesh:"+component.meshFilename);
                    throw e;
                }
                Texture texture;
                try {
                    // A component with no texture_file gets a null texture instead of a load
                    // attempt.
                    texture = component.textureFilename == null ? null : TextureManager.getInstance().loadTexture(component.textureFilename, component.mipmapEnabled);
                } catch (AssetLoadException e) {
                    Crashlytics.setString("ModelManager.java", "Unable to load texture:"+component.textureFilename);
                    Log.e("ModelManager", "Unable to load texture:"+component.textureFilename);
                    throw e;
                }
                Shader shader = null;
                // A shader is built only when both the vertex and fragment filenames are set; with
                // only one set, the component gets a null shader. The glow shader follows the same
                // rule.
                if (component.vertexShaderFilename != null && component.fragmentShaderFilename != null)
                    shader = ShaderManager.getInstance().loadShader(component.vertexShaderFilename, component.fragmentShaderFilename);

                Shader glowShader = null;
                if (component.glowVertexShaderFilename != null && component.glowFragmentShaderFilename != null)
                    glowShader = ShaderManager.getInstance().loadShader(component.glowVertexShaderFilename, component.glowFragmentShaderFilename);

                // Every value read from the config is passed through unchanged, including the
                // defaults loadActorConfig filled in for missing keys.
                actor.attachComponent(component.componentName, mesh, texture, shader, component.boneName,
                        component.defaultShaderValues, component.defaultVisibility, component.solid, component.renderPriority,
                        component.renderBackfaces, component.convexTransparentShell, component.frameDuration, glowShader);
            }

            //Link configurables
            actor.linkConfigurables(config.configurables);

        } catch (AssetLoadException e) {
            // Logs the actor name and rethrows, so callers always get an AssetLoadException for
            // any failed asset in this actor.
            Crashlytics.setString("ModelManager.java", "Unable to load actor:"+configFileName);
            Log.e("ModelManager", "Unable to load actor:"+configFileName);
            throw e;
        }
        return actor;
    }


    /**
     * Returns the requested Actor; Notifies caller thru callback once loading file IO is complete.
     * Once Actor assets are loaded into GPU, actor is ready to be used.
     * @param configFileName Name of JSON config file
     * @param callback callback to be called once the Actor is ready to be used
     * @return the requested {@link ata.stingray.stargazer.objects.Actor} - May not be ready to use when returned.
     */
    public Actor loadActorAsync(String configFileName, AsyncCallback callback) {
        // Unlike loadActor, this returns null instead of throwing when loading fails.
        Actor actor;
        try{
            ActorConfig config = loadActorConfig(configFileName);
            actor = new Actor();

            // The count comes from ActorConfig: one for the skeleton, plus one per component mesh
            // and one per component texture. For example, a skeleton and two components where only
            // one has a texture gives 1 + 2 + 1 = 4.
            ErrorableCountdownLatch countdownLatch = new ErrorableCountdownLatch(config.getNumComponents());
            AsyncCountdownCallback countdownCallback = new AsyncCountdownCallback(countdownLatch);
            // The caller's callback goes only to this task with the actor and latch; the
            // individual loads below get countdownCallback, which wraps the same latch.
            LatchedCallbackTask latchedCallbackTask = new LatchedCallbackTask(actor, countdownLatch, callback);

            // This task is queued before any skeleton, mesh or texture load is started, and it
            // runs on the actor pool, apart from the pools those loads use.
            ACTOR_THREAD_POOL.execute(latchedCallbackTask);

            // The skeleton is attached at once, even if it is still loading; its readiness is
            // reported only through countdownCallback.
            Skeleton skeleton = loadSkeletonAsync(config.skeletonFilename, countdownCallback);
            actor.attachSkeleton(skeleton);

            ArrayList<ActorConfigMeshComponent> components = config.getComponents();
            for(int i = 0; i < components.size(); i++){
                ActorConfigMeshComponent component = components.get(i);
                // The mesh may not yet be on the GPU; on a cache hit the callback is still
                // reported, so each mesh counts toward the latch exactly once per call.
                Mesh mesh = loadMeshAsync(component.meshFilename, countdownCallback);
                // Textures report through countdownCallback too, matching the extra count added
                // for each texture filename in ActorConfig.addComponent.
                Texture texture = component.textureFilename == null ? null : TextureManager.getInstance().loadTextureAsync(
                        component.textureFilename, component.mipmapEnabled, countdownCallback);
                Shader shader = null;
                // Shaders get a null callback, so shader loading is not counted by the latch.
                if(component.vertexShaderFilename != null && component.fragmentShaderFilename != null)
                    shader = ShaderManager.getInstance().loadShaderAsync(component.vertexShaderFilename,
                            component.fragmentShaderFilename, null);

                Shader glowShader = null;
                // The glow shader uses the blocking loadShader even on this path, so this call
                // waits for it, and its AssetLoadException reaches the catch below.
                if (component.glowVertexShaderFilename != null && component.glowFragmentShaderFilename != null)
                    glowShader = ShaderManager.getInstance().loadShader(component.glowVertexShaderFilename, component.glowFragmentShaderFilename);

                actor.attachComponent(component.componentName, mesh, texture, shader, component.boneName,
                        component.defaultShaderValues, component.defaultVisibility, component.solid, component.renderPriority,
                        component.renderBackfaces, component.convexTransparentShell, component.frameDuration, glowShader);

            }

            // Configurables are linked right away, since they only name components that have
            // already been attached above.
            actor.linkConfigurables(config.configurables);

        }catch(AssetLoadException e){
            // When loadActorConfig throws, nothing has been queued yet, so the null return is the
            // only sign of failure.
            Crashlytics.setString("ModelManager.java", "Unable to load actor:"+configFileName);
            Log.e("ModelManager", "Unable to load actor:"+configFileName);
            actor = null;
        }
        return actor;
    }

    /**
     * Returns the requested Mesh; Blocks until Mesh is loaded into GPU.
     * NOTE: this method will ONLY return a mesh loaded into the GPU.
     * Meaning the caller thread MUST be GL thread
     * @param filename filename of mesh file to be loaded
     * @return Mesh
     * @throws ata.stingray.stargazer.common.AssetLoadException
     */
    private Mesh loadMesh(String filename) throws AssetLoadException{
        // A cache hit is returned even when that mesh was created by loadMeshAsync and may still
        // be loading.
        Mesh mesh = cacheGetMesh(filename);
        if(mesh != null) return mesh;

        // The file read and GPU transfer both run before the error check, so a failure in either
        // one shows up only through hasError.
        mesh = new Mesh(filename);
        mesh.loadFromFile();
        mesh.transferToGPU();

        // On failure nothing is cached or registered, so a later call tries the file again.
        if (mesh.hasError())
            throw new AssetLoadException(mesh.getError());

        cacheSetMesh(filename, mesh);

        // Only meshes that loaded without error are registered with ReloadManager on this path.
        ReloadManager.getInstance().registerAssetForReloading(mesh);

        return mesh;
    }

    /**
     * Returns the requested Mesh; Following receipt of this reference, caller may continue using it.
     * Caller is notified, thru callback once the Mesh is loaded into the GPU.
     * NOTE: this method may return a mesh which has not been loaded into the GPU
     * Yet, THIS METHOD MUST BE CALLED ON THE GL_THREAD
     * @param filename filename of mesh file to be loaded
     * @param callback call to be called after Mesh is loaded into GPU
     * @return Mesh
     */
    private Mesh loadMeshAsync(String filename, AsyncCallback callback){
        Mesh mesh = cacheGetMesh(filename);
        // On a cache hit the callback is reported from the mesh worker, after any earlier load of
        // that mesh has run there, so it reflects that load's result.
        if(mesh != null){
            if(callback!= null) {
                MESH_THREAD_POOL.execute(callback.reportTask(mesh));
            }
            return mesh;
        }

        // The mesh is cached and registered before loading begins, so requests made during the
        // load get this same instance instead of starting a second load.
        mesh = new Mesh(filename);
        cacheSetMesh(filename, mesh);
        ReloadManager.getInstance().registerAssetForReloading(mesh);

        // With one mesh worker, loads and cache-hit reports for meshes run strictly in the order
        // they were queued.
        MeshLoaderAsyncTask meshLoaderAsyncTask = new MeshLoaderAsyncTask(mesh, filename, callback);
        MESH_THREAD_POOL.execute(meshLoaderAsyncTask);

        return mesh;
    }

    /**
     * Runs on the mesh pool: it reads the file off the GL thread, then hands the GPU transfer to
     * the GL thread.
     */
    private class MeshLoaderAsyncTask implements Runnable {

        private Mesh mesh;
        private String meshFile;
        private AsyncCallback callback;

        public MeshLoaderAsyncTask(Mesh mesh, String meshFile, AsyncCallback callback) {
            this.mesh = mesh;
            this.meshFile = meshFile;
            this.callback = callback;
        }

        @Override
        public void run() {
            // File reading happens on the worker thread; errors from it are recorded on the mesh
            // and checked through hasError, not thrown.
            mesh.loadFromFile();
            if (mesh.hasError()) {
                Exception e = mesh.getError();
                Crashlytics.log(Log.ERROR, "MESH LOAD","Unable to load mesh " + meshFile + ": " + e.toString());
                // The entry is removed only if it is still this exact instance, so a mesh cached
                // again under the same filename is not evicted by a stale failure.
                synchronized (ModelManager.class) {
                    if (meshCache.get(meshFile) == mesh) meshCache.remove(meshFile);
                }
                if (callback != null) callback.onError(e, mesh);
            } else {
                // transferToGPU has to run on the GL thread, so it is queued there, and onFinish
                // is called only after the transfer.
                GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        mesh.transferToGPU();
                        if(callback != null) callback.onFinish(mesh);
                    }
                });
            }
        }
    }


    /**
     * Returns the requested Skeleton; Blocks until Skeleton is loaded into GPU.
     * NOTE: this method will ONLY return a Skeleton loaded into the GPU.
     * Meaning the caller thread MUST be GL thread
     * @param filename filename of skeleton file to be loaded
     * @return Skeleton
     * @throws ata.stingray.stargazer.common.AssetLoadException
     */
    private Skeleton loadSkeleton(String filename) throws AssetLoadException{
        // Same pattern as loadMesh; a cached skeleton may be one that loadSkeletonAsync is still
        // loading.
        Skeleton skeleton = cacheGetSkeleton(filename);
        if(skeleton != null) return skeleton;

        // Unlike loadMesh, the skeleton is not registered with ReloadManager here.
        skeleton = new Skeleton(filename);
        skeleton.loadFromFile();
        skeleton.transferToGPU();

        if (skeleton.hasError())
            throw new AssetLoadException(skeleton.getError());

        cacheSetSkeleton(filename, skeleton);

        return skeleton;
    }

    /**
     * Returns the skeleton at once, possibly still unloaded; the callback, if given, is told once
     * loading finishes or fails.
     */
    private Skeleton loadSkeletonAsync(String filename, AsyncCallback callback) {
        Skeleton skeleton = cacheGetSkeleton(filename);
        // A cache hit is reported from the skeleton worker, after any earlier load already queued
        // there has run.
        if(skeleton != null){
            if(callback != null) {
                SKELETON_THREAD_POOL.execute(callback.reportTask(skeleton));
            }
            return skeleton;
        }

        // Cached before loading for the same reason as in loadMeshAsync: concurrent requests share
        // one instance.
        skeleton = new Skeleton(filename);
        cacheSetSkeleton(filename, skeleton);

        SkeletonLoaderAsyncTask skeletonLoaderAsyncTask = new SkeletonLoaderAsyncTask(skeleton, filename, callback);
        SKELETON_THREAD_POOL.execute(skeletonLoaderAsyncTask);

        return skeleton;
    }

    /**
     * Runs on the skeleton pool; this task never calls transferToGPU, it only reads the file and
     * reports.
     */
    private class SkeletonLoaderAsyncTask implements Runnable {

        private Skeleton skeleton;
        private String skeletonFile;
        private AsyncCallback callback;

        public SkeletonLoaderAsyncTask(Skeleton skeleton, String skeletonFile, AsyncCallback callback) {
            this.skeleton = skeleton;
            this.skeletonFile = skeletonFile;
            this.callback = callback;
        }

        @Override
        public void run() {
            skeleton.loadFromFile();
            if(skeleton.hasError()){
                Exception e = skeleton.getError();
                Log.e("SKELETON LOAD","Unable to load skeleton " + skeletonFile + ": " + e.toString());
                // The identity check keeps a newer skeleton cached under the same filename from
                // being removed.
                synchronized (ModelManager.class) {
                    if (skeletonCache.get(skeletonFile) == skeleton) skeletonCache.remove(skeletonFile);
                }
                if(callback != null) callback.onError(e, skeleton);
            }
            else{
                // On success, onFinish runs on the GL thread; with no callback nothing is queued.
                if(callback != null) {
                    GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(skeleton);
                        }
                    });
                }
            }
        }
    }

    /**
     * Parses the actor JSON into an ActorConfig and caches it; every JSONException or IOException
     * is wrapped in AssetLoadException, so a bad config never produces a partial cache entry.
     */
    private ActorConfig loadActorConfig(String configFileName) throws AssetLoadException {
        InputStream stream = null;
        try {
            // A cache hit returns before any stream is opened, so the finally block has nothing to
            // close.
            ActorConfig config = cacheGetActorConfig(configFileName);
            if (config != null) return config;

            config = new ActorConfig(configFileName);

            stream = AssetLoader.getAssetLoader().assetToInputStream(configFileName);

            JSONTokener tokener = new JSONTokener(Utils.getStreamContentsAsString(stream));
            // The cast expects the file's top-level value to be an object; SKELETON, MESHES and
            // CONFIGURABLES are all required, since getJSONObject throws JSONException when a key
            // is missing.
            JSONObject configFile = (JSONObject) tokener.nextValue();

            JSONObject skeleton = configFile.getJSONObject(SKELETON_KEY);
            JSONObject meshes = configFile.getJSONObject(MESHES_KEY);
            JSONObject configurables = configFile.getJSONObject(CONFIGURABLES_KEY);

            String skeletonFilename = skeleton.getString(SKELETON_FILE_KEY);
            config.setSkeletonFilename(skeletonFilename);

            // Each key under MESHES becomes a component name; mesh_file, bone and SHADER_VALUES
            // are required for each one.
            Iterator<String> componentNames = meshes.keys();
            while(componentNames.hasNext()){
                String componentName = componentNames.next();

                JSONObject componentJSONObject = meshes.getJSONObject(componentName);

                String meshFilename = componentJSONObject.getString(MESH_FILE_KEY);

                // isNull is true for a missing key or an explicit JSON null, so either one leaves
                // the texture and shader filenames null.
                String textureFilename = null;
                if(!componentJSONObject.isNull(MESH_TEXTURE_FILE_KEY))
                    textureFilename = componentJSONObject.getString(MESH_TEXTURE_FILE_KEY);

                String boneName = componentJSONObject.getString(MESH_BONE_KEY);

                String vertexShaderFilename = null;
                if(!componentJSONObject.isNull(MESH_VERTEX_SHADER_KEY))
                    vertexShaderFilename = componentJSONObject.getString(MESH_VERTEX_SHADER_KEY);

                String fragmentShaderFilename = null;
                if(!componentJSONObject.isNull(MESH_FRAGMENT_SHADER_KEY))
                    fragmentShaderFilename = componentJSONObject.getString(MESH_FRAGMENT_SHADER_KEY);

                // SHADER_VALUES maps each uniform name to an array of numbers; for example,
                // "tint": [1, 0.5, 0] becomes a UniformValue holding float[]{1f, 0.5f, 0f}. An
                // empty object gives an empty map.
                SimpleArrayMap<String, UniformValue> defaultShaderValues = new SimpleArrayMap<>();
                JSONObject shaderValuesJSONObject = componentJSONObject.getJSONObject(MESH_SHADER_VALUES_KEY);

                Iterator<String> shaderValueNames = shaderValuesJSONObject.keys();
                while(shaderValueNames.hasNext()){
                    String name = shaderValueNames.next();

                    JSONArray valueJSONArray = shaderValuesJSONObject.getJSONArray(name);
                    int length = valueJSONArray.length();
                    float[] value = new float[length];

                    for(int i = 0; i < length; i++){
                        value[i] = (float)valueJSONArray.getDouble(i);
                    }

                    defaultShaderValues.put(name, new UniformValue(value));
                }

                // Defaults for optional keys: mipmapped, visible, solid, front faces only, not a
                // convex transparent shell, priority 0 and 100 per animation frame.
                boolean mipmapEnabled = true;
                boolean defaultVisibility = true;
                boolean renderBackBaces = false;
                boolean convexTransparentShell = false;
                boolean solidity = true;
                Float renderPriority = 0.f;
                int frameDuration = 100;

                String glowVertexShaderFilename = null;
                String glowFragmentShaderFilename = null;

                // These keys are checked with has, not isNull, so a key that is present but set to
                // JSON null fails in getBoolean, getDouble or getInt and rejects the whole config.
                if(componentJSONObject.has(MESH_MIPMAP_KEY)){
                    mipmapEnabled = componentJSONObject.getBoolean(MESH_MIPMAP_KEY);
                }
                if(componentJSONObject.has(MESH_VISIBLE_KEY)){
                    defaultVisibility = componentJSONObject.getBoolean(MESH_VISIBLE_KEY);
                }
                if(componentJSONObject.has(MESH_RENDER_PRIORITY_KEY)){
                    renderPriority = (float)componentJSONObject.getDouble(MESH_RENDER_PRIORITY_KEY);
                }
                if(componentJSONObject.has(MESH_RENDER_BACKFACES_KEY)){
                    renderBackBaces = componentJSONObject.getBoolean(MESH_RENDER_BACKFACES_KEY);
                }
                if(componentJSONObject.has(MESH_CONVEX_TRANSPARENT_SHELL_KEY)){
                    convexTransparentShell = componentJSONObject.getBoolean(MESH_CONVEX_TRANSPARENT_SHELL_KEY);
                }
                if(componentJSONObject.has(MESH_SOLIDITY_KEY)){
                    solidity = componentJSONObject.getBoolean(MESH_SOLIDITY_KEY);
                }
                if(componentJSONObject.has(MESH_ANIMATION_FRAME_DURATION_KEY)){
                    frameDuration = componentJSONObject.getInt(MESH_ANIMATION_FRAME_DURATION_KEY);
                }
                // Glow shaders are read only when present; ActorConfig does not count them toward
                // the latch.
                if(componentJSONObject.has(MESH_GLOW_VERTEX_SHADER_KEY)){
                    glowVertexShaderFilename = componentJSONObject.getString(MESH_GLOW_VERTEX_SHADER_KEY);
                }
                if(componentJSONObject.has(MESH_GLOW_FRAGMENT_SHADER_KEY)){
                    glowFragmentShaderFilename = componentJSONObject.getString(MESH_GLOW_FRAGMENT_SHADER_KEY);
                }

                // addComponent also raises the config's pending-load count for the mesh and for a
                // texture when one is set.
                config.addComponent(componentName, meshFilename, textureFilename, boneName, vertexShaderFilename, fragmentShaderFilename,
                        defaultShaderValues, mipmapEnabled, defaultVisibility, solidity, renderPriority, renderBackBaces, convexTransparentShell,
                        frameDuration, glowVertexShaderFilename, glowFragmentShaderFilename);
            }

            //Load configurables
            Iterator<String> configurableNames = configurables.keys();
            while(configurableNames.hasNext()){
                String configurableName = configurableNames.next();

                // Each configurable maps to an array of component names, kept in array order.
                JSONArray possibleObjects = configurables.getJSONArray(configurableName);

                int numPossibilities = possibleObjects.length();
                ArrayList<String> componentNamesList = new ArrayList<>();
                for(int i = 0; i < numPossibilities; i++){
                    String componentName = possibleObjects.getString(i);
                    componentNamesList.add(componentName);
                }

                config.addConfigurable(configurableName, componentNamesList);
            }

            // Closing here and then nulling the reference keeps the finally block from closing the
            // stream a second time.
            stream.close();
            stream = null;

            // The config is cached only after a full parse, so a file that failed will be parsed
            // again on the next request.
            cacheSetActorConfig(configFileName, config);
            return config;
        } catch (JSONException e) {
            Crashlytics.setString("ModelManager.java", "Unable to load actor" + configFileName +" : Invalid JSON : " + e);
            Log.e("ModelManager", "Unable to load actor" + configFileName +" : Invalid JSON : " + e);
            throw new AssetLoadException(e);
        } catch (IOException e) {
            Crashlytics.setString("ModelManager.java","Unable to load actor" + configFileName +" : IOException");
            Log.e("ModelManager","Unable to load actor" + configFileName +" : IOException");
            throw new AssetLoadException(e);
        } finally {
            // Runs only when an exception left the stream open; a close failure here is dropped so
            // the original exception is what propagates.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Accessor method for meshCache.
     * @param key filename of mesh
     * @param value Mesh object
     */
    protected synchronized  void cacheSetMesh(String key, Mesh value){
        // The method lock alone would not be enough, because the loader tasks write the caches
        // under the ModelManager.class lock, so every accessor takes that lock as well.
        synchronized (ModelManager.class) {
            meshCache.put(key, value);
        }
    }

    /**
     * Accessor method for meshCache.
     * @param key filename of mesh
     * @return Mesh If mesh not cached, null
     */
    protected synchronized Mesh cacheGetMesh(String key){
        synchronized (ModelManager.class) {
            // Returns null for a key that is not cached.
            if (meshCache.containsKey(key))
                return meshCache.get(key);
            return null;
        }
    }

    /**
     * Accessor method for skeletonCache.
     * @param key filename of Skeleton
     * @param value Skeleton object
     */
    protected synchronized  void cacheSetSkeleton(String key, Skeleton value){
        synchronized (ModelManager.class) {
            skeletonCache.put(key, value);
        }
    }

    /**
     * Accessor method for skeletonCache
     * @param key filename of skeleton
     * @return Skeleton.  If skeleton not cached, null
     */
    protected synchronized Skeleton cacheGetSkeleton(String key){
        synchronized (ModelManager.class) {
            if (skeletonCache.containsKey(key))
                return skeletonCache.get(key);
            return null;
        }
    }

    /**
     * Accessor method for actorConfigCache
     * @param key filename of actor config
     * @param value ActorConfig object
     */
    protected synchronized void cacheSetActorConfig(String key, ActorConfig value){
        synchronized (ModelManager.class) {
            actorConfigCache.put(key, value);
        }
    }

    /**
     * Accessor method for actorConfigCache
     * @param key filename of actor config
     * @return ActorConfig.  If actor config not cached, null
     */
    protected synchronized ActorConfig cacheGetActorConfig(String key){
        synchronized (ModelManager.class) {
            if (actorConfigCache.containsKey(key))
                return actorConfigCache.get(key);
            return null;
        }
    }

    /**
     * Clears the mesh cache
     */
    public synchronized void clearMeshCache(){
        synchronized (ModelManager.class) {
            meshCache.clear();
        }
    }

    /**
     * Clears the skeleton cache;
     */
    public synchronized void clearSkeletonCache(){
        synchronized (ModelManager.class) {
            skeletonCache.clear();
        }
    }

    /**
     * Clears Actor config cache
     */
    public synchronized void clearActorConfigCache() {
        synchronized (ModelManager.class) {
            actorConfigCache.clear();
        }
    }

    /**
     * Clears all cached assets
     */
    public synchronized void clearAllCache() {
        // The nested clear calls take the same two locks again, which Java monitors allow, so all
        // three caches are cleared while the class lock is held.
        synchronized (ModelManager.class) {
            clearMeshCache();
            clearSkeletonCache();
            clearActorConfigCache();
        }
    }

    /**
     * Parsed form of one actor JSON file, shared through actorConfigCache by every actor built
     * from that file.
     */
    private static class ActorConfig {

        final String filename;
        private String skeletonFilename;
        private ArrayList<ActorConfigMeshComponent> components;
        private SimpleArrayMap<String, ArrayList<String>> configurables;
        /**
         * Counts the loads in loadActorAsync that report through the latch: the skeleton, each
         * non-null mesh filename and each non-null texture filename.
         */
        private int numComponents;

        public ActorConfig(String filename) {
            components = new ArrayList<>();
            configurables = new SimpleArrayMap<>();
            this.filename = filename;
            numComponents = 0;
        }

        /**
         * Adds the skeleton's count, so this should be called once per config, which is what
         * loadActorConfig does.
         */
        public void setSkeletonFilename(String skeletonFilename){
            this.skeletonFilename = skeletonFilename;
            numComponents++;
        }
        public void addComponent(final String componentName, final String meshFilename, final String textureFilename, final String boneName, final String vertexShaderFilename,
                                 final String fragmentShaderFilename, final SimpleArrayMap<String, UniformValue> defaultShaderValues, boolean mipmapEnabled, boolean defaultVisibility, boolean solidity,
                                 Float renderPriority, boolean renderBackfaces, boolean convexTransparentShell, int frameDuration,
                                 String glowVertexShaderFilename, String glowFragmentShaderFilename){
            components.add(new ActorConfigMeshComponent(componentName, meshFilename, textureFilename, boneName, vertexShaderFilename, fragmentShaderFilename,
                    defaultShaderValues, mipmapEnabled, defaultVisibility, solidity, renderPriority, renderBackfaces, convexTransparentShell,
                    frameDuration, glowVertexShaderFilename, glowFragmentShaderFilename));
            // mesh_file comes from getString, so it is never null here, and every component adds
            // at least one to the count.
            if (meshFilename != null) numComponents++;
            if (textureFilename != null) numComponents++;
        }
        public void addConfigurable(String key, ArrayList<String> value){
            configurables.put(key, value);
        }

        public String getSkeletonFilename() {
            return skeletonFilename;
        }
        public final ArrayList<ActorConfigMeshComponent> getComponents(){
            return components;
        }
        public int getNumComponents() {
            return numComponents;
        }
        public final SimpleArrayMap<String, ArrayList<String>> getConfigurables(){
            return configurables;
        }

    }

    /**
     * Immutable record of one component's settings; the shader-value map is stored as given, not
     * copied, so it is shared with anything else that holds it.
     */
    private static class ActorConfigMeshComponent {
        final String meshFilename;
        final String textureFilename;
        final String componentName;
        final String boneName;
        final String vertexShaderFilename;
        final String fragmentShaderFilename;
        final String glowVertexShaderFilename;
        final String glowFragmentShaderFilename;
        final SimpleArrayMap<String, UniformValue> defaultShaderValues;
        final boolean mipmapEnabled;
        final boolean defaultVisibility;
        final boolean solid;
        final Float renderPriority;
        final boolean renderBackfaces;
        final boolean convexTransparentShell;
        final int frameDuration;

        public ActorConfigMeshComponent(String componentName, String meshFilename, String textureFileName, String boneName, String vertexShaderFilename, String fragmentShaderFilename,
                                        SimpleArrayMap<String, UniformValue> defaultShaderValues, boolean mipmapEnabled, boolean defaultVisibility, boolean solid,
                                        Float renderPriority, boolean renderBackfaces, boolean convexTransparentShell, int frameDuration,
                                        String glowVertexShaderFilename, String glowFragmentShaderFilename) {
            this.meshFilename = meshFilename;
            this.textureFilename = textureFileName;
            this.componentName = componentName;
            this.boneName = boneName;
            this.vertexShaderFilename = vertexShaderFilename;
            this.fragmentShaderFilename = fragmentShaderFilename;
            this.defaultShaderValues = defaultShaderValues;
            this.mipmapEnabled = mipmapEnabled;
            this.defaultVisibility = defaultVisibility;
            this.renderPriority = renderPriority;
            this.renderBackfaces = renderBackfaces;
            this.convexTransparentShell = convexTransparentShell;
            this.solid = solid;
            this.frameDuration = frameDuration;
            this.glowVertexShaderFilename = glowVertexShaderFilename;
            this.glowFragmentShaderFilename = glowFragmentShaderFilename;
        }
    }
}
