/*
 * Robolectric tests that seed notices and game events on the host's server, then check what the
 * running app does with them: the texts it shows, the screen each notice's go button opens, and
 * the notifications posted to the shadow NotificationManager. Every test starts from the turf map
 * reached in setUp and ends with the host stopped in tearDown. The helpers work together:
 * gameScreen names the current screen by the fragment in R.id.game_fragment, shows polls the
 * visible texts, and go opens the notification screen and taps the row's go button.
 */
package ata.stingray.app.fragments.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import com.google.android.gms.gcm.StandInGcm;

import java.util.ArrayList;
import java.util.List;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.NoticeRoutes;
import ata.host.ProfileRoutes;
import ata.host.SocialRoutes;
import ata.stingray.R;
import ata.stingray.app.fragments.profile.ProfileAchievementsFragment;
import ata.stingray.app.fragments.profile.ProfileWallFragment;
import ata.stingray.app.fragments.social.SocialFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notification jobs from the turf map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class NotificationJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap(null));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Fragment gameScreen() {
        // The current game screen is the fragment held in R.id.game_fragment of the top activity,
        // so the tests assert which screen a notice opened by its class.
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.game_fragment);
    }

    private boolean shows(final String text) {
        // Polls with runUntil for up to 10 of its units rather than reading the texts once, so
        // text that appears later still counts; false if it never appears.
        return host.runUntil(() -> host.texts().contains(text), 10);
    }

    /** Opens the notification screen and taps the go button of this notice's row. */
    private void go(String message) {
        host.tap("statusbar_notification_btn");
        host.settle();
        View text = host.find(host.screen(), message);
        assertNotNull(message + " not in " + host.texts(), text);
        // The row is the text view's grandparent, so this relies on the message sitting two levels
        // below the view that holds notification_go_btn; a change to that row layout breaks every
        // go call.
        View row = (View) text.getParent().getParent();
        touch(row.findViewById(R.id.notification_go_btn));
    }

    private void touch(View v) {
        host.tap(v);
        host.settle();
    }

    private int socialTab() {
        // The social pager's current page, compared with SocialFragment.Tab ordinals to tell which
        // tab a notice opened.
        return ((ViewPager) gameScreen().getView().findViewById(R.id.social_view_pager)).getCurrentItem();
    }

    @Test
    public void noticesShowAsTransientsAndInTheNotificationScreen() throws Exception {
        String player = Host.DEFAULT_USERNAME;
        // Other players' acts leave the player notices on the server.
        SocialRoutes.addPlayer(host.server, "Rex");
        SocialRoutes.addPlayer(host.server, "Ann");
        SocialRoutes.follow(host.server, player, "Rex");
        SocialRoutes.follow(host.server, "Rex", player);
        SocialRoutes.sendMessage(host.server, "Rex", player, "hi");
        ProfileRoutes.postOnWall(host.server, "Rex", player, "nice car");
        SocialRoutes.follow(host.server, "Ann", player);
        NoticeRoutes.add(host.server, player, NoticeRoutes.ACHIEVEMENT, "Achievement unlocked");
        NoticeRoutes.turfTakenOver(host.server, player, 3);

        assertTrue(host.texts().toString(), shows("Rex is now your friend!"));
        // Six notices are seeded above, one for each go call below, so the badge is expected to
        // read 6.
        assertTrue(shows("6"));

        go("Rex accepted your friend request.");
        // Opening the notification screen reports the last viewed notice to the server, which is
        // why the badge is hidden afterwards.
        assertTrue(host.server.log().contains("POST /notices/last_viewed_id 200"));
        assertFalse(host.find(host.screen(), "statusbar_notification_badge").isShown());
        assertTrue(gameScreen() instanceof SocialFragment);
        assertEquals(SocialFragment.Tab.FRIENDS.ordinal(), socialTab());
        // Each opened screen is left with back before the next notice is tried, so go starts again
        // from the status bar.
        host.back();
        host.settle();

        go("Rex sent you a message.");
        assertEquals(SocialFragment.Tab.MESSAGES.ordinal(), socialTab());
        host.back();
        host.settle();
        go("Ann wants to be your friend.");
        assertEquals(SocialFragment.Tab.REQUESTS.ordinal(), socialTab());
        host.back();
        host.settle();
        go("Rex wrote on your wall.");
        assertTrue(gameScreen() instanceof ProfileWallFragment);
        host.back();
        host.settle();
        go("Achievement unlocked");
        assertTrue(gameScreen() instanceof ProfileAchievementsFragment);
        host.back();
        host.settle();
        // The turf map goes to the turf, in a district this new player has not opened yet.
        go("Market Street was taken over!");
        assertTrue(host.texts().toString(), shows("This turf is locked."));
    }

    /** Titles of the notifications in the status bar. */
    private List<String> statusBar() {
        // Reads each posted notification's EXTRA_TITLE; String.valueOf turns a missing title into
        // "null" instead of throwing, so the contains checks simply fail.
        ShadowNotificationManager manager = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        List<String> titles = new ArrayList<String>();
        for (Notification n : manager.getAllNotifications()) titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    @Test
    public void pushMessageBecomesANotificationThatLeadsToItsScreen() throws Exception {
        // The route returns the turf id, which the push carries as turf_id so the notification can
        // lead to that turf.
        int turf = NoticeRoutes.turfTakenOver(host.server, Host.DEFAULT_USERNAME, 3);
        // The app is sent home before the push, so the check is on the status bar notification
        // rather than a screen inside the app.
        host.home();
        Bundle push = new Bundle();
        push.putString("type", "6");
        push.putString("message", "Market Street was taken over!");
        push.putString("city_id", "3");
        push.putString("district_id", "1");
        push.putString("turf_id", Integer.toString(turf));
        StandInGcm.send(host.app, push);
        assertTrue(host.runUntil(() -> statusBar().contains("Stolen Turf!"), 10));

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the content intent of the first notification, as a tap on it in the status bar
        // would.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        assertTrue(host.texts().toString(), shows("This turf is locked."));
        // Tapped once, the push leaves one screen over the map: one back returns to the map.
        host.back();
        host.settle();
        assertFalse(host.texts().toString(), host.texts().contains("This turf is locked."));
        assertTrue(host.turfMapShown());
    }

    @Test
    public void partTrainingAndFuelRemindersFireAtTheirTime() throws Exception {
        String player = Host.DEFAULT_USERNAME;
        // The three reminders are seeded with rising times (12, 20, then 30), so the checks below
        // expect them to fire in that order, each one absent while the earlier one is already
        // posted.
        NoticeRoutes.buildingPart(host.server, player, 12, 10);
        NoticeRoutes.training(host.server, player, 20);
        NoticeRoutes.fuelShort(host.server, player, 30);
        // The player comes back to the game later: the login brings the state, then the player leaves.
        host.launch();
        assertTrue(host.toTurfMap(null));
        host.home();
        // Right after leaving, no reminder is due yet, so the status bar is empty.
        assertTrue(statusBar().isEmpty());

        assertTrue(host.runUntil(() -> statusBar().contains("Upgrade Ready!"), 15));
        assertFalse(statusBar().contains("Training Finished!"));
        assertTrue(host.runUntil(() -> statusBar().contains("Training Finished!"), 15));
        assertFalse(statusBar().contains("Energy Full!"));
        assertTrue(host.runUntil(() -> statusBar().contains("Energy Full!"), 15));
    }

    /** Taps the buy button of the store row that shows this text. */
    private void buy(String rowText) {
        View row = host.find(host.screen(), rowText);
        assertNotNull("no row " + rowText + " in " + host.texts(), row);
        // The buy button is looked up in the parent of the row's text, so it must be a sibling of
        // that text.
        touch(host.find((View) row.getParent(), "buy_btn"));
    }

    @Test
    public void gameEventsShowTransientsAndToasts() throws Exception {
        host.tap("statusbar_cash_container");
        host.settle();
        buy("A bag of $2500");
        assertTrue(host.texts().toString(), shows("$2500 cash purchased!"));

        // With the server stopped the same purchase cannot reach it, and the app is expected to
        // say so.
        host.server.stop();
        buy("A bag of $2500");
        assertTrue(host.texts().toString(), shows("No connection"));
    }
}
