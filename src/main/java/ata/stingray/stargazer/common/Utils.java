package ata.stingray.stargazer.common;

import ata.stingray.stargazer.managers.ReloadManager;
import ata.stingray.stargazer.managers.SingletonManager;
import ata.stingray.stargazer.managers.TextureBinder;
import ata.stingray.stargazer.objects.ParticleSystemActor;
import ata.stingray.stargazer.objects.RibbonTrailActor;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

/**
 * A set of utility functions used within the engine.
 */

public class Utils {

	/** Maps graphics setting quality level to file extensions. */
    private static final HashMap<GraphicsSettings.RenderQuality, String> graphicsSettingsExtensions = new HashMap<GraphicsSettings.RenderQuality, String>();
	/** 
	 * Maps graphics setting quality level to render qualities to search for.
	 * 
	 * As an example, files under very_low are also marked as low, so files with very low settings will search first for an
	 * asset marked as very_low, and if not found, will then search for an asset marked as low.
	 */
    private static final HashMap<GraphicsSettings.RenderQuality, GraphicsSettings.RenderQuality[]> renderQualitySearchPriority = new HashMap<GraphicsSettings.RenderQuality, GraphicsSettings.RenderQuality[]>();

    static {
    	// Each extension is appended to the whole asset filename, so "a.txt" at VERY_LOW becomes
    	// "a.txt.very_low". MEDIUM maps to the empty string, so its search tries the plain
    	// filename.
    	graphicsSettingsExtensions.put(GraphicsSettings.RenderQuality.VERY_LOW, ".very_low");
    	graphicsSettingsExtensions.put(GraphicsSettings.RenderQuality.LOW, ".low");
    	graphicsSettingsExtensions.put(GraphicsSettings.RenderQuality.MEDIUM, "");
    	graphicsSettingsExtensions.put(GraphicsSettings.RenderQuality.HIGH, ".high");
    	graphicsSettingsExtensions.put(GraphicsSettings.RenderQuality.VERY_HIGH, ".very_high");

    	// Each array lists the quality levels in the order they are tried. VERY_LOW tries its own
    	// extension and then LOW's. Every quality passed to loadAssetForGraphicsSetting needs an
    	// entry here, because the lookup result is used without a null check.
    	renderQualitySearchPriority.put(GraphicsSettings.RenderQuality.VERY_LOW, new GraphicsSettings.RenderQuality[]{GraphicsSettings.RenderQuality.VERY_LOW, GraphicsSettings.RenderQuality.LOW});
    	renderQualitySearchPriority.put(GraphicsSettings.RenderQuality.LOW, new GraphicsSettings.RenderQuality[]{GraphicsSettings.RenderQuality.LOW});
    	renderQualitySearchPriority.put(GraphicsSettings.RenderQuality.MEDIUM, new GraphicsSettings.RenderQuality[]{GraphicsSettings.RenderQuality.MEDIUM});
    	renderQualitySearchPriority.put(GraphicsSettings.RenderQuality.HIGH, new GraphicsSettings.RenderQuality[]{GraphicsSettings.RenderQuality.HIGH});
    	renderQualitySearchPriority.put(GraphicsSettings.RenderQuality.VERY_HIGH, new GraphicsSettings.RenderQuality[]{GraphicsSettings.RenderQuality.VERY_HIGH, GraphicsSettings.RenderQuality.HIGH});
    }
	
	/**
	 * Converts a FloatBuffer into a native float array.
	 * @param original The FloatBuffer to convert.
	 * @return A float array of the FloatBuffer's data.
	 */
	public static float[] toFloatArray(FloatBuffer original) {
		// The array is sized by capacity, but get reads from the current position. The buffer must
		// therefore hold capacity elements from its position, or get throws
		// BufferUnderflowException. The read moves the buffer's position to the end.
		float[] array = new float[original.capacity()];
		original.get(array);
		return array;
	}

	/**
	 * Creates a native FloatBuffer of a Java float array.
	 * @param data Data to transfer into a FloatBuffer.
	 * @return The FloatBuffer containing the data specified.
	 */
	public static FloatBuffer toNative(float[] data) {
		// Four bytes per float, so 3 floats take 12 bytes. A direct buffer in native byte order
		// can be read in place by native code such as GL calls.
		ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer native_fb = bb.asFloatBuffer();
		// put leaves the position at the end, so it is rewound to 0 before returning. The cast to
		// Buffer makes position() bind to Buffer's own method on every Java version.
		native_fb.put(data);
		((Buffer) native_fb).position(0);
		return native_fb;
	}

	/**
	 * Converts a ShortBuffer into a native short array.
	 * @param original The ShortBuffer to convert.
	 * @return A short array of the ShortBuffer's data.
	 */
	public static short[] toShortArray(ShortBuffer original) {
		// As with toFloatArray, capacity elements must remain from the current position, and the
		// read advances that position.
		short[] array = new short[original.capacity()];
		original.get(array);
		return array;
	}

	/**
	 * Creates a native ShortBuffer of a Java short array.
	 * @param data Data to transfer into a ShortBuffer.
	 * @return The ShortBuffer containing the data specified.
	 */
	public static ShortBuffer toNative(short[] data) {
		// Two bytes per short, so 5 shorts take 10 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(data.length * 2);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer native_sb = bb.asShortBuffer();
		// put leaves the position at the end, so it is rewound to 0 below.
		native_sb.put(data);
		((Buffer) native_sb).position(0);
		return native_sb;
	}

	/**
	 * Attempts to read the contents of a stream to construct a 32-bit value.
	 * @param is The InputStream to parse.
	 * @return A 32-bit value in the stream.
	 * @throws IOException Thrown if there's an error reading data out of the stream.
	 */
	public static int getNextInt(InputStream is) throws IOException {
		// The bytes are decoded as little-endian, so bytes 01 00 00 00 give 1.
		byte[] size_buffer = new byte[4];
		new DataInputStream(is).readFully(size_buffer, 0, 4);
		ByteBuffer bb = ByteBuffer.wrap(size_buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt();
	}

	/**
	 * Attempts to read the contents of a stream to construct a long float array.
	 * @param is The InputStream to parse.
	 * @param arraySize The size of the array to create.
	 * @return A long float array of the data in the stream.
	 * @throws IOException Thrown if there's an error reading data out of the stream.
	 */
	public static FloatBuffer getNextFloatBuffer(InputStream is, int arraySize) throws IOException {
		// Four bytes per float, so an arraySize of 3 reads 12 bytes.
		byte[] buffer = new byte[arraySize * 4];
		int left_to_read = arraySize * 4;
		int offset = 0;
		// read may return fewer bytes than requested, so it is repeated until the whole block is
		// filled.
		while (left_to_read > 0) {
			int bytes_read = is.read(buffer, offset, left_to_read);
			offset += bytes_read;
			left_to_read -= bytes_read;
		}
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		// File data is little-endian whatever the device order is. The result is a view over a
		// heap array, not a direct buffer like the one toNative returns.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		FloatBuffer return_value = bb.asFloatBuffer();
		((Buffer) return_value).position(0);
		return return_value;
	}

	/**
	 * Attempts to read the contents of a stream to construct a long short array.
	 * @param is The InputStream to parse.
	 * @param arraySize The size of the array to create.
	 * @return A long short array of the data in the stream.
	 * @throws IOException Thrown if there's an error reading data out of the stream.
	 */
	public static ShortBuffer getNextShortBuffer(InputStream is, int arraySize) throws IOException {
		// Two bytes per short, so an arraySize of 5 reads 10 bytes.
		byte[] buffer = new byte[arraySize * 2];
		int left_to_read = arraySize * 2;
		int offset = 0;
		// read may return fewer bytes than requested, so it is repeated until the whole block is
		// filled.
		while (left_to_read > 0) {
			int bytes_read = is.read(buffer, offset, left_to_read);
			offset += bytes_read;
			left_to_read -= bytes_read;
		}
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.asShortBuffer();
	}

	/**
	 * Attempts to read the contents of a stream to construct a string.
	 * @param is The InputStream to parse.
	 * @param arraySize The length of the string to read.
	 * @return A string of the characters in the stream.
	 * @throws IOException Thrown if there's an error reading data out of the stream.
	 */
	public static String getNextString(InputStream is, int arraySize) throws IOException {
		// arraySize counts bytes, not characters.
		byte[] buffer = new byte[arraySize];
		int left_to_read = arraySize;
		int offset = 0;
		while (left_to_read > 0) {
			int bytes_read = is.read(buffer, offset, left_to_read);
			offset += bytes_read;
			left_to_read -= bytes_read;
		}
		// The bytes are decoded with the platform default charset.
		return new String(buffer);
	}

	/**
	 * Reads an entire stream as a string.
	 * @param is The stream to read.
	 * @return The stream as a string.
	 * @throws IOException Thrown if there's an error reading data out of the stream.
	 */
	public static String getStreamContentsAsString(InputStream is) throws IOException {
		StringBuilder fileData = new StringBuilder();
		// No charset is given, so the platform default is used.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		char[] buffer = new char[4096];
		int numRead;
		while ((numRead=br.read(buffer)) != -1) {
			String readData = String.valueOf(buffer, 0, numRead);
			fileData.append(readData);
		}
		// The caller's stream is closed here, so it cannot be reused after this call.
		br.close();
		is.close();
		return fileData.toString();
	}

	/**
	 * Releases all cached singleton managers for the current thread. This has no effect on the managed resources, it only
	 * releases global references to the managers from the SingletonManager.
	 */
	public static void invalidateAllCache() {
		// This is the Linux thread ID, which is the key SingletonManager uses for per-thread
		// instances.
		invalidateAllCache(android.os.Process.myTid());
	}

	/**
	 * Releases all cached singleton managers for the specified thread ID. This has no effect on the managed resources, it
	 * only releases global references to the managers from the SingletonManager.
	 * @param threadID The thread ID to flush data for.
	 */
	public static void invalidateAllCache(int threadID) {
		// Only this thread's managers are dropped. The next getInstance on this thread builds a
		// fresh one; for ReloadManager, that one has no registered assets.
		SingletonManager.killCacheForThread(threadID);
	}

	/**
	 * Immediately releases all managed assets. To continue using these assets, they must be renewed by using 
	 * the {@link #renewAllAssets()} function call.
	 */
	public static void releaseAllAssets() {
		// ReloadManager.getInstance is per thread, so release and renew only reach assets
		// registered from the calling thread.
		ReloadManager.getInstance().releaseAllAssets();
		RibbonTrailActor.releaseStaticData();
		ParticleSystemActor.releaseStaticData();
		TextureBinder.getInstance().clearBoundTextureCache();
	}

	/**
	 * Immediately renews all managed assets for use. This undoes the 
	 * {@link #releaseAllAssets()} function call.
	 */
	public static void renewAllAssets() {
		// The bound-texture cache is cleared before assets are renewed, so no recorded binding
		// from before the release is carried through renewal.
		TextureBinder.getInstance().clearBoundTextureCache();
		ReloadManager.getInstance().renewAllAssets();
		RibbonTrailActor.resetStaticData();
		ParticleSystemActor.resetStaticData();
	}

	/**
	 * Loads an asset under the correct quality level.
	 * <p>
	 * If the asset filename is 'examplefile.txt' and the specified graphics setting was GraphicsSettings.RenderQuality.LOW,
	 * first it will check for an 'examplefile.txt.low' asset. If it is not found, it will fall back to the
	 * 'examplefile.txt' asset. If that cannot be loaded either, an IOException will be thrown.
	 * </p>
	 * @param filename Filename of the asset to load.
	 * @return An InputStream of the asset.
	 * @throws IOException Thrown if the asset cannot be found or loaded.
	 */
	public static InputStream loadAssetForGraphicsSetting(String filename) throws IOException {
		// This uses the current global render quality.
		return loadAssetForGraphicsSetting(filename, GraphicsSettings.getRenderQuality());
	}

	/**
	 * Loads an asset under the correct quality level.
	 * <p>
	 * If the asset filename is 'examplefile.txt' and the specified graphics setting was GraphicsSettings.RenderQuality.LOW,
	 * first it will check for an 'examplefile.txt.low' asset. If it is not found, it will fall back to the
	 * 'examplefile.txt' asset. If that cannot be loaded either, an IOException will be thrown.
	 * </p>
	 * @param filename Filename of the asset to load.
	 * @param quality Quality level of the asset to load.
	 * @return An InputStream of the asset.
	 * @throws IOException Thrown if the asset cannot be found or loaded.
	 */
	public static InputStream loadAssetForGraphicsSetting(String filename, GraphicsSettings.RenderQuality quality) throws IOException {
		InputStream stream;
		// Search the quality levels listed for this setting, in order.
		GraphicsSettings.RenderQuality[] searchPriority = renderQualitySearchPriority.get(quality);
		// For VERY_HIGH and "a.txt", this tries "a.txt.very_high", then "a.txt.high", then "a.txt"
		// below.
		for (int i = 0; i < searchPriority.length; i++) {
			// Apply the extension for this quality level to the asset filename.
			String extendedFilename = filename + graphicsSettingsExtensions.get(searchPriority[i]);
			try {
				// Any IOException, not only a missing file, moves the search on to the next
				// candidate.
				stream = AssetLoader.getAssetLoader().assetToInputStream(extendedFilename);
				return stream;
			} catch (IOException e) {
				// The asset could not be found under this quality level, so just go to the next one.
			}
		}
		// None of the quality-specific assets loaded, so fall back to the plain filename.
		stream = AssetLoader.getAssetLoader().assetToInputStream(filename);
		return stream;
	}
}
