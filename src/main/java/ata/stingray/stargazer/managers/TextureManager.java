package ata.stingray.stargazer.managers;

import android.opengl.GLES20;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.AsyncCallback;
import ata.stingray.stargazer.common.GLEventQueueInterface;
import ata.stingray.stargazer.objects.AnimatedTexture;
import ata.stingray.stargazer.objects.Texture;

import com.crashlytics.android.Crashlytics;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handle loading and caching of textures.
 *
 */
public class TextureManager extends SingletonManager
{
    private static final int THREAD_POOL_SIZE = 1;
    private ThreadPoolExecutor THREAD_POOL = null;

    private SimpleArrayMap<String, Texture> textureCache = null;

    /**
     * Default constructor
     */
    private TextureManager()
    {
        if (this.textureCache == null)
        {
            this.textureCache = new SimpleArrayMap<String, Texture>();
        }

        if (this.THREAD_POOL == null)
        {
            // One worker and an effectively unbounded queue mean background file loads run one at
            // a time, in submission order, and execute() does not reject for capacity.
            this.THREAD_POOL = new ThreadPoolExecutor(TextureManager.THREAD_POOL_SIZE, TextureManager.THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque());
        }
    }

    /**
     * Get the TextureManager instance responsible for texture loading/unloading
     */
    public static TextureManager getInstance()
    {
        return (TextureManager) SingletonManager.getInstanceOfClass(TextureManager.class);
    }

    /**
     * Create and return a texture ID.
     *
     * NOTE: Must be called on thread with GL context.
     *
     * @return integer referencing the new texture.
     */
    public synchronized int reserveTextureID()
    {
        // Both the instance monitor and the class lock are held.
        synchronized (TextureManager.class)
        {
            int[] textureIds = new int[1];
            GLES20.glGenTextures(1, textureIds, 0);
            // The new name is bound at once, which occupies a unit and may evict another texture
            // from TextureBinder's round-robin.
            TextureBinder.getInstance().bindTextureToAnySlot(textureIds[0]);
            return textureIds[0];
        }
    }

    /**
     * Caching methods
     */

    private String generateCacheKey(String filename, boolean generateMipmap, boolean repeatTexture)
    {
        // Both flags are part of the key, so the same file with different flags is cached
        // separately, e.g. "sky.png:true:false".
        return filename + ":" + generateMipmap + ":" + repeatTexture;
    }

    protected synchronized void cacheSet(String filename, boolean generateMipmap, boolean repeatTexture, Texture value)
    {
        synchronized (TextureManager.class)
        {
            this.textureCache.put(this.generateCacheKey(filename, generateMipmap, repeatTexture), value);
        }
    }

    protected synchronized Texture cacheGet(String filename, boolean generateMipmap, boolean repeatTexture)
    {
        synchronized (TextureManager.class)
        {
            Texture value = null;
            String key = this.generateCacheKey(filename, generateMipmap, repeatTexture);
            if (this.textureCache.containsKey(key))
            {
                value = this.textureCache.get(key);
            }
            
            // Null means a miss. A stored null value would look the same.
            return value;
        }
    }

    protected synchronized void cacheRemove(String filename, boolean generateMipmap, boolean repeatTexture)
    {
        synchronized (TextureManager.class)
        {
            this.textureCache.remove(this.generateCacheKey(filename, generateMipmap, repeatTexture));
        }
    }
    
    public synchronized void clearCache()
    {
        synchronized (TextureManager.class)
        {
            this.textureCache.clear();
        }
    }

    /**
     * Loading methods
     */

    /**
     * Load a texture on the current thread.
     *
     * Expects that the current thread shares GL contexts.
     *
     * @param filename the base filename of the texture
     * @return the texture loaded according to our parameters
     * @throws AssetLoadException
     *
     */
    public Texture loadTexture(String filename) throws AssetLoadException
    {
        return this.loadTexture(filename, false);
    }

    /**
     * Load a texture on the current thread.
     *
     * Expects that the current thread shares GL contexts.
     *
     * @param filename the base filename of the texture
     * @param generateMipmap whether to generate mipmap for texture
     * @return the texture loaded according to our parameters
     * @throws AssetLoadException
     *
     */
    public Texture loadTexture(String filename, boolean generateMipmap) throws AssetLoadException
    {
        return this.loadTexture(filename, generateMipmap, true);
    }

    /**
     * Load a texture on the current thread.
     *
     * Expects that the current thread shares GL contexts.
     *
     * @param filename the base filename of the texture (".json" for animated texture)
     * @param generateMipmap whether to generate mipmap for texture
     * @param repeatTexture whether to repeat texture
     * @return the texture loaded according to our parameters
     * @throws AssetLoadException
     *
     */
    public Texture loadTexture(String filename, boolean generateMipmap, boolean repeatTexture) throws AssetLoadException
    {
        Texture texture = this.cacheGet(filename, generateMipmap, repeatTexture);

        if (texture == null)
        {
            // The match is anchored to the end of the name: "a.json" gives an AnimatedTexture,
            // while "a.json.png" gives a Texture.
            Matcher match = Pattern.compile("\\.json$").matcher(filename);
            if (match.find())
            {
                texture = new AnimatedTexture(filename);
            }
            else
            {
                texture = new Texture(filename);
            }
            
            texture.loadFromFile();
            // The mipmap and repeat flags are set after the file load and before transferToGPU.
            texture.setGenerateMipmap(generateMipmap);
            texture.setRepeatTexture(repeatTexture);
            texture.transferToGPU();

            // The error is checked only after the GPU transfer. A failed texture is neither cached
            // nor registered, so the next call for the same key tries again.
            if (texture.hasError())
            {
                Log.e("TextureManager", "Exception loading texture:\n", texture.getError());
                throw new AssetLoadException(texture.getError());
            }
            else
            {
                this.cacheSet(filename, generateMipmap, repeatTexture, texture);
                ReloadManager.getInstance().registerAssetForReloading(texture);
            }
        }

        return texture;
    }

    /**
     * Load a texture regardless of the thread it was called from, presumably for async
     * loading of textures.
     *
     * @param filename base file name of texture
     * @param callback callback to run when done
     *
     * @return base texture object (still needs to load data...)
     *
     */
    public Texture loadTextureAsync(String filename, AsyncCallback callback)
    {
        return this.loadTextureAsync(filename, true, callback);

    }

    /**
     * Load a texture regardless of the thread it was called from, presumably for async
     * loading of textures.
     *
     * @param filename base file name of texture
     * @param generateMipmap
     * @param callback callback to run when done
     *
     * @return base texture object (still needs to load data...)
     *
     */
    public Texture loadTextureAsync(String filename, boolean generateMipmap, AsyncCallback callback)
    {
        return this.loadTextureAsync(filename, generateMipmap, true, callback);
    }

    /**
     * Load a texture regardless of the thread it was called from, presumably for async
     * loading of textures.
     *
     * @param filename base file name of texture
     * @param generateMipmap
     * @param repeatTexture
     * @param callback callback to run when done
     *
     * @return base texture object (still needs to load data...)
     *
     */
    public Texture loadTextureAsync(String filename, boolean generateMipmap, boolean repeatTexture, AsyncCallback callback)
    {
        Texture texture = this.cacheGet(filename, generateMipmap, repeatTexture);

        if (texture != null)
        {
            if (callback != null)
            {
                // A cache hit is reported where that texture loads, after any earlier load of it
                // has run there, so it reflects that load's result.
                this.runLoadTask(texture, callback.reportTask(texture));
            }
        }
        else
        {
            // As in loadTexture, names ending in ".json" create an AnimatedTexture.
            if (Pattern.compile("\\.json$").matcher(filename).find())
            {
                texture = new AnimatedTexture(filename);
            }
            else
            {
                texture = new Texture(filename);
            }
            // The texture is cached and registered before its data loads. A later call with the
            // same key returns this same object, and its callback follows this load's result.
            // If the background load fails, the entry is dropped so the next call loads again.
            this.cacheSet(filename, generateMipmap, repeatTexture, texture);
            ReloadManager.getInstance().registerAssetForReloading(texture);
            TextureLoaderAsyncTask textureLoaderAsyncTask = new TextureLoaderAsyncTask(texture, filename, generateMipmap, repeatTexture, callback);
            this.runLoadTask(texture, textureLoaderAsyncTask);
        }

        return texture;
    }

    /**
     * An AnimatedTexture reads its sheets through loadTexture, which uploads them, so its load runs
     * on the GL thread; other textures are read on the worker.
     */
    private void runLoadTask(Texture texture, Runnable task)
    {
        if (texture instanceof AnimatedTexture)
        {
            GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(task);
        }
        else
        {
            this.THREAD_POOL.execute(task);
        }
    }


    /**
     * Class definitions
     */

    private class TextureLoaderAsyncTask implements Runnable
    {
        private Texture texture;
        private String textureFile;
        private boolean generateMipmap;
        private boolean repeatTexture;
        private AsyncCallback callback;

        public TextureLoaderAsyncTask(Texture texture, String textureFile, boolean generateMipmap, boolean repeatTexture, AsyncCallback callback)
        {
            this.texture = texture;
            this.textureFile = textureFile;
            this.generateMipmap = generateMipmap;
            this.repeatTexture = repeatTexture;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            try
            {
                // Only file reading runs on the worker. The GPU upload is queued to the GL thread
                // below.
                this.texture.loadFromFile();
                this.texture.setGenerateMipmap(this.generateMipmap);
                this.texture.setRepeatTexture(this.repeatTexture);
            
                if (this.texture.hasError())
                {
                    final Exception e = this.texture.getError();
                    Log.e("TEXTURE LOAD", "Unable to load texture " + this.textureFile + ": " + e.toString());
                    TextureManager.this.cacheRemove(this.textureFile, this.generateMipmap, this.repeatTexture);

                    if (this.callback != null)
                    {
                        // This error callback runs on the worker thread, not the GL thread.
                        this.callback.onError(e, this.texture);
                    }
                }
                else
                {
                    GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            TextureLoaderAsyncTask.this.texture.transferToGPU();

                            if (TextureLoaderAsyncTask.this.callback != null)
                            {
                                TextureLoaderAsyncTask.this.callback.onFinish(TextureLoaderAsyncTask.this.texture);
                            }
                        }
                    });
                }
            }
            // Retry the whole load on the GL thread.
            catch (OutOfMemoryError e)
            {
                // Only OutOfMemoryError is caught here. The retry is a single attempt, and errors
                // thrown during it are not caught in this task.
                Crashlytics.setString("TextureManager.java", "WARNING TEXTURE LOADING: Out of memory!");
                Log.w("TEXTURE LOAD", "WARNING TEXTURE LOADING: Out of memory!");
                GLEventQueueInterface.getGLEventQueueInterface().queueOnGLThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The whole load repeats from the file, because the worker's attempt did
                        // not finish.
                        TextureLoaderAsyncTask.this.texture.loadFromFile();
                        TextureLoaderAsyncTask.this.texture.setGenerateMipmap(TextureLoaderAsyncTask.this.generateMipmap);
                        TextureLoaderAsyncTask.this.texture.setRepeatTexture(TextureLoaderAsyncTask.this.repeatTexture);
                        TextureLoaderAsyncTask.this.texture.transferToGPU();

                        if (TextureLoaderAsyncTask.this.texture.hasError())
                        {
                            final Exception e = TextureLoaderAsyncTask.this.texture.getError();
                            Log.e("TEXTURE LOAD", "Unable to load texture " + TextureLoaderAsyncTask.this.textureFile + ": " + e.toString());
                            TextureManager.this.cacheRemove(TextureLoaderAsyncTask.this.textureFile, TextureLoaderAsyncTask.this.generateMipmap, TextureLoaderAsyncTask.this.repeatTexture);

                            if (TextureLoaderAsyncTask.this.callback != null)
                            {
                                TextureLoaderAsyncTask.this.callback.onError(e, TextureLoaderAsyncTask.this.texture);
                            }
                        }
                        else if (TextureLoaderAsyncTask.this.callback != null)
                        {
                            TextureLoaderAsyncTask.this.callback.onFinish(TextureLoaderAsyncTask.this.texture);
                        }
                    }
                });
            }
        }
    }
}
