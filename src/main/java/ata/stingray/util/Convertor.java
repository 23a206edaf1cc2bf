package ata.stingray.util;

import android.content.res.Resources;

/**
 * Unit conversions that need no Context; they read the system display metrics.
 */
public class Convertor {

    private Convertor() {
    }

    /**
     * Converts a length in pixels to density-independent pixels (px / density).
     */
    public static float convertPixelsToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
