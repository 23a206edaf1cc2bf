/*
 * Checks that a StartupNoticeActivity opened with the startup-notice action finishes and starts
 * the game action once a DismissedStartupNoticeEvent is posted on the app's bus, using
 * ApeAppTest's TestApp as the application.
 */
package ata.apekit.app;

import android.content.Intent;

import ata.apekit.events.DismissedStartupNoticeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApeAppTest.TestApp.class)
public class StartupNoticeActivityTest {
    @Test
    public void dismissingTheNoticeOpensTheGame() {
        ApeApp app = (ApeApp) RuntimeEnvironment.getApplication();
        StartupNoticeActivity activity = Robolectric.buildActivity(StartupNoticeActivity.class,
                new Intent(ApeApp.INTENT_ACTION_STARTUP_NOTICE)).setup().get();

        // The post comes after setup() has resumed the activity, and the assertions below rely on
        // the activity reacting to it before they run.
        app.bus.post(new DismissedStartupNoticeEvent());

        assertTrue(activity.isFinishing());
        assertEquals(ApeApp.INTENT_ACTION_GAME, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
