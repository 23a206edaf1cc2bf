/*
 * Plays the app rater twice in the test Host. Forged launch counts make it ask on the next
 * relaunch, and the yes answer leads to the RATE dialog. After a fresh forge, the no answer leads
 * to the feedback input. earlierLaunches writes the rater's shared preferences directly and runs
 * after the app has started, before the relaunch that should bring the question.
 */
package ata.stingray.app.fragments;

import android.content.Context;

import ata.host.Host;
import ata.host.HostAccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** After enough launches over a day the rater asks; "yes" leads to RateDialog, "no" to feedback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class AppRaterJobTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /** The rater's counts as ten earlier launches, the first two days ago, left them. */
    private void earlierLaunches() {
        // clear() drops any other rater keys first; 9 earlier launches plus the coming relaunch
        // make ten, and the first launch is set 2 × 24 × 3600 × 1000 = 172,800,000 ms back.
        host.app.getSharedPreferences("set_app_rater", Context.MODE_PRIVATE).edit().clear()
                .putLong("launch_count", 9)
                .putLong("date_first_launch", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
    }

    @Test
    public void raterAsksAfterEnoughLaunchesYesRatesNoGivesFeedback() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap("Ann"));
        earlierLaunches();
        host.relaunch();
        assertTrue(host.runUntil(() -> host.shows("dialog_app_rater_yes"), 60));
        host.tap("dialog_app_rater_yes");
        assertTrue(host.runUntil(() -> host.shows("RATE"), 20));
        host.back();
        host.settle();

        host.relaunch();
        assertTrue(host.toTurfMap("Ann"));
        // No counts were forged before this relaunch, so the question must not appear here.
        assertFalse(host.shows("dialog_app_rater_no"));
        // The counts are forged again so the next relaunch asks once more, this time answered with
        // no.
        earlierLaunches();
        host.relaunch();
        assertTrue(host.runUntil(() -> host.shows("dialog_app_rater_no"), 60));
        host.tap("dialog_app_rater_no");
        assertTrue(host.runUntil(() -> host.shows("feedback_input"), 20));
    }
}
