package ata.stingray.app.fragments.turf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import ata.host.Host;
import ata.stingray.core.resources.TurfState;
import ata.stingray.widget.map.TurfDistrictMapBaseButtonView;

import static org.junit.Assert.assertTrue;

/** A finger on the turf map: touches at points of the screen, and the way to a turf's button. */
class MapTouch {
    private final Host host;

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
    void selectDocks() {
        tapAt(host.find(host.screen(), "turf_container_city_map_button"));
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
