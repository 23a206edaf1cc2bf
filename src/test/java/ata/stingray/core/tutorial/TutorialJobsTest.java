package ata.stingray.core.tutorial;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.ProfileRoutes;
import ata.host.TutorialRoutes;
import ata.stingray.app.fragments.turf.MapTouch;
import ata.stingray.app.fragments.turf.RaceFragment;
import ata.stingray.app.fragments.turf.tutorial.Turf1TutorialRaceFragment;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.TutorialCircleTouchView;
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

/** Tutorial jobs 8–10 for a new player, whom the server starts in the tutorial (an untrained driver). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class TutorialJobsTest {
    private static final String NAME = "Rookie";
    private Host host;
    private static final int PIER_SPRINT = 1;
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
    public void job8_firstDialogThenTheNextTasksArrowAndLocks() throws Exception {
        ok();
        assertTrue(host.texts().toString(), shows("Train your driver"));
        ok();
        assertEquals(1, TutorialRoutes.stage(host.server, NAME));
        assertTrue(host.find(host.screen(), "statusbar_avatar_tutorial_arrow").isShown());
        host.tap("bottombar_garage_button");
        assertTrue(host.texts().toString(), shows("Finish the tutorial first."));
    }

    @Test
    public void job10_tutorialDriverTrainingFromTheProfile() throws Exception {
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
    private void drive() throws Exception {
        RaceFragment race = (RaceFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(RaceFragment.TAG);
        if (race == null || race.getView() == null) return;
        assertTrue(race instanceof Turf1TutorialRaceFragment);
        NPCView npc = (NPCView) host.find(race.getView(), "race_tutorial_npc");
        String hint = npc.isShown() ? npc.getDialog() : "";
        View input = host.find(race.getView(), "race_touch_input");
        float y = input.getHeight() / 2f;
        BalanceBarController bar = (BalanceBarController) field(race, "balanceBar");
        StraightAction straight = (StraightAction) field(race, "straightAction");
        if (hint.equals("Tap now")) {
            assertTrue(((TutorialCircleTouchView) host.find(race.getView(), "race_tutorial_straight_touch")).isAvailable());
            tapHints++;
            if (fingerDown > 0) finger.touch(input, MotionEvent.ACTION_UP, 400, y);
            finger.touch(input, MotionEvent.ACTION_DOWN, 400, y);
            fingerDown = 1;
            guided = true;
        } else if (hint.equals("Release now")) {
            finger.touch(input, MotionEvent.ACTION_UP, 400, y);
            fingerDown = 0;
            guided = false;
        } else if (npc.isShown() || guided) {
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

    @Test
    public void job9_firstTutorialRaceByItsTouchHintsToItsResult() throws Exception {
        ok();
        assertTrue(shows("Train your driver"));
        ok();
        host.waitApp(6);
        finger.openTurf(PIER_SPRINT);
        host.tap("race_prep_race_btn");
        assertTrue(host.runUntil(() -> shown("opponent_taunt_speech"), 30));
        host.tap("RACE");
        assertTrue("the race did not reach the result screen", host.runUntil(() -> {
            try {
                drive();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return shown("race_result_status");
        }, 60));
        // Both of the race's straights paused at "Tap now" until the finger went down.
        assertEquals(2, tapHints);
        host.settle();
        assertTrue(host.server.log().contains("POST /cities/3/pve_turfs/" + PIER_SPRINT + "/finish_race 200"));
        assertTrue(host.texts().toString(), host.texts().contains("YOU WIN!"));
    }
}
