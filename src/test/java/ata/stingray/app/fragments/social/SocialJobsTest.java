package ata.stingray.app.fragments.social;

import android.view.View;
import android.widget.TextView;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.SocialRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Social jobs 33-38 from the program's start: Player1 (the app) and Rival, Racer3 (other players the
 * server knows). Other players act through the stand-in server's own calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class SocialJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start(true);
        SocialRoutes.addPlayer(host.server, "Rival");
        SocialRoutes.addPlayer(host.server, "Racer3");
        host.launch();
        assertTrue(host.toTurfMap("Player1"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void befriend(String other) {
        SocialRoutes.follow(host.server, "Player1", other);
        SocialRoutes.follow(host.server, other, "Player1");
    }

    private void step(String s) {
        host.step(s);
        System.out.println("after " + s + ": " + host.texts());
    }

    private boolean shows(String text) {
        return host.texts().contains(text);
    }

    /** Job 33: the friends list opens a friend's chat, and removes the selected friends. */
    @Test
    public void friendsList() {
        befriend("Rival");
        befriend("Racer3");
        step("tap:statusbar_social_btn");
        assertTrue(shows("Rival") && shows("Racer3"));
        step("tap:social_friend_view_message_btn");
        assertTrue(host.find(host.screen(), "social_messaging_name").isShown());
        step("back");
        step("tap:social_friend_edit_btn");
        step("tap:social_friend_view_checkbox");
        step("tap:social_friend_delete_btn");
        assertFalse(SocialRoutes.follows(host.server, "Player1", "Rival"));
        assertTrue(SocialRoutes.follows(host.server, "Player1", "Racer3"));
        assertFalse(shows("Rival"));
        assertTrue(shows("Racer3"));
    }
}
