/*
 * Holds process-wide render quality and frame-rate settings in static fields. Render quality
 * starts at MEDIUM; on one device model it is forced to VERY_LOW and locked. The frame time in
 * milliseconds is derived from the fps, and quality converts to and from the ints -2 to 2.
 */
package ata.stingray.stargazer.common;

import android.os.Build;

// Global interface to defaults about the way the scene is rendered

public class GraphicsSettings {

    public static enum RenderQuality {
        VERY_LOW, LOW, MEDIUM, HIGH, VERY_HIGH
    }

    private static RenderQuality renderQuality = RenderQuality.MEDIUM;
    private static boolean renderQualityLocked = false;

    static {
        // Runs once at class load; on a matching model the lock makes every later setRenderQuality
        // call do nothing.
        if (Build.MODEL.compareTo("GT-I9500") == 0) {
            renderQuality = RenderQuality.VERY_LOW;
            renderQualityLocked = true;
        }
    }

    public synchronized static void setRenderQuality(RenderQuality q) {
        if (!renderQualityLocked)
            renderQuality = q;
    }

    public synchronized static RenderQuality getRenderQuality() {
        return renderQuality;
    }


    private static int fps = 30;
    private static float frameTime = 1000f / fps;

    public synchronized static void setFPS(int newfps) {
        fps = newfps;
        // Recomputed together with fps so both stay in step, e.g. 60 gives about 16.67 ms; 0 gives
        // Infinity from float division.
        frameTime = 1000f / fps;
    }

    public static int getFPS() {
        return fps;
    }

    public static float getFrameTime() {
        return frameTime;
    }

    public static int renderQualityToInt(RenderQuality q) {
        switch (q) {
            case VERY_HIGH: return 2;
            case HIGH: return 1;
            case MEDIUM: return 0;
            case LOW: return -1;
            case VERY_LOW: return -2;
            default: return 0;
        }
    }

    /**
     * Inverse of renderQualityToInt; any int outside -2 to 2, such as 5, falls back to MEDIUM.
     */
    public static RenderQuality intToRenderQuality(int i) {
        switch (i) {
            case 2: return RenderQuality.VERY_HIGH;
            case 1: return RenderQuality.HIGH;
            case 0: return RenderQuality.MEDIUM;
            case -1: return RenderQuality.LOW;
            case -2: return RenderQuality.VERY_LOW;
            default: return RenderQuality.MEDIUM;
        }
    }
}
