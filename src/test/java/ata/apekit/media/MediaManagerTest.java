/*
 * Unit tests of MediaManager under Robolectric. One checks which callbacks an event instance fires
 * when it is started and then stopped with stopEventInstance. The other checks that init after
 * release starts the periodic updates again, seen through ShadowMediaManager's counters.
 */
package ata.apekit.media;

import com.squareup.otto.Bus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaManagerTest {

    @Test
    public void anInstanceCallbackHearsItsStartButNotTheStopReportedAfterStopEventInstance() {
        MediaManager media = new MediaManager(RuntimeEnvironment.getApplication(), new Bus(), null);
        final List<String> heard = new ArrayList<String>();
        // Each callback records its event path and identifier, so the list shows which calls
        // arrived and in what order.
        MediaManager.Callback callback = new MediaManager.Callback() {
            @Override
            public void onEventStarted(String eventGuid, String eventPath, int identifier) {
                heard.add("started " + eventPath + " " + identifier);
            }

            @Override
            public void onEventStopped(String eventGuid, String eventPath, int identifier) {
                heard.add("stopped " + eventPath + " " + identifier);
            }

            @Override
            public void onEventRestarted(String eventGuid, String eventPath, int identifier) {
                heard.add("restarted " + eventPath + " " + identifier);
            }
        };

        media.startEventInstance("event:/race/engine", 2, new float[]{0f}, callback);
        // Idling the main looper delivers callbacks posted there, so the start is heard before the
        // stop is issued.
        ShadowLooper.idleMainLooper();
        media.stopEventInstance("event:/race/engine", 2, MediaManager.StopMode.IMMEDIATE);
        ShadowLooper.idleMainLooper();

        // Only the start is expected, since stopping through stopEventInstance must not reach this
        // callback even after the looper is idled again.
        List<String> expected = new ArrayList<String>();
        expected.add("started event:/race/engine 2");
        assertEquals(expected, heard);
        media.release();
    }

    @Test
    public void initAfterReleaseStartsTheUpdatesAgain() throws Exception {
        MediaManager media = new MediaManager(RuntimeEnvironment.getApplication(), new Bus(), null);
        media.release();
        media.init(RuntimeEnvironment.getApplication());
        // The updates run on another thread, so this polls up to 500 times at 10 ms each, about
        // five seconds, until the shadow has counted one.
        for (int i = 0; i < 500 && ShadowMediaManager.updateCount == 0; i++) Thread.sleep(10);
        assertTrue(ShadowMediaManager.initialized && ShadowMediaManager.updateCount > 0);
    }
}
