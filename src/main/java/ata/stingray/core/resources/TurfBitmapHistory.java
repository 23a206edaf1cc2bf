package ata.stingray.core.resources;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores whether the turf bitmaps have been generated already for each opponent ID
 */
public class TurfBitmapHistory {
    /**
     * clear() deletes this file, which resets the generated flag for every opponent at once.
     */
    public static final String FILENAME = "turf_bitmap_history.json";

    public Map<Integer, Boolean> opponentBitmapGenerated;

    public TurfBitmapHistory() {
        opponentBitmapGenerated = new HashMap<>();
    }

    /**
     * Clear the history
     *
     * @param context Any context
     */
    public static void clear(Context context) {
        // The boolean result is ignored, so clearing when no history file exists does nothing.
        context.deleteFile(TurfBitmapHistory.FILENAME);
    }
}
