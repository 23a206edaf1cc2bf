package ata.stingray.core.tutorial;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.ProfileRoutes;
import ata.host.TutorialRoutes;
import ata.stingray.app.fragments.turf.MapTouch;
import ata.stingray.app.fragments.turf.RaceFragment;
import ata.stingray.app.fragments.turf.tutorial.Turf1TutorialRaceFragment;
import ata.stingray.app.fragments.turf.tutorial.Turf2TutorialRaceFragment;
import ata.stingray.app.fragments.turf.tutorial.Turf3TutorialRaceFragment;
import ata.stingray.app.fragments.turf.tutorial.Turf4TutorialRaceFragment;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.TutorialCircleTouchView;
import ata.stingray.core.race.v2.TutorialDriftTouchView;
import ata.stingray.core.race.v2.boost.StraightAction;
import ata.stingray.core.scenes.RaceScene;
import ata.stingray.widget.NPCView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Tutorial jobs for a new player, whom the server starts in the tutorial (an untrained driver). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class TutorialJobsTest {
    private static final String NAME = "Rookie";
    private Host host;
    /** The docks' turfs, in the order the tutorial races them. */
    private static final int PIER_SPRINT = 1, CRANE_RUN = 2, HARBOUR_BOSS = 3, DOCK_LOOP = 6;
    /** Old Town's boss, at the district's position 0. */
    private static final int OLD_TOWN_BOSS = 10;
    private MapTouch finger;
    private int fingerDown;
    /** A hint told the finger to go down; it stays down until told to lift. */
    private boolean guided;
    private int tapHints;

    @Before
    public void setUp() throws Exception {
        host = Host.start(true, false);
        host.launch();
        final boolean[] typed = {false};
        host.runUntil(() -> {
            View field = host.find(host.screen(), "create_user_name");
            if (field != null && field.isShown() && !typed[0]) {
                typed[0] = true;
                host.type("create_user_name", NAME);
                host.tap("create_user_button");
            }
            View select = host.find(host.screen(), "profile_avatar_select_btn");
            return select != null && select.isShown() && select.isEnabled();
        }, 90);
        host.tap("profile_avatar_select_btn");
        assertTrue(host.texts().toString(), shows("Welcome to Noeste"));
        finger = new MapTouch(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private boolean shows(String text) {
        return host.runUntil(() -> host.texts().contains(text), 30);
    }

    /** Taps the NPC dialog's button once its entry has played. */
    private void ok() {
        host.waitApp(1);
        host.tap("npc_action_button");
        host.settle();
    }

    private void tap(View v) {
        host.tap(v);
    }

    @Test
    public void firstDialogThenTheNextTasksArrowAndLocks() throws Exception {
        ok();
        assertTrue(host.texts().toString(), shows("Train your driver"));
        ok();
        assertEquals(1, TutorialRoutes.stage(host.server, NAME));
        assertTrue(host.find(host.screen(), "statusbar_avatar_tutorial_arrow").isShown());
        host.tap("bottombar_garage_button");
        assertTrue(host.texts().toString(), shows("Finish the tutorial first."));
    }

    /** The tutorial's training, from its dialogs through the profile to the next task's dialog. */
    private void train() {
        ok();
        assertTrue(shows("Train your driver"));
        ok();
        host.tap("statusbar_user_avatar");
        host.settle();
        assertTrue(host.find(host.screen(), "profile_stats_tutorial_arrow").isShown());
        host.tap("profile_stats_btn");
        host.waitApp(3);
        assertTrue(host.texts().toString(), host.texts().contains("Add a point to Steering, then one to Throttle, and accept."));
        tap(host.find(host.find(host.screen(), "profile_stats_stat_steering"), "profile_driver_stats_bar_add_btn"));
        tap(host.find(host.find(host.screen(), "profile_stats_stat_throttle"), "profile_driver_stats_bar_add_btn"));
        host.settle();
        host.tap("profile_stats_accept_btn");
        assertTrue(host.texts().toString(), shows("Your first turf"));
    }

    @Test
    public void tutorialDriverTrainingFromTheProfile() throws Exception {
        train();
        JsonObject pending = ProfileRoutes.player(host.server, NAME).getAsJsonObject("driver").getAsJsonObject("pending_stats");
        assertEquals(1, pending.get("steering").getAsInt());
        assertEquals(1, pending.get("throttle").getAsInt());
        assertEquals(2, TutorialRoutes.stage(host.server, NAME));
    }

    private boolean shown(String key) {
        View v = host.find(host.screen(), key);
        return v != null && v.isShown();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = RaceFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * One look at the race as a tutorial player: at "Tap now" (the circle hint lit) a finger goes
     * down and stays until "Release now"; with no hint, a finger goes down when a drift or straight
     * is offered, slides while the drift runs and lifts in the action's exit zone.
     */
    private void drive(Class<?> expected) throws Exception {
        RaceFragment race = (RaceFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(RaceFragment.TAG);
        if (race == null || race.getView() == null) return;
        assertEquals(expected, race.getClass());
        NPCView npc = (NPCView) host.find(race.getView(), "race_tutorial_npc");
        boolean npcShown = npc != null && npc.isShown();
        String hint = npcShown ? npc.getDialog() : "";
        View input = host.find(race.getView(), "race_touch_input");
        float y = input.getHeight() / 2f;
        BalanceBarController bar = (BalanceBarController) field(race, "balanceBar");
        StraightAction straight = (StraightAction) field(race, "straightAction");
        if (hint.equals("Tap now")) {
            assertTrue(((TutorialCircleTouchView) host.find(race.getView(), "race_tutorial_straight_touch")).isAvailable()
                    || ((TutorialDriftTouchView) host.find(race.getView(), "race_tutorial_drift_touch")).isAvailable());
            tapHints++;
            if (fingerDown > 0) finger.touch(input, MotionEvent.ACTION_UP, 400, y);
            finger.touch(input, MotionEvent.ACTION_DOWN, 400, y);
            fingerDown = 1;
            guided = true;
        } else if (hint.equals("Release now")) {
            finger.touch(input, MotionEvent.ACTION_UP, 400, y);
            fingerDown = 0;
            guided = false;
        } else if (npcShown || guided) {
            return;
        } else if (fingerDown == 0 && (bar.isAvailable() || straight.isAvailable())) {
            finger.touch(input, MotionEvent.ACTION_DOWN, 400, y);
            fingerDown = 1;
        } else if (fingerDown > 0 && ((RaceScene) field(race, "scene")).inPrepareEndActionZone()) {
            finger.touch(input, MotionEvent.ACTION_UP, 400, y);
            fingerDown = 0;
        } else if (fingerDown > 0 && bar.isRunning()) {
            fingerDown++;
            finger.touch(input, MotionEvent.ACTION_MOVE, 400 + (fingerDown % 2 == 0 ? 4 : -4), y);
        }
    }

    /** Closes what a race's end brought over the map: a level-up (a first back may zoom the map out) or a district's unlock. */
    private boolean clearTheMap() {
        if (shown("level_up_container")) {
            host.back();
        } else if (host.texts().contains("Go")) {
            // The district's unlock plays out, to its banner, before the map takes a finger again.
            host.tap("Go");
            assertTrue(host.runUntil(() -> shown("turf_unlock_view"), 20));
            assertTrue(host.runUntil(() -> !shown("turf_unlock_view"), 20));
        } else {
            return true;
        }
        host.settle();
        return false;
    }

    /** From the map: the turf's race, which the given fragment runs, driven to its result. */
    private List<String> race(int turfTypeId, Class<?> fragment) throws Exception {
        host.waitApp(6);
        assertTrue(host.runUntil(this::clearTheMap, 30));
        finger.openTurf(turfTypeId);
        return raceFromThePrepScreen(fragment);
    }

    /** The race button, the opponent's taunt, RACE, and the drive to the result. */
    private List<String> raceFromThePrepScreen(Class<?> fragment) {
        host.tap("race_prep_race_btn");
        assertTrue(host.runUntil(() -> shown("opponent_taunt_speech"), 30));
        host.tap("RACE");
        fingerDown = 0;
        guided = false;
        assertTrue("the race did not reach the result screen", host.runUntil(() -> {
            try {
                drive(fragment);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return shown("race_result_status");
        }, 120));
        host.settle();
        return host.texts();
    }

    /** Back to the map from a race's result, where the tutorial's next dialog comes; its OK closes it. */
    private void collectThenDialog(String title) {
        host.tap("race_results_collect_btn");
        assertTrue(host.texts().toString(), host.runUntil(() -> {
            if (host.texts().contains(title)) return true;
            clearTheMap();
            return false;
        }, 30));
        ok();
    }

    @Test
    public void theTutorialRacesTheDocksByTheirHintsToTheTutorialsEnd() throws Exception {
        train();
        ok();
        for (int i = 0; i < 3 && !host.turfMapShown(); i++) {
            host.back();
            host.settle();
        }
        assertTrue(race(PIER_SPRINT, Turf1TutorialRaceFragment.class).contains("YOU WIN!"));
        // Both of the race's straights paused at "Tap now" until the finger went down.
        assertEquals(2, tapHints);
        assertTrue(host.server.log().contains("POST /cities/3/pve_turfs/" + PIER_SPRINT + "/finish_race 200"));
        collectThenDialog("Crane Run");
        // The Crane Crew win the first race; the lost race moves the tutorial on to the rerace.
        assertTrue(race(CRANE_RUN, Turf2TutorialRaceFragment.class).contains("YOU LOSE!"));
        collectThenDialog("Race Crane Run again");
        assertTrue(race(CRANE_RUN, Turf2TutorialRaceFragment.class).contains("YOU WIN!"));
        collectThenDialog("The Harbour Boss");
        // His win opens Old Town and the docks' last turf, Dock Loop.
        assertTrue(race(HARBOUR_BOSS, Turf3TutorialRaceFragment.class).contains("YOU WIN!"));
        collectThenDialog("Dock Loop");
        assertTrue(race(DOCK_LOOP, Turf4TutorialRaceFragment.class).contains("YOU WIN!"));
        collectThenDialog("Old Town");
        assertEquals(7, TutorialRoutes.stage(host.server, NAME));

        // Old Town lies below the city map's view: a drag up brings it in. Its boss's race, won or
        // lost, is the player's first race there, and the tutorial's end.
        host.waitApp(6);
        assertTrue(host.runUntil(this::clearTheMap, 30));
        host.back();
        host.settle();
        finger.drag(host.find(host.screen(), "turf_view"), 400, 300, 400, 100);
        finger.selectDistrict(1);
        host.waitApp(1);
        finger.tapTurf(OLD_TOWN_BOSS);
        raceFromThePrepScreen(RaceFragment.class);
        host.tap("race_results_collect_btn");
        host.waitApp(6);
        assertEquals(12, TutorialRoutes.stage(host.server, NAME));

        // Past the tutorial's end a docks turf runs as an ordinary race.
        assertTrue(host.runUntil(this::clearTheMap, 30));
        host.back();
        host.settle();
        finger.drag(host.find(host.screen(), "turf_view"), 400, 100, 400, 300);
        finger.openTurf(CRANE_RUN);
        // A won turf's button is a rematch, which starts the race at once.
        host.tap("REMATCH!");
        FragmentManager fragments = ((FragmentActivity) host.top()).getSupportFragmentManager();
        assertTrue(host.runUntil(() -> fragments.findFragmentByTag(RaceFragment.TAG) != null, 10));
        assertEquals(RaceFragment.class, fragments.findFragmentByTag(RaceFragment.TAG).getClass());
    }
}
