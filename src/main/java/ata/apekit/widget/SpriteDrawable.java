/*
 * Builds a frame animation from a packed sprite sheet: each frame listed in SpriteSheetInfo is cut
 * from the sheet bitmap, restored to its untrimmed size and orientation, and added with a fixed
 * duration. Frame bitmaps are shared through ApeBitmapLruCache under the key "<sheet image>/<frame
 * filename>", so another drawable built from the same sheet reuses them while they stay cached.
 * recycle recycles the frame bitmaps still cached for this sheet.
 */
package ata.apekit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.ApeBitmapLruCache;
import ata.apekit.widget.sprite.Frame;
import ata.apekit.widget.sprite.SpriteSheetInfo;

public class SpriteDrawable extends AnimationDrawable {

    /**
     * Integer division gives 33 ms per frame, about 30 frames per second.
     */
    private static final int DURATION = 1000 / 30;
    private Context context;
    private ApeBitmapLruCache cache;
    private SpriteSheetInfo spriteSheetInfo;

    public SpriteDrawable(Context context, ApeBitmapLruCache cache, SpriteSheetInfo spriteSheetInfo, ApeBitmap spriteBitmap) {
        super();

        this.context = context;
        this.cache = cache;

        this.setSpriteSheet(spriteSheetInfo, spriteBitmap);
    }

    /**
     * Frames are appended to any already added, and spriteBitmap is recycled at the end, so the
     * caller must not use it afterwards.
     */
    public void setSpriteSheet(SpriteSheetInfo spriteSheetInfo, ApeBitmap spriteBitmap) {
        this.spriteSheetInfo = spriteSheetInfo;

        for (Frame spriteFrame : spriteSheetInfo.frames) {
            String cacheKey = spriteSheetInfo.meta.image + "/" + spriteFrame.filename;

            ApeBitmap frameBitmap = cache.get(cacheKey);


            if (frameBitmap == null) {

                int width, height = 0;

                // A rotated frame sits turned in the sheet, so its region there is h wide and w
                // tall.
                if (spriteFrame.rotated) {
                    width = spriteFrame.frame.h;
                    height = spriteFrame.frame.w;
                } else {
                    width = spriteFrame.frame.w;
                    height = spriteFrame.frame.h;
                }

                Bitmap sourceBitmap = Bitmap.createBitmap(spriteBitmap.getBitmap(), spriteFrame.frame.x,
                        spriteFrame.frame.y, width, height);

                // The target is the full untrimmed size, so margins trimmed when packing come back
                // as transparent pixels.
                frameBitmap = new ApeBitmap(Bitmap.createBitmap(spriteFrame.sourceSize.w, spriteFrame.sourceSize.h, Bitmap.Config.ARGB_8888), spriteFrame.filename);
                frameBitmap.getBitmap().setDensity(sourceBitmap.getDensity());
                Canvas canvas = new Canvas(frameBitmap.getBitmap());
                Matrix matrix = new Matrix();

                matrix.reset();

                if (spriteFrame.rotated) {
                    // Turning back a region 20 wide and 10 tall: rotating by -90 maps x in 0..20
                    // to y in -20..0, and translating down by the region's width, 20, brings it to
                    // 0..20, giving 10 wide and 20 tall.
                    matrix.postRotate(-90);
                    matrix.postTranslate(0, sourceBitmap.getWidth());
                }

                // Places the trimmed image at its offset inside the untrimmed frame.
                matrix.postTranslate(spriteFrame.spriteSourceSize.x, spriteFrame.spriteSourceSize.y);

                canvas.drawBitmap(sourceBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
                // The cut region is no longer needed once drawn onto the frame bitmap.
                sourceBitmap.recycle();

                cache.set(cacheKey, frameBitmap);
            }

            BitmapDrawable frameBitmapDrawable = new BitmapDrawable(context.getResources(), frameBitmap.getBitmap());

            this.addFrame(frameBitmapDrawable, DURATION);
        }

        spriteBitmap.recycle();
    }

    public void recycle() {
        // Uses the same keys as setSpriteSheet; frames already evicted are skipped, and those
        // still cached are recycled in place, also for any other drawable that shares them.
        for (Frame spriteFrame : spriteSheetInfo.frames) {
            String cacheKey = spriteSheetInfo.meta.image + "/" + spriteFrame.filename;

            ApeBitmap frameBitmap = cache.get(cacheKey);

            if (frameBitmap != null && !frameBitmap.getBitmap().isRecycled()) {
                frameBitmap.recycle();
            }
        }
    }

    public SpriteSheetInfo getSpriteSheetInfo() {
        return spriteSheetInfo;
    }
}
