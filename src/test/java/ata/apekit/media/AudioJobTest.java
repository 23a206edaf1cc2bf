/*
 * Runs the app in the test Host up to the turf map and checks, through state recorded by
 * ShadowMediaManager, that audio was initialised, a music bank was loaded and a music instance
 * runs. It also checks that tapping a button plays a one-shot sound. Finally, it checks that the
 * mixer is suspended while the app is left for the home screen and resumed on return.
 */
package ata.apekit.media;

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

/** The game's banks and music go through MediaManager; the mixer sleeps while the app is away. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class AudioJobTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /**
     * True when any key of the recorded instances contains "Music".
     */
    private static boolean musicRunning() {
        for (String instance : ShadowMediaManager.instances.keySet()) {
            if (instance.contains("Music")) return true;
        }
        return false;
    }

    @Test
    public void banksLoadMusicAndSoundsPlayAndTheMixerFollowsTheApp() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap("Ann"));
        assertTrue(ShadowMediaManager.initialized);
        assertTrue(ShadowMediaManager.banks.toString(), ShadowMediaManager.banks.keySet().toString().contains("Music.bank"));
        assertTrue(ShadowMediaManager.instances.toString(), musicRunning());
        // Cleared so the check after the tap sees only sounds that the tap triggered.
        ShadowMediaManager.oneShots.clear();
        host.tap("statusbar_options_btn");
        host.settle();
        assertFalse(ShadowMediaManager.oneShots.isEmpty());

        // Leaving for the home screen must suspend the mixer, and returning must wake it again.
        host.home();
        assertTrue(ShadowMediaManager.mixerSuspended);
        host.returnToApp();
        assertFalse(ShadowMediaManager.mixerSuspended);
    }
}
