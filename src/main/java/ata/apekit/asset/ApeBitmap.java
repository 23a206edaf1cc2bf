/*
 * Wraps a Bitmap with its asset name and a reference count that starts at 1 and is shared across
 * threads through a class-wide lock.
 */
package ata.apekit.asset;

import android.graphics.Bitmap;

public class ApeBitmap {
    private Bitmap bitmap;
    private String name;
    int referenceCount;

    public ApeBitmap(Bitmap bitmap, String name) {
        this.bitmap = bitmap;
        this.name = name;
        this.referenceCount = 1;
    }

    public String getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The underlying bitmap is recycled only when the count reaches zero, and only once.
     */
    public void recycle() {
        synchronized(ApeBitmap.class) {
            referenceCount--;
            if (referenceCount <= 0 && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
