package ata.stingray.app.fragments.garage;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import ata.host.GarageRoutes;
import ata.host.Host;
import ata.host.HostAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Garage jobs (18-29), each from the program's start: the turf map, then the garage's controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class GarageJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void toGarage() {
        host.launch();
        assertTrue("the start reaches the turf map", host.toTurfMap(null));
        host.tap("bottombar_garage_button");
        host.settle();
    }

    private Fragment fragment(String tag) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A finger on the view's centre, given to the first ancestor that takes clicks (a list takes its rows'). */
    private void touch(String key) {
        View v = host.find(host.screen(), key);
        assertNotNull("no view " + key + " on " + host.texts(), v);
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        while (!v.isClickable() && v.getParent() instanceof View) {
            x += v.getLeft() - v.getScrollX();
            y += v.getTop() - v.getScrollY();
            v = (View) v.getParent();
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        host.settle();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void seeMyCarInTheGarage() throws Exception {
        toGarage();
        assertTrue(host.texts().toString(), host.texts().contains("HATCH"));
        assertTrue(host.texts().contains("120hp"));
        Object scene = field(fragment(GarageBaseFragment.TAG), "garageScene");
        assertNotNull("the garage scene shows the car", field(scene, "currentCar"));
    }

    @Test
    public void chooseTheCurrentCar() throws Exception {
        GarageRoutes.startWith(host.server, "car", 2, 1);
        toGarage();
        host.tap("garage_buttons_choose_car");
        host.settle();
        host.tap("COUPE");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("COUPE"));
        assertTrue(host.texts().contains("180hp"));
        assertTrue(!host.texts().contains("120hp"));
    }

    private void toEnginePart() {
        toGarage();
        // With parts to build or install the upgrade button gives way to its notifying twin.
        View upgrade = host.find(host.screen(), "garage_buttons_upgrade");
        host.tap(upgrade.isShown() ? "garage_buttons_upgrade" : "garage_buttons_upgrade_notify");
        host.settle();
        host.tap("garage_upgrade_category_engine_btn");
        host.settle();
        touch("garage_upgrade_part_name");
    }

    @Test
    public void findAnUpgrade() throws Exception {
        toEnginePart();
        assertTrue(host.texts().toString(), host.texts().contains("INTAKE PIECE 1"));
        assertTrue(host.texts().contains("For Hatch"));
    }

    @Test
    public void buildAPart() throws Exception {
        for (int piece = 1101; piece <= 1103; piece++) GarageRoutes.startWith(host.server, "pieces", piece, 1);
        toEnginePart();
        host.tap("garage_upgrade_part_detail_build_btn");
        host.settle();
        assertEquals(500, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[0]);
        // The build offers its speed-up; the player waits instead.
        assertTrue(host.texts().toString(), host.texts().toString().contains("00h:01m:5"));
        host.tap("dialog_close_btn");
        host.settle();
        assertTrue(host.texts().toString().contains("Building 00h:01m:5"));
        while (!host.find(host.screen(), "bottombar_turf_button").isShown()) {
            host.back();
            host.settle();
        }
        host.tap("bottombar_turf_button");
        host.settle();
        host.waitApp(GarageRoutes.BUILD_SECONDS_PER_STAGE - 5);
        assertTrue(host.texts().toString(), host.runUntil(() -> host.texts().toString().contains("for Hatch is ready"), 30));
        assertEquals("1", ((android.widget.TextView) host.find(host.screen(), "bottombar_garage_badge")).getText().toString());
    }
}
