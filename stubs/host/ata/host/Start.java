// Host side: the start command (a JUnit class so Robolectric hosts the app): runs the app from its launcher to the turf map, then the steps given with -Dsteps.
package ata.host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

/**
 * mvn -q test -Dtest=Start [-Dsteps="tap:ID_OR_TEXT,type:FIELD=TEXT,back,wait:SECONDS"]
 * [-Dexpansion=missing] [-Dusername=NAME] [-Dnotice="TEXT"] [-Dplayer=trained]
 * After the start and after each step it prints the top screen's texts and saves target/step-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class Start {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new player: the start goes on to the tutorial's first task; -Dplayer=trained signs up one
        // past the tutorial, as the job tests do.
        host = Host.start(!"missing".equals(System.getProperty("expansion")), "trained".equals(System.getProperty("player")));
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void start() throws Exception {
        String notice = System.getProperty("notice");
        if (notice != null && !notice.isEmpty()) {
            host.server.postStartupNotice(notice, null, false);
        }
        host.launch();
        boolean missing = "missing".equals(System.getProperty("expansion"));
        boolean map = !missing && host.toTurfMap(System.getProperty("username"));
        if (missing) {
            // The download is refused at the licence step: the launch screen stays.
            host.settle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ata.stingray.app.LaunchActivity")) {
                System.out.println("[log] " + item.msg);
            }
        }
        host.report("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(",")) {
            if (step.trim().isEmpty()) continue;
            host.step(step.trim());
            host.report(step.trim());
        }
        assertTrue("the start did not reach the turf map", map || missing || !steps.trim().isEmpty());
    }
}
