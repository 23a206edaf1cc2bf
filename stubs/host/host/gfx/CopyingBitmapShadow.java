// Bitmap stand-in (host side, legacy graphics): Bitmap.createBitmap(source) copies a mutable source, as Android does.
package host.gfx;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;

/**
 * Robolectric's legacy bitmap hands back the source itself for a whole, unscaled createBitmap even when
 * the source is mutable, where Android makes a copy. A copy taken of a view's drawing cache then dies
 * with the cache (the profile's avatar touch listener keeps such a copy and so dropped every touch).
 * Native graphics keeps Robolectric's native bitmap.
 */
@Implements(value = Bitmap.class, shadowPicker = CopyingBitmapShadow.Picker.class)
public class CopyingBitmapShadow extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
        if (src.isMutable() && x == 0 && y == 0 && width == src.getWidth() && height == src.getHeight()
                && (m == null || m.isIdentity())) {
            return src.copy(src.getConfig(), false);
        }
        return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, m, filter);
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(CopyingBitmapShadow.class, ShadowNativeBitmap.class);
        }
    }
}
