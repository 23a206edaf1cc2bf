package ata.stingray.app.fragments.turf;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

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
import ata.stingray.core.scenes.RaceScene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Racing for a turf, from the map through the prep screen and the race to the result. The map
 * picks a district by the alpha of its tile bitmap under the finger; in legacy graphics the tile
 * keeps its real pixels through host.gfx.ScaledDecodeShadow (robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class RaceJobsTest {
    /** A PvE turf of the docks that no tutorial race stands in for. */
    private static final int DOCK_LOOP = 6;
    /** The docks' boss: a win opens the next district, Old Town. */
    private static final int HARBOUR_BOSS = 3;

    private Host host;
    private MapTouch finger;

    @Before
    public void setUp() throws Exception {
        MapTouch.loadNativeGraphics();
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap(null));
        finger = new MapTouch(host);
    }

    @After
    public void tearDown() {
        host.stop();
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
                finger.touch(input, MotionEvent.ACTION_DOWN, 400, y);
                fingerDown = 1;
            } else if (fingerDown > 0 && scene.inPrepareEndActionZone()) {
                finger.touch(input, MotionEvent.ACTION_UP, 400, y);
                fingerDown = 0;
            } else if (fingerDown > 0 && bar.isRunning()) {
                fingerDown++;
                finger.touch(input, MotionEvent.ACTION_MOVE, 400 + (fingerDown % 2 == 0 ? 4 : -4), y);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void racePveTurfFromThePrepScreenToTheResult() throws Exception {
        TurfRoutes.unlockTurf(host.server, Host.DEFAULT_USERNAME, DOCK_LOOP);
        host.waitApp(6);
        finger.openTurf(DOCK_LOOP);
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

        // Back on the map, the win has opened the docks' next turf, Crane Run.
        host.tap("race_results_collect_btn");
        host.waitApp(6);
        finger.openTurf(2);
        assertTrue(host.texts().toString(), host.texts().contains("Race for Crane Run"));
    }

    /** From the prep screen: the race button, the opponent's taunt, RACE, and the drive to the result. */
    private void raceToTheResult() {
        host.tap("race_prep_race_btn");
        assertTrue(host.runUntil(() -> shown("opponent_taunt_speech"), 30));
        host.tap("RACE");
        assertTrue("the race did not reach the result screen", host.runUntil(() -> {
            drive();
            return shown("race_result_status");
        }, 120));
        host.settle();
    }

    @Test
    public void winningTheHarbourBossOpensOldTown() throws Exception {
        TurfRoutes.unlockTurf(host.server, Host.DEFAULT_USERNAME, HARBOUR_BOSS);
        host.waitApp(6);
        finger.openTurf(HARBOUR_BOSS);
        raceToTheResult();
        System.out.println("DBG " + host.texts());
        host.tap("race_results_collect_btn");
        assertTrue(host.runUntil(() -> host.texts().contains("A new district is unlocked."), 20));
        System.out.println("DBG " + host.texts());
        host.tap("Go");
        View banner = host.find(host.screen(), "turf_unlock_view");
        assertTrue(host.runUntil(() -> banner.isShown(), 20));
        host.waitApp(5);
        System.out.println("DBG " + host.texts());
    }

    @Test
    public void withNoFuelLeftTheRaceIsRefusedAndTheFuelGaugeOpens() throws Exception {
        TurfRoutes.unlockTurf(host.server, Host.DEFAULT_USERNAME, DOCK_LOOP);
        TurfRoutes.setEnergy(host.server, Host.DEFAULT_USERNAME, 0);
        // The collect reply brings the driver's state, fuel 0 included.
        host.tap("dashboard_collect_btn");
        host.waitApp(6);
        finger.openTurf(DOCK_LOOP);
        host.tap("race_prep_race_btn");
        assertTrue(host.runUntil(() -> shown("fuel_gauge_container"), 10));
        assertEquals(0, count(host.server.log(), "POST /cities/3/pve_turfs/6/start_race 200"));
    }

    private static int count(List<String> log, String line) {
        int n = 0;
        for (String l : log) if (l.equals(line)) n++;
        return n;
    }
}
