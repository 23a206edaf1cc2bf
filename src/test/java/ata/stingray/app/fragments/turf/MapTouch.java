package ata.stingray.app.fragments.turf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import ata.host.Host;
import ata.stingray.core.resources.TurfState;
import ata.stingray.widget.map.TurfContainerView;
import ata.stingray.widget.map.TurfDistrictMapBaseButtonView;

import static org.junit.Assert.assertTrue;

/** A finger on the turf map: touches at points of the screen, and the way to a turf's button. */
class MapTouch {
    private final Host host;

    /**
     * Native graphics looks up the java.nio buffer classes on the first pixel copy; on a worker
     * thread (the app renders car pictures there) that lookup fails and aborts the VM, so the test
     * thread makes the first copy.
     */
    static void loadNativeGraphics() {
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        b.copyPixelsToBuffer(ByteBuffer.allocate(4));
        b.recycle();
    }

    MapTouch(Host host) {
        this.host = host;
    }

    void touch(View target, int action, float x, float y) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0);
        host.top().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap in the middle of a view, given at that point of the screen. */
    void tapAt(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        host.settle();
    }

    /** Selects the docks (a tap on one of its turfs on the city map). */
    void selectDocks() throws Exception {
        View turf = docksTurf(host.screen());
        assertTrue("the city map shows no turf of the docks", turf != null);
        tapAt(turf.findViewById(host.app.getResources().getIdentifier("turf_container_city_map_button", "id", Host.PACKAGE)));
    }

    private static View docksTurf(View v) throws Exception {
        if (v instanceof TurfContainerView && v.isShown()) {
            Field f = TurfContainerView.class.getDeclaredField("turf");
            f.setAccessible(true);
            TurfState turf = (TurfState) f.get(v);
            if (turf != null && turf.districtId == 0) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = docksTurf(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The district map's button of this turf type; the docks must be selected. */
    View turfButton(int turfTypeId) throws Exception {
        View button = turfButton(host.screen(), turfTypeId);
        assertTrue("turf " + turfTypeId + " shows no button on the district map", button != null);
        return button.findViewById(host.app.getResources().getIdentifier("turf_map_click_area", "id", Host.PACKAGE));
    }

    /** A tap on the turf's button (given to the button, which lies under the bonus markers). */
    void tapTurf(int turfTypeId) throws Exception {
        View v = turfButton(turfTypeId);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        host.settle();
    }

    /** Selects the docks, then taps the turf's button. */
    void openTurf(int turfTypeId) throws Exception {
        selectDocks();
        tapTurf(turfTypeId);
    }

    private static View turfButton(View v, int turfTypeId) throws Exception {
        if (v instanceof TurfDistrictMapBaseButtonView && v.isShown()) {
            Field f = TurfDistrictMapBaseButtonView.class.getDeclaredField("turf");
            f.setAccessible(true);
            if (((TurfState) f.get(v)).id == turfTypeId) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = turfButton(((ViewGroup) v).getChildAt(i), turfTypeId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
