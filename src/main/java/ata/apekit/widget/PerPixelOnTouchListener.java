/*
 * Touch listener base that passes touches to onVisibleTouch according to whether they land on a
 * non-transparent pixel of the view's rendered image. On the first filtered event it copies the
 * view's drawing cache into its own bitmap and keeps using that copy, so later changes to the
 * view's look are not seen. Up and cancel events always pass through. Other events outside the
 * bitmap or over transparent pixels are rewritten to ACTION_OUTSIDE and forwarded, except
 * ACTION_DOWN, which is not forwarded and returns false.
 */
package ata.apekit.widget;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public abstract class PerPixelOnTouchListener implements View.OnTouchListener {
	public static final String TAG = PerPixelOnTouchListener.class.getCanonicalName();

	View view;
	Bitmap drawingCache;

	public PerPixelOnTouchListener(View v) {
		view = v;
		view.setDrawingCacheEnabled(true);
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        // Up and cancel skip the pixel test, so the subclass always sees a gesture end even over a
        // transparent area.
        if(event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
            consumed = onVisibleTouch(view, event);
            return consumed;
        }

        try {
            if(drawingCache == null) {
                view.buildDrawingCache();
                // A copy is taken because the drawing cache bitmap is owned by the view.
                drawingCache = Bitmap.createBitmap(view.getDrawingCache());
                v.setDrawingCacheEnabled(false);
            }

            if(drawingCache.isRecycled()) {
                return consumed;
            }

            if (event.getX() < 0 || event.getY() < 0 ||
                event.getX() >= drawingCache.getWidth() || event.getY() >= drawingCache.getHeight()) {

                // A down outside returns false without forwarding, so the event falls through to
                // the view's own handling.
                if(event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    event.setAction(MotionEvent.ACTION_OUTSIDE);
                    consumed = onVisibleTouch(view, event);
                }
                return consumed;
            }

            int color = drawingCache.getPixel((int) event.getX(), (int) event.getY());
            // Only a pixel whose value is zero (transparent black) counts as a miss; any partly
            // transparent pixel counts as a hit.
            if (color == 0x00000000) {
                if(event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    event.setAction(MotionEvent.ACTION_OUTSIDE);
                    consumed = onVisibleTouch(view, event);
                }
            } else {
                consumed = onVisibleTouch(view, event);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return consumed;
    }

	public abstract boolean onVisibleTouch(View v, MotionEvent event);

	@Override
    public void finalize() {
        if(drawingCache != null) {
		    drawingCache.recycle();
        }
		view = null;
	}
}
