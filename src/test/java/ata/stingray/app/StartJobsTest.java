package ata.stingray.app;

import android.accounts.Account;
import android.accounts.AccountManager;

import ata.host.Host;
import ata.host.HostAccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start-up jobs, each run from the launcher through the app's own classes with the
 * stand-in server and the host's account service. They take no pictures, so they need no native
 * graphics (Robolectric ships that runtime for x86-64 Linux only).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class StartJobsTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    private int count(String line) {
        return Collections.frequency(host.server.log(), line);
    }

    private boolean topIs(Class<?> cls) {
        return host.top() != null && host.top().getClass() == cls;
    }

    /** The game data file on the device is checked and login follows, with no download. */
    @Test
    public void gameDataFilePresentIsValidatedThenLoginStarts() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.runUntil(() -> count("POST /auth/oauth 200") > 0, 60));
        for (String line : host.server.log()) {
            assertFalse(line, line.startsWith("GET /expansion"));
        }
    }

    /** A missing game data file is refused at the licence step: nothing is fetched, no login follows. */
    @Test
    public void missingGameDataFileIsRefusedAtTheLicenceStep() throws Exception {
        host = Host.start(false);
        host.launch();
        final String refused = "DownloadStateChanged : " + host.app.getString(ata.stingray.R.string.state_failed_unlicensed);
        assertTrue(host.runUntil(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LaunchActivity.class.getCanonicalName())) {
                if (item.msg.equals(refused)) return true;
            }
            return false;
        }, 30));
        host.settle();
        assertTrue(topIs(LaunchActivity.class));
        assertFalse(host.expansionFileOnDevice().exists());
        for (String line : host.server.log()) {
            assertFalse(line, line.startsWith("POST /auth"));
        }
    }

    /** A new device gets a guest account (the refresh token kept by AccountManager) and the username screen. */
    @Test
    public void newDeviceGetsGuestAccountAndTheUsernameScreen() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.runUntil(() -> host.shows("create_user_name"), 60));
        assertTrue(topIs(TutorialActivity.class));
        Account[] accounts = AccountManager.get(host.app).getAccountsByType("ata.stingray");
        assertEquals(1, accounts.length);
        assertNotNull(AccountManager.get(host.app).getPassword(accounts[0]));
    }

    /** An empty username is refused with the server's message; a real one leads to the avatars. */
    @Test
    public void emptyUsernameIsRefusedThenANameIsTaken() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.runUntil(() -> host.shows("create_user_name"), 60));
        host.type("create_user_name", "   ");
        host.tap("create_user_button");
        assertTrue(host.runUntil(() -> host.texts().contains("Please enter a username."), 30));
        host.type("create_user_name", "Ann");
        host.tap("create_user_button");
        assertTrue(host.runUntil(() -> host.shows("profile_avatar_select_btn"), 30));
        assertEquals(1, count("POST /auth/create_user 200"));
    }

    /** Picking the first avatar finishes the tutorial's account steps on the turf map of city 3. */
    @Test
    public void firstAvatarLeadsToTheTurfMapOfCity3() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap("Ann"));
        assertTrue(topIs(GameActivity.class));
        assertEquals(1, count("POST /users/self/initial_avatar 200"));
        assertTrue(host.texts().contains("Noeste"));
    }

    /** A later start comes back as the same player through resume_connection, with no tutorial. */
    @Test
    public void laterStartResumesTheSamePlayer() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap("Ann"));
        host.relaunch();
        assertTrue(host.toTurfMap("Bob"));
        assertEquals(1, count("POST /auth/resume_connection 200"));
        assertEquals(1, count("POST /auth/create_user 200"));
    }

    /** A 401 during play shows RESTART; restarting logs in again with the saved account. */
    @Test
    public void expiredSessionShowsRestartAndTheStartLogsInAgain() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap("Ann"));
        host.server.expireSessions();
        assertTrue(host.runUntil(() -> host.shows("RESTART"), 60));
        assertTrue(host.server.log().toString(), host.server.log().toString().contains(" 401"));
        host.tap("RESTART");
        assertTrue(host.runUntil(() -> count("POST /auth/oauth 200") == 2 && host.turfMapShown(), 60));
        assertEquals(1, count("POST /auth/create_user 200"));
    }

    /** A startup notice sent with the login is shown; Continue goes on to the game. */
    @Test
    public void startupNoticeIsShownAndContinueGoesToTheGame() throws Exception {
        host = Host.start(true);
        host.server.postStartupNotice("Season two is here", null, false);
        host.launch();
        assertFalse(host.toTurfMap("Ann"));
        assertTrue(topIs(StartupNoticeActivity.class));
        assertTrue(host.texts().contains("Season two is here"));
        host.tap("news_alert_continue_button");
        assertTrue(host.runUntil(() -> host.turfMapShown(), 60));
    }
}
