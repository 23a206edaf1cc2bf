package ata.stingray.core.tutorial;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.ProfileRoutes;
import ata.host.TutorialRoutes;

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

/** Tutorial jobs 8–10 for a player the server starts in the tutorial (an untrained driver). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class TutorialJobsTest {
    private static final String NAME = "Rookie";
    private Host host;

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
        assertTrue(host.texts().toString(), shows("Welcome to Noeste"));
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

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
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
}
