package ata.stingray.app.fragments.turf;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.TurfRoutes;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.boost.StraightAction;
import ata.stingray.core.resources.TurfState;
import ata.stingray.core.scenes.RaceScene;
import ata.stingray.widget.map.TurfDistrictMapBaseButtonView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Racing for a turf, from the map through the prep screen and the race to the result. Native
 * graphics: the map picks a district by the alpha of its tile bitmap under the finger, which
 * legacy graphics leaves undecoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class RaceJobsTest {
    /** A PvE turf of the docks that no tutorial race stands in for. */
    private static final int DOCK_LOOP = 6;

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap(null));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void touch(View target, int action, float x, float y) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0);
        host.top().getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap in the middle of a view, as a finger gives it at that point of the screen. */
    private void tapAt(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        host.settle();
    }

    /** Selects the docks on the map (a tap on one of its turfs), then taps the turf's button. */
    private void openTurf(int turfTypeId) throws Exception {
        tapAt(host.find(host.screen(), "turf_container_city_map_button"));
        View button = turfButton(host.screen(), turfTypeId);
        assertTrue("turf " + turfTypeId + " shows no button on the district map", button != null);
        tapAt(button.findViewById(host.app.getResources().getIdentifier("turf_map_click_area", "id", Host.PACKAGE)));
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

    private static Object field(Object o, String name) throws Exception {
        Field f = RaceFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private boolean shown(String key) {
        View v = host.find(host.screen(), key);
        return v != null && v.isShown();
    }

    private int fingerDown;

    /**
     * One look at the race as a driver: a finger goes down when a drift or straight is offered,
     * slides while the drift runs, and lifts in the action's exit zone.
     */
    private void drive() {
        try {
            RaceFragment race = (RaceFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(RaceFragment.TAG);
            if (race == null || race.getView() == null) return;
            BalanceBarController bar = (BalanceBarController) field(race, "balanceBar");
            StraightAction straight = (StraightAction) field(race, "straightAction");
            RaceScene scene = (RaceScene) field(race, "scene");
            View input = host.find(race.getView(), "race_touch_input");
            float y = input.getHeight() / 2f;
            if (fingerDown == 0 && (bar.isAvailable() || straight.isAvailable())) {
                touch(input, MotionEvent.ACTION_DOWN, 400, y);
                fingerDown = 1;
            } else if (fingerDown > 0 && scene.inPrepareEndActionZone()) {
                touch(input, MotionEvent.ACTION_UP, 400, y);
                fingerDown = 0;
            } else if (fingerDown > 0 && bar.isRunning()) {
                fingerDown++;
                touch(input, MotionEvent.ACTION_MOVE, 400 + (fingerDown % 2 == 0 ? 4 : -4), y);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void racePveTurfFromThePrepScreenToTheResult() throws Exception {
        TurfRoutes.unlockTurf(host.server, Host.DEFAULT_USERNAME, DOCK_LOOP);
        host.waitApp(6);
        openTurf(DOCK_LOOP);
        // The prep screen: the turf's message, both drivers and the fuel gauge.
        List<String> prep = host.texts();
        assertTrue(prep.toString(), prep.contains("Race for Dock Loop"));
        assertTrue(prep.toString(), prep.contains("Loop Crew"));
        assertTrue(prep.toString(), prep.contains(Host.DEFAULT_USERNAME));
        assertTrue(prep.toString(), prep.contains("10/10"));

        host.tap("race_prep_race_btn");
        assertTrue(host.runUntil(() -> shown("opponent_taunt_speech"), 30));
        host.tap("RACE");
        assertTrue("the race did not reach the result screen", host.runUntil(() -> {
            drive();
            return shown("race_result_status");
        }, 120));
        host.settle();
        List<String> log = host.server.log();
        assertEquals(1, count(log, "POST /cities/3/pve_turfs/6/start_race 200"));
        assertEquals(1, count(log, "POST /cities/3/pve_turfs/6/finish_race 200"));
        // The weaker local driver is beaten; the reward is the turf's.
        List<String> result = host.texts();
        assertTrue(result.toString(), result.contains("YOU WIN!"));
        assertTrue(result.toString(), result.contains("$150"));
    }

    private static int count(List<String> log, String line) {
        int n = 0;
        for (String l : log) if (l.equals(line)) n++;
        return n;
    }
}
