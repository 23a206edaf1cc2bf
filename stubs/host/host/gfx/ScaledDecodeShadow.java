// Decoder stand-in (host side, legacy graphics): a scaled BitmapFactory.decodeStream keeps the image's real pixels.
package host.gfx;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Robolectric's legacy decoder sizes a scaled or subsampled bitmap right but copies the image into it
 * unscaled, so its pixels lie at the wrong places (the turf map reads a tile's alpha under the finger).
 * Here the bitmap Robolectric makes (size, config, density, out fields) gets the image drawn at its size.
 * Native graphics keeps Robolectric's native decoder.
 */
@Implements(value = BitmapFactory.class, shadowPicker = ScaledDecodeShadow.Picker.class)
public class ScaledDecodeShadow extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        if (is == null || opts == null || opts.inJustDecodeBounds || !resamples(opts) || ninePatch(is)) {
            return ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        }
        byte[] data;
        BufferedImage image;
        try {
            try {
                is.reset(); // as Robolectric's decoder does: from the stream's start where it can
            } catch (IOException e) {
                // not resettable: read on from here
            }
            data = readAll(is);
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
        Bitmap bitmap = ShadowBitmapFactory.decodeStream(new ByteArrayInputStream(data), outPadding, opts);
        if (bitmap == null || image == null) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        BufferedImage sized = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ShadowLegacyBitmap shadow = Shadow.extract(bitmap);
        boolean mutable = bitmap.isMutable();
        shadow.setMutable(true);
        bitmap.setPixels(sized.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        shadow.setMutable(mutable);
        return bitmap;
    }

    /** Whether the decode changes the image's size: the same test BitmapFactory's scaling makes. */
    private static boolean resamples(BitmapFactory.Options opts) {
        boolean scaled = opts.inScaled && opts.inDensity != 0 && opts.inTargetDensity != 0
                && opts.inDensity != opts.inScreenDensity && opts.inDensity != opts.inTargetDensity;
        return scaled || opts.inSampleSize > 1;
    }

    private static boolean ninePatch(InputStream is) {
        return is instanceof AssetManager.AssetInputStream
                && (Boolean) ReflectionHelpers.callInstanceMethod(Shadow.extract(is), "isNinePatch");
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Legacy graphics gets this decoder, native graphics Robolectric's native one. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ScaledDecodeShadow.class, ShadowNativeBitmapFactory.class);
        }
    }
}
