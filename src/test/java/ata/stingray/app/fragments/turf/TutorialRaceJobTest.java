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
import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.TutorialRoutes;
import ata.stingray.app.fragments.turf.tutorial.Turf1TutorialRaceFragment;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.TutorialCircleTouchView;
import ata.stingray.core.race.v2.boost.StraightAction;
import ata.stingray.core.scenes.RaceScene;
import ata.stingray.widget.NPCView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Tutorial job 9: a tutorial player's first race, Pier Sprint, run by its touch hints to the result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class TutorialRaceJobTest {
    private static final String NAME = "Rookie";
    private static final int PIER_SPRINT = 1;
    private Host host;
    private MapTouch finger;
    private int fingerDown;
    /** A hint told the finger to go down; it stays down until told to lift. */
    private boolean guided;
    private int tapHints;

    @Before
    public void setUp() throws Exception {
        host = Host.start(true);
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
        TutorialRoutes.startInTutorial(host.server, NAME);
        host.tap("profile_avatar_select_btn");
        finger = new MapTouch(host);
    }

    @After
    public void tearDown() {
        host.stop();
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
        for (String title : new String[] {"Welcome to Noeste", "Train your driver"}) {
            assertTrue(host.texts().toString(), host.runUntil(() -> host.texts().contains(title), 30));
            host.waitApp(1);
            host.tap("npc_action_button");
            host.settle();
        }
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
