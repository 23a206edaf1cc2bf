/*
 * Extends the base asset manager with car renders, avatar images and track streams. Car bitmaps
 * are first looked up through the inherited cached loader by a prefix taken from their config; if
 * that fails, they are rendered from the 3D car model on a worker thread from getService(). A
 * render may be written to internal storage and to the inherited memory cache, and its result is
 * posted back to the main thread. Avatar loads build a path from type, size and id, can mirror the
 * image, and forward every callback to the caller while fading the target view in.
 */
package ata.stingray.core;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.FloatMath;
import android.widget.ImageView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.stingray.core.actors.CarActor;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.stargazer.StingOffscreenSurface;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Scene;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class StingrayAssetManager extends ApeAssetManager {


    private static final boolean DEBUG = false;

    /**
     * Passed to CarActor when customizations are applied to a rendered car.
     */
    StingrayTechTree stingrayTechTree;

    public StingrayAssetManager(Context context, Gson gson, OkHttpClient okHttpClient, StingrayTechTree stingrayTechTree) {
        super(context, gson, okHttpClient);
        this.stingrayTechTree = stingrayTechTree;
    }


    /**
     * Clears the whole memory cache, not only this car's entries, and then deletes one
     * internal-storage file per PlayerBitmapLocations value. Those names use index 0 and the 320
     * density extension, which is the density that generation always writes with.
     */
    public void invalidatePlayerCarBitmaps(CarType carType)
    {
        // force them to be regenerated:
        apeBitmapCache.evictAll();
        for (CarBitmapConfig.PlayerBitmapLocations location: CarBitmapConfig.PlayerBitmapLocations.values()) {
            String filename = CarBitmapConfig.getUniquePrefix(location.toString(), carType, 0) + "." + getDensityExtension(320) + ".png";
            getContext().deleteFile(filename);
        }
    }


    /**
     * Throws IllegalStateException for an invalid config. The same callback ends up with either
     * the loaded bitmap or the result of a fresh render.
     */
    public void loadCarBitmapInBackground(@NotNull final CarBitmapConfig config, @NotNull final ApeAssetManager.ApeBitmapLoadedCallback callback){
        if (!config.isValid()){
            throw new IllegalStateException("CarBitmapConfig is invalid");
        }
        final String filenamePrefix = config.getUniquePrefix();
        String filename = filenamePrefix + "." + getDensityExtension(getContext().getResources().getDisplayMetrics().densityDpi) + ".png";
        // forceGenerate skips the cache lookup entirely.
        if (config.forceGenerate) {
            this.generateCarBitmapInBackground(config, filenamePrefix, callback);
        } else {
            this.loadBitmapInBackground(filenamePrefix, new ApeAssetManager.ApeBitmapLoadedCallback() {
                @Override
                public ApeBitmap onLoaded(ApeBitmap apeBitmap) {
                    // Passes the caller's onLoaded result through, so the caller can still swap or
                    // transform the bitmap before it is delivered.
                    return callback.onLoaded(apeBitmap);
                }

                @Override
                public void onSuccess(ApeBitmap apeBitmap) {
                    callback.onSuccess(apeBitmap);
                }

                @Override
                public void onFailure(Exception e) {
                    // Any load failure falls back to rendering, and the caller then hears only the
                    // render's success or failure.
                    generateCarBitmapInBackground(config, filenamePrefix, callback);
                }
            });
        }
    }

    // assumes loading the cache is not possible and that bitmap does not exist
    private void generateCarBitmapInBackground(final CarBitmapConfig config, final String filenamePrefix, @NotNull final ApeAssetManager.ApeBitmapLoadedCallback callback) {
        // Built on the main looper so both onSuccess and onFailure run on the UI thread, whichever
        // thread called in.
        final Handler handler = new Handler(Looper.getMainLooper());
        getService().execute(new Runnable() {
            @Override
            public void run() {
                StingOffscreenSurface surface = null;
                try {
                    // create bitmap from 3d model
                    surface = new StingOffscreenSurface(getContext(), config.dimension, config.dimension);
                    Scene scene = new Scene();
                    // Puts the camera on a circle of radius distance around the origin, at angle
                    // degrees. For example, angle 0 gives x 0 and z equal to distance, while angle
                    // 90 gives x equal to -distance and z 0.
                    float x = -config.distance * FloatMath.sin((float)Math.toRadians(config.angle));
                    float y = config.cameraHeight;
                    float z = config.distance * FloatMath.cos((float)Math.toRadians(config.angle));
                    scene.setLookAt(5, 0, 0);
                    scene.setCamera(x, y, z);
                    scene.setNearPlane(config.nearPlane);
                    scene.setNearPlaneWidth(config.nearPlaneWidth);
                    scene.setEnableDepthOfField(config.enableDepthOfField);
                    scene.setInFocusDistance(config.focusDistance);
                    scene.setBlurDistance(config.blurDistance);
                    scene.setLightDirection(2, 1, 1);
                    scene.setLightColor(0.7f, 0.7f, 0.7f);
                    scene.setAmbientLightColor(0.3f, 0.3f, 0.3f);
                    Actor carModel = ModelManager.getInstance().loadActor(config.carType.actorFile);

                    // apply customizations from config:
                    if (config.car != null) {
                        // full car
                        CarActor.applyCustomizations(carModel, config.car, stingrayTechTree);
                    } else if(config.carUsed != null){
                        // used car
                        CarActor.applyCustomizations(carModel, config.carUsed, stingrayTechTree);
                    } else if (config.carType != null) {
                        CarActor.applyCustomizations(carModel, config.carType, stingrayTechTree);
                    } else if (config.pearlescent) {
                        CarActor.changeColor(carModel, config.color, config.secondColor);
                    } else {
                        // no car or car type; using generic plain car image
                        CarActor.changeColor(carModel, config.color);
                    }

                    scene.addActor(carModel);
                    surface.getRenderer().attachLayer(0, scene);

                    // render the scene to a Bitmap
                    Bitmap bitmap = surface.generateBitmap();
                    // The bitmap density and the file extension are fixed at 320 whatever the
                    // device density, so cache keys and the names deleted by
                    // invalidatePlayerCarBitmaps agree.
                    bitmap.setDensity(320);
                    final String outFilename = filenamePrefix + "." + getDensityExtension(320) + ".png";

                    if (config.cacheToDisk) {
                        // internal storage
                        FileOutputStream fos = getContext().openFileOutput(outFilename, Context.MODE_PRIVATE);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        if (isExternalStorageWritable()) {
                        }
                    }

                    // onLoaded runs here on the worker thread, and its return value, not the raw
                    // render, is what gets cached and delivered.
                    final ApeBitmap finalBitmap = callback.onLoaded(new ApeBitmap(bitmap, outFilename));
                    if (config.cacheInMemory) {
                        // The key includes the density extension, just like the file name.
                        apeBitmapCache.set(outFilename, finalBitmap);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(finalBitmap);
                        }
                    });

                } catch (final Exception e) {
                    // Any exception in rendering, file writing or the caller's onLoaded ends in
                    // onFailure on the main thread.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                } finally {
                    // Released on both success and failure. It stays null if the constructor
                    // threw.
                    if (surface != null) {
                        surface.release();
                    }
                }
            }
        });
    }

    /**
     * The lowercased constant name becomes part of the asset path, so MEDIUM maps to "medium".
     */
    public enum AVATAR_SIZE{
        SMALL,
        MEDIUM,
        LARGE
    }

    /**
     * Synchronous lookup. avatarType 0 selects regular avatars and any other value selects boss
     * avatars. For example, id 7, type 0 and SMALL give "avatars/avatar_small_7".
     */
    public ApeBitmap getAvatarBitmap(int avatarId, int avatarType, AVATAR_SIZE size) throws AssetNotFoundException{
        String name;
        if (avatarType == 0){
            name = "avatars/avatar_";
        } else {
            name = "boss_avatars/avatar_";
        }
        return getApeBitmap(name + size.toString().toLowerCase() + "_" + avatarId);
    }

    /**
     * Builds the name only, with no loading, and always uses the xxhdpi extension. Note that the
     * argument order here is type then id, unlike the other avatar methods.
     */
    public String getAvatarWedgeFilename(int avatarType, int avatarId){
        final String filename;
        if (avatarType == 0){
            filename = "avatars/avatar_wedge_lightning_" + avatarId + ".xxhdpi.png";
        } else {
            filename = "boss_avatars/avatar_wedge_lightning_" + avatarId + ".xxhdpi.png";
        }
        return filename;
    }


    public void loadAvatarBitmapInBackground(int avatarId, int avatarType, AVATAR_SIZE size, boolean flipped, ImageView targetImageView, @NotNull final ApeBitmapLoadedCallback apeBitmapLoadedCallback) {
        String name;
        if (avatarType == 0){
            name = "avatars/avatar_";
        } else {
            name = "boss_avatars/avatar_";
        }
        String finalName = name + size.toString().toLowerCase() + "_" + avatarId;
        if (flipped) {
            // A final copy so the anonymous callback can capture it.
            final ImageView finalImageView = targetImageView;
            loadBitmapInBackground(finalName, new ApeBitmapImageViewFadeInCallback(finalImageView) {
                @Override
                public ApeBitmap onLoaded(ApeBitmap apeBitmap) {
                    // The bitmap the base callback processed is mirrored, the bitmap that was
                    // passed in is recycled, and the mirrored copy is returned. The caller's
                    // onLoaded result is ignored in this branch.
                    ApeBitmap flippedBitmap = flipBitmap(super.onLoaded(apeBitmap));
                    apeBitmap.recycle();
                    apeBitmapLoadedCallback.onLoaded(flippedBitmap);
                    return flippedBitmap;
                }

                @Override
                public void onSuccess(ApeBitmap apeBitmap) {
                    super.onSuccess(apeBitmap);
                    apeBitmapLoadedCallback.onSuccess(apeBitmap);
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    apeBitmapLoadedCallback.onFailure(e);
                }
            });
        } else {
            loadBitmapInBackground(finalName, new ApeBitmapImageViewFadeInCallback(targetImageView) {
                @Override
                public ApeBitmap onLoaded(ApeBitmap apeBitmap) {
                    // Without flipping, whatever the caller's onLoaded returns becomes the
                    // delivered bitmap.
                    return apeBitmapLoadedCallback.onLoaded(super.onLoaded(apeBitmap));
                }

                @Override
                public void onSuccess(ApeBitmap apeBitmap) {
                    super.onSuccess(apeBitmap);
                    apeBitmapLoadedCallback.onSuccess(apeBitmap);
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    apeBitmapLoadedCallback.onFailure(e);
                }
            });
        }
    }

    /**
     * After the base callback has handled the bitmap, fades the view from transparent to opaque
     * over fadeInDuration milliseconds, which defaults to 500.
     */
    public static class ApeBitmapImageViewFadeInCallback extends ApeBitmapImageViewCallback {
        private int fadeInDuration = 500;

        public ApeBitmapImageViewFadeInCallback(ImageView targetImageView) {
            super(targetImageView);
        }

        public ApeBitmapImageViewFadeInCallback(ImageView targetImageView, int fadeInDuration) {
            super(targetImageView);
            this.fadeInDuration = fadeInDuration;
        }

        @Override
        public void onSuccess(ApeBitmap apeBitmap) {
            super.onSuccess(apeBitmap);
            ImageView imageView = targetImageView.get();
            // No fade happens when the view reference gives back null or when the duration is zero
            // or less.
            if (imageView != null && fadeInDuration > 0)
                ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f).setDuration(fadeInDuration).start();
        }
    }

    public InputStream getTrackStream(int trackId) throws AssetNotFoundException {
        // For example, track 3 reads "sample3.track".
        return getInputStream("sample" + trackId + ".track");
    }

    /**
     * A scale of -1 on x mirrors the image left to right across its full size, without filtering.
     * The source is left untouched, and the new name gets "_flipped" appended.
     */
    public static ApeBitmap flipBitmap(ApeBitmap src) {
        Matrix m = new Matrix();
        m.preScale(-1f, 1f);
        return new ApeBitmap(Bitmap.createBitmap(src.getBitmap(), 0, 0, src.getBitmap().getWidth(), src.getBitmap().getHeight(), m, false), src.getName() + "_flipped");
    }

    // check if external storage (SD card) is writable
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts. A card mounted read-only reports a different state,
        // so it returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

}
