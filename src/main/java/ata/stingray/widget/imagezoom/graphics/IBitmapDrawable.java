package ata.stingray.widget.imagezoom.graphics;

import android.graphics.Bitmap;

/**
 * Draw from a bitmap.
 */
public interface IBitmapDrawable {
    /**
     * Return the {@link Bitmap}.
     *
     * @return the bitmap
     */
    public Bitmap getBitmap();
}
