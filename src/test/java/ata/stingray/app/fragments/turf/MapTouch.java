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
public class MapTouch {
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

    public MapTouch(Host host) {
        this.host = host;
    }

    public void touch(View target, int action, float x, float y) {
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

    /** A finger dragged across the view from one of its points to another, in steps of 16 ms. */
    public void drag(View target, float fromX, float fromY, float toX, float toY) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        long t0 = SystemClock.uptimeMillis();
        View window = host.top().getWindow().getDecorView();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = i / 10f;
            MotionEvent e = MotionEvent.obtain(t0, t0 + 16 * i, action, at[0] + fromX + (toX - fromX) * f,
                    at[1] + fromY + (toY - fromY) * f, 0);
            window.dispatchTouchEvent(e);
            e.recycle();
        }
        host.settle();
    }

    /**
     * Two fingers on a line through (x, y), their distance going from one span to another; then,
     * while they are still down, the check runs; the second finger lifts first.
     */
    void pinch(View target, float x, float y, float fromSpan, float toSpan, Runnable whileHeld) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        long t0 = SystemClock.uptimeMillis();
        View window = host.top().getWindow().getDecorView();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int p = 0; p < 2; p++) {
            props[p] = new MotionEvent.PointerProperties();
            props[p].id = p;
            props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        for (int i = 0; i <= 12; i++) {
            float span = i <= 1 ? fromSpan : i >= 11 ? toSpan : fromSpan + (toSpan - fromSpan) * (i - 1) / 9f;
            int count = i == 0 || i == 12 ? 1 : 2;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP
                    : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == 11 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int p = 0; p < count; p++) {
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = at[0] + x + (p == 0 ? -span / 2 : span / 2);
                coords[p].y = at[1] + y;
                coords[p].pressure = 1;
                coords[p].size = 1;
            }
            if (i == 11) whileHeld.run();
            MotionEvent e = MotionEvent.obtain(t0, t0 + 16 * i, action, count, props, coords, 0, 0, 1, 1, 0, 0,
                    android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
            window.dispatchTouchEvent(e);
            e.recycle();
        }
        host.settle();
    }

    /** Selects the docks (a tap on one of its turfs on the city map), unless the map is zoomed in already. */
    void selectDocks() throws Exception {
        selectDistrict(0);
    }

    public void selectDistrict(int districtId) throws Exception {
        View turf = districtTurf(host.screen(), districtId);
        assertTrue("the city map shows no turf of district " + districtId, turf != null);
        View icon = turf.findViewById(host.app.getResources().getIdentifier("turf_container_city_map_button", "id", Host.PACKAGE));
        // Zoomed in on a district the city icons are hidden and a finger there would hit the turf itself.
        if (icon.isShown()) tapAt(icon);
    }

    static View docksTurf(View v) throws Exception {
        return districtTurf(v, 0);
    }

    private static View districtTurf(View v, int districtId) throws Exception {
        if (v instanceof TurfContainerView && v.isShown()) {
            Field f = TurfContainerView.class.getDeclaredField("turf");
            f.setAccessible(true);
            TurfState turf = (TurfState) f.get(v);
            if (turf != null && turf.districtId == districtId) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = districtTurf(((ViewGroup) v).getChildAt(i), districtId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The district map's button of this turf type, once the map has placed it; the docks must be selected. */
    View turfButton(int turfTypeId) throws Exception {
        host.runUntil(() -> {
            try {
                return turfButton(host.screen(), turfTypeId) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10);
        View button = turfButton(host.screen(), turfTypeId);
        assertTrue("turf " + turfTypeId + " shows no button on the district map", button != null);
        return button.findViewById(host.app.getResources().getIdentifier("turf_map_click_area", "id", Host.PACKAGE));
    }

    /** A finger on the turf's button. */
    public void tapTurf(int turfTypeId) throws Exception {
        host.tap(turfButton(turfTypeId));
        host.settle();
    }

    /** Selects the docks, then taps the turf's button. */
    public void openTurf(int turfTypeId) throws Exception {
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
