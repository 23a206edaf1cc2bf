/*
 * Finds named assets (bitmaps, sprite sheets, JSON, text) in an optional expansion zip, then in
 * app-private files, then in bundled assets, and tracks each asset's current and expected
 * modification time in a SQLite table. On construction it fills that table from
 * asset_manifest.json on first run and passes each row whose two times differ to the updater,
 * which calls updateAsset to save the downloaded bytes and record the new time. Bitmap lookups
 * choose the density-suffixed file nearest the request, decode and scale it, and share the result
 * through an LRU cache. Background variants run on the executor and report on the main thread.
 */
package ata.apekit.asset;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import ata.apekit.util.ApeLog;
import ata.apekit.util.Metadata;
import ata.apekit.widget.SpriteDrawable;
import ata.apekit.widget.sprite.SpriteSheetInfo;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ApeAssetManager {
    public static final int DEFAULT_DENSITY = 320;
    public static final String IMAGE_EXTENSION = "png";
    public static final String SPRITESHEET_EXTENSION = "json";
    /**
     * Fallback order for density searches, highest first (640, 480, 320, 240, 213, 160, 120 dpi),
     * so when the requested file is missing a sharper file is preferred over a blurrier one.
     */
    public static final int[] DENSITY_LIST = new int[]{
            DisplayMetrics.DENSITY_XXXHIGH,
            DisplayMetrics.DENSITY_XXHIGH,
            DEFAULT_DENSITY,
            DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_TV,
            DisplayMetrics.DENSITY_DEFAULT,
            DisplayMetrics.DENSITY_LOW
    };
    private static final String ASSET_PREFS = "ape_asset_manager_prefs";
    /**
     * Selects rows whose stored time differs from the expected time, which are the assets still
     * waiting for a download; createAssetMetaFromCursor reads this result by column position.
     */
    private static final String query = "SELECT * FROM asset_entry WHERE last_modified != expected_last_modified";
    protected Context context;
    protected SQLiteDatabase database;
    protected AssetUpdater updater;
    protected AssetDBHelper assetDBHelper;
    /**
     * Greatest lastModifiedDate seen when the table was filled, kept as a float in preferences.
     */
    protected float lastUpdatedTime;
    protected Gson gson;
    protected AssetExecuterService service;
    /**
     * Stays null until setExpansionVersion succeeds, and getInputStream skips the zip while it is
     * null.
     */
    protected ZipResourceFile expansionFile;
    protected ApeBitmapLruCache apeBitmapCache;

    public ApeAssetManager(Context context, Gson gson, OkHttpClient client) {
        this.context = context;
        this.gson = gson;
        // The base URL is static on AssetMeta and is set here before the updater is built, so
        // every download the updater starts afterwards uses it.
        AssetMeta.baseUrl = new Metadata(context).getString(Metadata.BASE_URL);
        assetDBHelper = new AssetDBHelper(context);
        database = assetDBHelper.getWritableDatabase();
        service = new AssetExecuterService();
        updater = new AssetUpdater(this, service, new Downloader(client));
        apeBitmapCache = new ApeBitmapLruCache(calculateLruCacheSize());
        // Runs last because it needs the database, the updater and the context, all of which are
        // set above.
        initCheck();
    }

    public Context getContext() {
        return this.context;
    }

    public AssetExecuterService getService() {
        return this.service;
    }

    /**
     * Fills the table on first run, then passes every outdated row to the updater, so downloads
     * interrupted in an earlier session start again on each launch.
     */
    private void initCheck() {
        SharedPreferences prefs = context.getSharedPreferences(ASSET_PREFS, Context.MODE_PRIVATE);
        lastUpdatedTime = prefs.getFloat("last_updated_time", 0);

        boolean initialized = prefs.getBoolean("db_initialized", false);
        if (!initialized) {
            // If filling the table fails, resetDatabase returns before setting db_initialized, so
            // the next launch tries again.
            this.resetDatabase();
        }

        //query to find if there are any assets that need to be updated
        Cursor asset_cursor = database.rawQuery(query, null);

        //queue every outdated asset for an update
        if (asset_cursor.moveToFirst()) {
            // Each row is handed to the updater while the cursor is open, and the cursor is closed
            // only after the loop, so the loop must not return early.
            while (!asset_cursor.isAfterLast()) {
                AssetMeta asset_meta = createAssetMetaFromCursor(asset_cursor);
                updater.updateAsset(asset_meta);
                asset_cursor.moveToNext();
            }
        }
        asset_cursor.close();
    }

    /**
     * @param mainVersion Expansion version to update the expansion file.
     * @param patchVersion Expansion patch version to update the patch file.
     * @return True if the expansion file was updated successfully
     */
    public boolean setExpansionVersion(int mainVersion, int patchVersion) {
        boolean success = true;
        try {
            // Replaces any earlier zip. On failure the field keeps its old value, so lookups go on
            // using the previous expansion file, or none.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, mainVersion, patchVersion);
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Given cursor, creates an AssetMeta object.
     *
     * @param cursor Cursor passed in to create AssetMeta
     * @return AssetMeta object created
     */
    private static AssetMeta createAssetMetaFromCursor(Cursor cursor) {
        AssetMeta assetMeta = new AssetMeta();
        // Reads the columns by position and so relies on the table's column order being path,
        // last_modified, expected_last_modified, the order the SELECT * query returns.
        assetMeta.path = cursor.getString(0);
        assetMeta.lastModifiedDate = cursor.getDouble(1);
        assetMeta.expectedLastModifiedDate = cursor.getDouble(2);
        return assetMeta;
    }

    /**
     * @param path Path to the asset folder
     * @return List of asset names that were preloaded from /assets. Null if there are none.
     */
    private List<String> getPreloadedAssets(String path) {
        // Recursive walk: an entry whose listing is empty counts as a file, and a folder adds all
        // the files below it. For example, with "img" holding "a.png", getPreloadedAssets("img")
        // gives ["img/a.png"].
        try {
            String[] files = context.getAssets().list(path);
            if (files.length > 0) {
                List<String> assets = new LinkedList<String>();
                String prepend;
                // The root path "" needs no separator, so entries under the root are named "a.png"
                // and not "/a.png".
                if (path.equals("")) {
                    prepend = "";
                } else {
                    prepend = path + "/";
                }
                for (String file : files) {
                    List<String> subAsset = getPreloadedAssets(prepend + file);
                    if (subAsset != null) {
                        assets.addAll(subAsset);
                    } else {
                        assets.add(prepend + file);
                    }
                }
                return assets;
            }
        } catch (IOException e) {
            // A failed listing counts as empty, so the caller treats that path as a single file.
            return null;
        }
        return null;
    }

    /**
     * Reset asset database
     */
    private synchronized void resetDatabase() {
        // Tracks the largest modification time in the manifest, which is saved as
        // last_updated_time once the transaction succeeds.
        float lastModifiedDate = 0;

        try {
            database.beginTransaction();
            // Add the data from the asset manifest
            AssetManifest assetManifest = (AssetManifest) getJsonObject("asset_manifest.json", AssetManifest.class);
            for (AssetMeta asset : assetManifest.assets) {

                ContentValues values = new ContentValues();
                values.put("path", asset.path);
                values.put("last_modified", asset.lastModifiedDate);
                // Both times start equal, so no manifest entry matches the outdated-rows query
                // until something changes expected_last_modified.
                values.put("expected_last_modified", asset.lastModifiedDate);
                database.insert("asset_entry", null, values);

                if (asset.lastModifiedDate > lastModifiedDate) {
                    lastModifiedDate = (float) asset.lastModifiedDate;
                }
            }
            // Any exception, including a missing or malformed manifest, skips this call, so
            // endTransaction rolls back every insert and the table is never half filled.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Crashlytics.logException(e);
            return;
        } finally {
            database.endTransaction();
        }

        //mark that the preference file has been initialized
        SharedPreferences prefs = context.getSharedPreferences(ASSET_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("db_initialized", true);
        editor.putFloat("last_updated_time", lastModifiedDate);
        editor.commit();

    }

    /**
     * Given the asset path, getAssetMeta will return the corresponding AssetMeta
     *
     * @param assetPath The file path of the asset to retrieve
     * @return AssetMeta pertaining to the asset
     */
    private AssetMeta getAssetMeta(String assetPath) {
        String[] columns = {"last_modified", "expected_last_modified"};

        // Expects exactly one row for the path. If there is none, moveToFirst fails and the
        // getDouble calls throw, so callers must pass a path that is in the table.
        Cursor cursor = database.query("asset_entry", columns, "path=?", new String[]{assetPath}, null, null, null);
        cursor.moveToFirst();
        AssetMeta assetMeta = new AssetMeta();
        assetMeta.path = assetPath;
        assetMeta.lastModifiedDate = cursor.getDouble(0);
        assetMeta.expectedLastModifiedDate = cursor.getDouble(1);
        cursor.close();
        return assetMeta;
    }

    private String escapeFilePath(String filePath) {
        // App-private file names cannot contain a path separator, so "img/star.png" is stored as
        // "img$star.png". Every read and write of private assets goes through this same mapping.
        return filePath.replace("/", "$");
    }

    /**
     * Updates asset with the following asset path.
     *
     * @param assetMeta The asset to update
     */
    public void updateAsset(AssetMeta assetMeta, Downloader.Response response) {
        FileOutputStream fileOutputStream = null;
        try {
            // Overwrites any earlier copy under the escaped name. getInputStream reads private
            // files before bundled assets, so the newer download replaces the bundled version.
            fileOutputStream = context.openFileOutput(escapeFilePath(assetMeta.path), Context.MODE_PRIVATE);
            InputStream inputStream = response.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }
            fileOutputStream.close();
        } catch (IOException e) {
            // A failed download deletes the partial file and returns before the table is touched,
            // so the row stays outdated and initCheck queues it again on the next launch.
            context.deleteFile(escapeFilePath(assetMeta.path));
            return;
        } finally {
            try {
                response.getInputStream().close();
            } catch (IOException e2) {
                //ignore
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e3) {
                    //ignore
                }
            }
        }

        String where = "path = ?";

        ContentValues values = new ContentValues();
        // Only last_modified changes. The row stops matching the outdated query only if this value
        // equals expected_last_modified.
        values.put("last_modified", response.lastModified);

        database.update("asset_entry", values, where, new String[]{assetMeta.path});

        // The caller's AssetMeta is updated only after the file and the row are both written.
        assetMeta.lastModifiedDate = response.lastModified;
    }

    /**
     * onLoaded runs on the worker thread and may transform or reject the asset: a null return
     * means onSuccess is never called. onSuccess and onFailure run on the main thread.
     */
    public interface AssetLoadedCallback<T> {
        void onFailure(Exception e);

        T onLoaded(T asset);

        void onSuccess(T asset);
    }

    /**
     * Passes the bitmap through unchanged and only logs failures, so subclasses need to supply
     * only onSuccess.
     */
    public static abstract class ApeBitmapLoadedCallback implements AssetLoadedCallback<ApeBitmap> {
        @Override
        public ApeBitmap onLoaded(ApeBitmap apeBitmap) {
            return apeBitmap;
        }

        @Override
        public void onFailure(Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            // The stack trace is logged under the concrete subclass's name, so failures show which
            // callback received them.
            Log.e(this.getClass().getCanonicalName(), sw.toString());
        }

        @Override
        public abstract void onSuccess(ApeBitmap apeBitmap);
    }

    public static abstract class SpriteDrawableLoadedCallback implements AssetLoadedCallback<SpriteDrawable> {
        @Override
        public SpriteDrawable onLoaded(SpriteDrawable drawable) {
            return drawable;
        }

        @Override
        public void onFailure(Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            Log.e(this.getClass().getCanonicalName(), sw.toString());
        }

        @Override
        public abstract void onSuccess(SpriteDrawable drawable);
    }

    public void loadBitmapInBackground(final String name, final ImageView targetImageView) {
        ApeBitmapImageViewCallback imageViewCallback = new ApeBitmapImageViewCallback(targetImageView);
        loadBitmapInBackground(name, imageViewCallback);
    }

    public void loadBitmapInBackground(final String name, final ApeBitmapLoadedCallback callback) {
        // Built on the calling thread but bound to the main looper, so the callback can touch
        // views whatever thread started the load.
        final Handler handler = new Handler(Looper.getMainLooper());
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only AssetNotFoundException is sent to onFailure; any other exception thrown
                    // here stays on the executor thread and no callback is called.
                    final ApeBitmap apeBitmap = callback.onLoaded(getApeBitmap(name));

                    if (apeBitmap != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(apeBitmap);
                            }
                        });
                    }
                } catch (final AssetNotFoundException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps a dpi value to the bucket that covers it, each bucket taking values up to its own
     * limit. For example, 420 dpi goes to "xxhdpi" because 420 is over 320 and at most 480, and
     * anything above 480 goes to "xxxhdpi".
     */
    protected String getDensityExtension(int density) {
        String densityString;
        if (density <= DisplayMetrics.DENSITY_LOW) {
            densityString = "ldpi";
        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            densityString = "mdpi";
        } else if (density <= DisplayMetrics.DENSITY_TV) {
            densityString = "hdpi";
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            densityString = "hdpi";
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            densityString = "xhdpi";
        } else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
            densityString = "xxhdpi";
        } else {
            densityString = "xxxhdpi";
        }
        return densityString;
    }

    protected int getDensity(@Nullable String densityExtension) {
        // Turns a bucket name back into its nominal dpi. Null or an unrecognised name gives 320
        // (xhdpi), the same as DEFAULT_DENSITY.
        int density = DisplayMetrics.DENSITY_XHIGH;
        if (densityExtension != null) {
            if (densityExtension.equals("ldpi")) {
                density = DisplayMetrics.DENSITY_LOW;
            } else if (densityExtension.equals("mdpi")) {
                density = DisplayMetrics.DENSITY_MEDIUM;
            } else if (densityExtension.equals("hdpi")) {
                density = DisplayMetrics.DENSITY_HIGH;
            } else if (densityExtension.equals("xhdpi")) {
                density = DisplayMetrics.DENSITY_XHIGH;
            } else if (densityExtension.equals("xxhdpi")) {
                density = DisplayMetrics.DENSITY_XXHIGH;
            } else if (densityExtension.equals("xxxhdpi")) {
                density = DisplayMetrics.DENSITY_XXXHIGH;
            }
        }
        return density;
    }

    /**
     * Returns the density extension from the filename in the form of the format: *.[density].*
     *
     * @param fileName
     * @return Density string found, null if not found
     */
    @Nullable
    protected String getDensityExtensionFromFilename(String fileName) {
        File file = new File(fileName);
        String basename = file.getName();

        // Takes the text between the last two dots of the base name. "icons/star.hdpi.png" gives
        // "hdpi", while "star.png" or ".hdpi.png" give null, because a dot at index 0 is not
        // counted.
        int periodIndex = basename.lastIndexOf('.');
        if (periodIndex > 0) {
            int density = basename.lastIndexOf('.', periodIndex - 1);
            if (density > 0) {
                return basename.substring(density + 1, periodIndex);
            }
        }

        return null;
    }

    /**
     * Given a filePrefix, search the app's private files for a file with the given extension and return its name.
     *
     * @param filePrefix The prefix of the file name to search with
     * @return Name of the file that matches the conditions, null if none was found
     */
    @Nullable
    protected String getFilenameFromCachedAssets(String filePrefix, String fileExtension) {
        // The prefix is escaped the same way as stored file names and compared without case, so
        // "Img/Star" matches "img$star.hdpi.png". The first match in fileList order is returned.
        String filePrefixDownShift = escapeFilePath(filePrefix).toLowerCase();
        String fullFileExtension = "." + fileExtension.toLowerCase();
        String[] filenameList = context.fileList();

        for (String filename : filenameList) {
            String filenameDownShifted = filename.toLowerCase();
            if (filenameDownShifted.startsWith(filePrefixDownShift)) {
                if (filenameDownShifted.endsWith(fullFileExtension)) {
                    return filename;
                }
            }
        }

        return null;
    }

    @Nullable
    protected String getFilenameFromPreloadedAssets(String filePrefix, String fileExtension) {
        File prefixFile = new File(filePrefix);
        String parent = prefixFile.getParent();
        // A prefix with no folder is looked up in the asset root, and the result then starts with
        // "./".
        if (parent == null) {
            parent = ".";
        }
        String filePrefixDownShift = prefixFile.getName().toLowerCase();

        String fullFileExtension = "." + fileExtension.toLowerCase();
        String[] filenameList;
        try {
            filenameList = context.getAssets().list(parent);
            for (String filename : filenameList) {
                String filenameDownShifted = filename.toLowerCase();
                if (filenameDownShifted.startsWith(filePrefixDownShift)) {
                    if (filenameDownShifted.endsWith(fullFileExtension)) {
                        // Returns the folder-qualified path for getInputStream, for example
                        // "img/star.hdpi.png" for the prefix "img/star" and the extension "png".
                        return parent + "/" + filename;
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }

        return null;
    }

    public ApeBitmap getApeBitmap(String name) throws AssetNotFoundException {
        return getApeBitmap(name, context.getResources().getDisplayMetrics().densityDpi, true);
    }

    public ApeBitmap getApeBitmap(String name, boolean doDensityFilter) throws AssetNotFoundException {
        return getApeBitmap(name, context.getResources().getDisplayMetrics().densityDpi, doDensityFilter);
    }

    public ApeBitmap getApeBitmap(String name, int desiredDensity) throws AssetNotFoundException {
        return getApeBitmap(name, desiredDensity, true);
    }

    /**
     * Retrieves bitmap from assets. If we have already loaded the bitmap, it will retrieve the bitmap from cache.
     * If not, it will load the bitmap from assets and store it in the cache as an instance of ApeBitmap.
     *
     * @param name          Name of bitmap file
     * @param desiredDensity  Target density of the bitmap
     * @param doDensityFilter Whether the bitmap should be scaled from its file's density to the target density
     * @return The found bitmap
     * @throws AssetNotFoundException If bitmap is not found
     */
    public ApeBitmap getApeBitmap(String name, int desiredDensity, boolean doDensityFilter) throws AssetNotFoundException {
        ApeBitmap apeBitmap = apeBitmapCache.get(name);

        // A cached bitmap that has been recycled counts as a miss, so it is decoded again instead
        // of returning an unusable bitmap.
        if (apeBitmap != null &&
                !apeBitmap.getBitmap().isRecycled()) {
            return apeBitmap;
        } else {
            int density = DEFAULT_DENSITY;

            InputStream inputStream = null;

            String filePrefix = name;
            // Removes a trailing ".png" so density suffixes can be added: "star.png" and "star"
            // both become "star", and names end up like "star.xhdpi.png".
            if (filePrefix.endsWith("." + IMAGE_EXTENSION)) {
                filePrefix = filePrefix.substring(0, filePrefix.length() - ("." + IMAGE_EXTENSION).length());
            }

            //get file for the closest density
            String densityExtension = getDensityExtension(desiredDensity);

            String filename = filePrefix + "." + densityExtension + "." + IMAGE_EXTENSION;
            try {
                inputStream = getInputStream(filename);
                density = getDensity(densityExtension);
            } catch (AssetNotFoundException e) {
                // just ignore, try it with another density.
            }

            //if can't find bitmap, try finding bitmap with another density
            if (inputStream == null) {
                // The skip compares raw dpi values, not buckets. For example, with 480 requested
                // and no "star.xxhdpi.png", the search tries xxxhdpi, then xhdpi, hdpi, mdpi and
                // ldpi, and the file density is set to the list entry that was found.
                for (int closestDensity : DENSITY_LIST) {
                    if (closestDensity == desiredDensity) {
                        continue;
                    }
                    try {
                        densityExtension = getDensityExtension(closestDensity);
                        filename = filePrefix + "." + densityExtension + "." + IMAGE_EXTENSION;
                        inputStream = getInputStream(filename);
                        density = closestDensity;
                        break;
                    } catch (AssetNotFoundException e1) {

                    }

                }
            }

            if (inputStream == null) {
                try {
                    // The last try is the unsuffixed file, which is treated as 320 dpi.
                    inputStream = getInputStream(filePrefix + "." + IMAGE_EXTENSION);
                    density = DEFAULT_DENSITY;
                } catch (AssetNotFoundException e) {
                    //if still cannot find, give up since we are out of luck
                }
            }

            if (inputStream == null) {
                throw new AssetNotFoundException("Cannot find bitmap named " + name + " with density " + desiredDensity);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();

            // BitmapFactory scales by inTargetDensity / inDensity. For example, an xhdpi file
            // (320) requested at 480 is decoded 1.5 times larger. Without the filter the pixels
            // are kept unscaled.
            if (doDensityFilter) {
                options.inDensity = density;
                options.inTargetDensity = desiredDensity;
            }

            // Starts from the cached entry (null or recycled), so if decoding throws the method
            // ends with that value and the check below decides whether to throw.
            ApeBitmap bitmap = apeBitmap;
            try {
                bitmap = new ApeBitmap(BitmapFactory.decodeStream(inputStream, null, options), name);
                if (bitmap.getBitmap() != null) {
                    synchronized (this) {
                        // Two threads can decode the same name at once. The first to reach this
                        // block stores its bitmap, and the second releases its copy through
                        // recycle and returns the cached one, so one instance is shared per name.
                        if (!apeBitmapCache.contains(name)) {
                            apeBitmapCache.set(name, bitmap);
                        } else {
                            bitmap.recycle();
                            bitmap = apeBitmapCache.get(name);
                        }

                    }
                }
            } catch (Exception e) {
                Log.e(getClass().getCanonicalName(), "Error decoding input stream as bitmap: " + Log.getStackTraceString(e));
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    //ignore
                }
            }
            apeBitmap = bitmap;
        }

        // BitmapFactory returns a null bitmap for data it cannot decode, and that case is reported
        // as a missing asset.
        if (apeBitmap == null ||
                apeBitmap.getBitmap() == null) {
            throw new AssetNotFoundException("Input stream failed to be decoded as a bitmap");
        }

        return apeBitmap;
    }

    public void getSpriteDrawableInBackground(final String name, final SpriteDrawableLoadedCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same thread handoff as loadBitmapInBackground: a null from onLoaded sends
                    // nothing, and only AssetNotFoundException reaches onFailure.
                    final SpriteDrawable sprite = callback.onLoaded(getSpriteDrawable(name));

                    if (sprite != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(sprite);
                            }
                        });
                    }
                } catch (final AssetNotFoundException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    public SpriteDrawable getSpriteDrawable(String name) throws AssetNotFoundException {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        SpriteSheetInfo spriteSheetInfo = null;
        try {
            spriteSheetInfo = getJsonObject(name + "." + getDensityExtension(density) + "." + SPRITESHEET_EXTENSION, SpriteSheetInfo.class);
            // Replaces the device dpi with the nominal dpi of its bucket (420 becomes 480), so the
            // bitmap loaded below is requested at the density the sheet was written for.
            density = getDensity(getDensityExtension(density));
        } catch (AssetNotFoundException e) {
            // just ignore, we'll try it with another density instead
        }

        if (spriteSheetInfo == null) {
            for (int closestDensity : DENSITY_LIST) {
                if (closestDensity == density) {
                    continue;
                }

                try {
                    String densityExtension = getDensityExtension(closestDensity);
                    String jsonFilename = name + "." + densityExtension + "." + SPRITESHEET_EXTENSION;
                    // The density is set before the parse is tried, so after a miss it holds the
                    // last density tried and is compared with the next list entry.
                    density = closestDensity;
                    spriteSheetInfo = getJsonObject(jsonFilename, SpriteSheetInfo.class);
                    if (spriteSheetInfo != null) {
                        break;
                    }
                } catch (AssetNotFoundException e1) {

                }
            }
        }

        if (spriteSheetInfo == null) {
            // fall back to the spritesheet without a density suffix, treated as DEFAULT_DENSITY
            try {
                String jsonFilename = name + "." + SPRITESHEET_EXTENSION;
                density = DEFAULT_DENSITY;
                spriteSheetInfo = getJsonObject(jsonFilename, SpriteSheetInfo.class);
            } catch (AssetNotFoundException e) {
            }
        }

        if (spriteSheetInfo == null) {
            throw new AssetNotFoundException("Cannot find spritesheet named " + name);
        }

        // Loads the bitmap with the same base name at the sheet's density, so the pixel sizes in
        // the sheet match the decoded image. getApeBitmap applies its own density fallback if that
        // file is missing.
        ApeBitmap spriteBitmap = getApeBitmap(name, density);
        SpriteDrawable spriteDrawable = new SpriteDrawable(context, apeBitmapCache, spriteSheetInfo, spriteBitmap);
        return spriteDrawable;
    }

    /**
     * Only IOException becomes AssetNotFoundException. Parse errors from Gson pass through to the
     * caller, and the unchecked cast means a wrong T fails only where the result is used.
     */
    public <T> T getJsonObject(String jsonPath, Class cls) throws AssetNotFoundException {
        try {
            InputStream inputStream = getInputStream(jsonPath);
            T object = (T) gson.fromJson(new InputStreamReader(inputStream), cls);
            inputStream.close();
            return object;
        } catch (IOException e) {
            throw new AssetNotFoundException();
        }
    }

    public void writeJsonObject(String jsonPath, Object object) throws AssetNotFoundException {
        FileOutputStream fileOutputStream = null;
        try {
            // Writes to app-private storage under jsonPath as given, without escaping, and
            // replaces any earlier file of that name.
            fileOutputStream = context.openFileOutput(jsonPath, Context.MODE_PRIVATE);
            String json = gson.toJson(object);
            byte[] jsonBuffer = json.getBytes();
            fileOutputStream.write(jsonBuffer);
            fileOutputStream.flush();
        } catch (IOException e) {
            Log.e(getClass().getCanonicalName(), Log.getStackTraceString(e));
            throw new AssetNotFoundException(e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(getClass().getCanonicalName(), Log.getStackTraceString(e));
                }
            }
        }
    }

    public String getText(String textPath) throws AssetNotFoundException {
        try {
            InputStream inputStream = getInputStream(textPath);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();

            String line;
            // A newline is added after every line, including the last, so "a\r\nb" is returned as
            // "a\nb\n".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }

            inputStream.close();
            String textData = builder.toString();
            return textData;
        } catch (IOException e) {
            throw new AssetNotFoundException();
        }
    }

    public InputStream getInputStream(String filePath) throws AssetNotFoundException {
        InputStream inputStream = null;

        //first check in the expansion file
        ApeLog.setBool("ApeAssetManager: ExpansionFile", expansionFile != null);
        if (expansionFile != null) {
            try {
                // Entries are looked up by the same relative path used for bundled assets. A
                // stream from the zip makes the later sources unused.
                inputStream = expansionFile.getInputStream(filePath);
                //if we got one, the other places are not checked
            } catch (IOException e) {
                ApeLog.log(e.getMessage());
            }
        }

        if (inputStream == null) {
            //check private assets, which are more up to date than normal assets
            try {
                // Private files come before bundled assets, so a downloaded copy written by
                // updateAsset replaces the bundled file. Only when neither exists does the lookup
                // throw.
                inputStream = context.openFileInput(escapeFilePath(filePath));
            } catch (FileNotFoundException e) {
                ApeLog.log(e.getMessage());
                try {
                    inputStream = context.getAssets().open(filePath);
                } catch (IOException e1) {
                    ApeLog.log(e1.getMessage());
                    ApeLog.log("Failed to find file: " + filePath);
                    throw new AssetNotFoundException();
                }
            }
        }
        return inputStream;
    }

    private int calculateLruCacheSize() {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();

        // With largeHeap set and API 11 or later, the larger memory class is used, so the cache
        // grows with the heap the app is actually given.
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        }

        // Uses one seventh of the memory class, converted from megabytes to bytes. For example, 64
        // MB gives 67,108,864 / 7 = 9,586,980 bytes.
        int maxSize = 1024 * 1024 * memoryClass / 7;
        return maxSize;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class ActivityManagerHoneycomb {
        static int getLargeMemoryClass(ActivityManager activityManager) {
            return activityManager.getLargeMemoryClass();
        }
    }

    public static class ApeBitmapImageViewCallback extends ApeBitmapLoadedCallback {
        public static final String APE_BITMAP = "ape_bitmap";
        /**
         * Weak, so a pending load does not keep the view alive; if the view is collected first,
         * the result is simply dropped.
         */
        protected WeakReference<ImageView> targetImageView;

        public ApeBitmapImageViewCallback(ImageView imageView) {
            targetImageView = new WeakReference<ImageView>(imageView);
        }

        @Override
        public ApeBitmap onLoaded(ApeBitmap apeBitmap) {
            return super.onLoaded(apeBitmap);
        }

        @Override
        public void onSuccess(ApeBitmap apeBitmap) {
            ImageView imageView = targetImageView.get();
            if (imageView != null) {
                imageView.setImageBitmap(apeBitmap.getBitmap());
            }
        }
    }
}
