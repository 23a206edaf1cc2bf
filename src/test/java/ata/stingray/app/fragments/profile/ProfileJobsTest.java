/*
 * Robolectric tests that drive profile jobs through the UI as a user would, while reading and
 * seeding player state on the host's server with the route helpers. Most tests reach the turf map
 * as "Me" with toTurfMap; the training tests instead use toTurfMapTraining, which seeds stat
 * points and a training between creating the account and choosing the first avatar. Results are
 * checked both on screen and in the server's request log or player record. The helpers parkingLot,
 * tapInRow and text find rendered scenes, list rows and label texts, and fail or wait where the UI
 * is not ready.
 */
package ata.stingray.app.fragments.profile;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.ProfileRoutes;
import ata.host.SocialRoutes;
import ata.host.GarageRoutes;
import ata.host.NoticeRoutes;
import ata.stingray.core.scenes.ParkingLotScene;
import ata.stingray.stargazer.StingSurfaceView;
import host.gfx.CopyingBitmapShadow;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Profile jobs, each from the program's start as the user does them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = {HostAccountManager.class, CopyingBitmapShadow.class}, qualifiers = Host.QUALIFIERS)
public class ProfileJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // setUp only launches, without going to the turf map, so the training tests can seed state
        // before the first avatar is chosen.
        host = Host.start(true);
        host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ---- the jobs ----

    @Test
    public void viewMyProfileAndAnotherPlayers() throws Exception {
        assertTrue(host.toTurfMap("Me"));
        SocialRoutes.addPlayer(host.server, "Bea");
        // addPlayer returns Cy's id, used below to check that Cy's profile was fetched from the
        // server.
        int cy = SocialRoutes.addPlayer(host.server, "Cy");
        ProfileRoutes.postOnWall(host.server, "Bea", "Me", "hi from Bea");
        ProfileRoutes.postOnWall(host.server, "Cy", "Bea", "hi from Cy");

        host.waitApp(6);
        host.tap("statusbar_user_avatar");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("Me"));
        // The player's own profile shows one car in the parking lot scene.
        assertEquals(1, parkingLot().getNumCars());

        // my wall -> Bea's wall -> Cy's profile
        host.tap("profile_wall_btn");
        host.settle();
        // The visit button on Bea's post opens Bea's wall; Cy's post there then leads on to Cy's
        // profile.
        tapInRow("hi from Bea", "listitem_profile_wall_post_visit_btn");
        tapInRow("hi from Cy", "listitem_profile_wall_post_visit_btn");
        assertTrue(host.texts().toString(), host.texts().contains("Cy"));
        assertTrue(host.server.log().contains("GET /users/" + cy + " 200"));
        assertEquals(1, parkingLot().getNumCars());
    }

    @Test
    public void setMyStatusMessage() throws Exception {
        assertTrue(host.toTurfMap("Me"));
        host.tap("statusbar_user_avatar");
        host.settle();
        host.type("profile_status_text_entry", "Fastest on the pier");
        ((EditText) host.find(host.screen(), "profile_status_text_entry")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        assertEquals("Fastest on the pier", ProfileRoutes.player(host.server, "Me").get("status_message").getAsString());
    }

    @Test
    public void changeAvatarPaysItsPremiumCost() throws Exception {
        assertTrue(host.toTurfMap("Me"));
        host.tap("statusbar_user_avatar");
        host.settle();
        tap(host.find(host.screen(), "profile_change_avatar_container"));
        host.settle();
        // swipe to the Champion (20 premium, all the player holds)
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) host.find(host.screen(), "profile_avatar_view_pager");
        // Page 3 (from 0) is the one the server records as avatar_id 4; its cost of 20 takes the
        // player's 20 premium down to 0.
        pager.setCurrentItem(3);
        host.settle();
        assertEquals("20", ((android.widget.TextView) host.find(host.screen(), "profile_avatar_change_cost")).getText().toString());
        host.tap("profile_avatar_select_btn");
        host.settle();
        JsonObject me = ProfileRoutes.player(host.server, "Me");
        assertEquals(4, me.get("avatar_id").getAsInt());
        assertEquals(0, me.get("premium").getAsInt());
    }

    @Test
    public void trainDriverStatsWaitOrSpeedUp() throws Exception {
        GarageRoutes.startWith(host.server, "cash", 0, 2000);
        GarageRoutes.startWith(host.server, "premium", 0, 2000);
        // Two free stat points and a training of +1 each that ends after 15.
        toTurfMapTraining("Me", 2, 15);
        host.tap("statusbar_user_avatar");
        host.settle();
        host.tap("profile_stats_btn");
        host.waitApp(3);
        // training (+1 each) runs out: the driver is read again and the page turns to placing points
        View steering = host.find(host.screen(), "profile_stats_stat_steering");
        assertTrue(host.texts().toString(), host.texts().toString().contains("00h00m"));
        // The add button turns enabled only once the training is over and the driver has been read
        // again with points to place.
        assertTrue(host.runUntil(() -> host.find(steering, "profile_driver_stats_bar_add_btn").isEnabled(), 60));
        assertEquals("6", text(host.find(steering, "profile_driver_stats_bar_stat_points")));
        assertTrue(host.server.log().contains("GET /drivers/2 200"));

        tap(host.find(steering, "profile_driver_stats_bar_info_btn"));
        host.settle();
        assertTrue(host.texts().toString(), host.find(host.screen(), "profile_stats_info_popup").isShown());
        host.back();
        host.settle();
        // Two added points cost 4300 and removing one leaves 2100, so the second point costs 2200;
        // accepting 2100 leaves 900 cash, so the player held 3000 before.
        tap(host.find(steering, "profile_driver_stats_bar_add_btn"));
        tap(host.find(steering, "profile_driver_stats_bar_add_btn"));
        host.settle();
        assertEquals("4300", text(host.find(host.screen(), "profile_stats_cost")));
        tap(host.find(steering, "profile_driver_stats_bar_minus_btn"));
        host.settle();
        assertEquals("2100", text(host.find(host.screen(), "profile_stats_cost")));
        host.tap("profile_stats_accept_btn");
        host.waitApp(3);
        JsonObject me = ProfileRoutes.player(host.server, "Me");
        assertEquals(1, me.getAsJsonObject("driver").getAsJsonObject("pending_stats").get("steering").getAsInt());
        assertEquals(900, me.get("cash").getAsInt());

        // pay to end this training now
        assertTrue(host.runUntil(() -> host.find(host.screen(), "profile_stats_training_pay_btn").isEnabled(), 20));
        int price = Integer.parseInt(text(host.find(host.screen(), "profile_stats_training_pay_text")));
        host.tap("profile_stats_training_pay_btn");
        assertTrue(host.runUntil(() -> host.server.log().contains("POST /drivers/2/speed_up_stats 200"), 20));
        assertTrue(host.runUntil(() -> "7".equals(text(host.find(steering, "profile_driver_stats_bar_stat_points"))), 20));
        JsonObject after = ProfileRoutes.player(host.server, "Me");
        assertEquals(7, after.getAsJsonObject("driver").getAsJsonObject("stats").get("steering").getAsInt());
        // Premium starts at 20 plus the 2000 granted, so price plus what is left must equal 2020;
        // the tolerance of 1 allows the shown price to move while the request is in flight.
        assertTrue(price + " vs " + after.get("premium"), Math.abs(2020 - price - after.get("premium").getAsInt()) <= 1);
    }

    @Test
    public void speedUpIsPaidWithExactlyTheShownPrice() throws Exception {
        // Four stats train for a week less a minute: the shown price, 2400 after the four-stat
        // discount, holds for minutes. The player holds exactly that (20 from the start, 2380 more).
        GarageRoutes.startWith(host.server, "premium", 0, 2380);
        // 604740 seconds is a week (604800) less 60.
        toTurfMapTraining("Me", 0, 604740);
        host.tap("statusbar_user_avatar");
        host.settle();
        host.tap("profile_stats_btn");
        host.waitApp(3);
        assertTrue(host.runUntil(() -> host.find(host.screen(), "profile_stats_training_pay_btn").isEnabled(), 20));
        assertEquals("2400", text(host.find(host.screen(), "profile_stats_training_pay_text")));
        host.tap("profile_stats_training_pay_btn");
        assertTrue(host.runUntil(() -> host.server.log().contains("POST /drivers/2/speed_up_stats 200"), 20));
        // Paying exactly the shown 2400 with exactly 2400 held leaves 0, so the price charged
        // matches the one displayed.
        assertEquals(0, ProfileRoutes.player(host.server, "Me").get("premium").getAsInt());
    }

    @Test
    public void trainingThatEndsWithNoPointsLeftOffersNoAdd() throws Exception {
        // No stat points are granted, so when the training ends there is nothing to add.
        toTurfMapTraining("Me", 0, 30);
        host.tap("statusbar_user_avatar");
        host.settle();
        host.tap("profile_stats_btn");
        host.waitApp(3);
        // training hides the add buttons; when it runs out they come back, with no point to add
        View steering = host.find(host.screen(), "profile_stats_stat_steering");
        assertFalse(host.find(steering, "profile_driver_stats_bar_add_container").isShown());
        assertTrue(host.runUntil(() -> host.find(steering, "profile_driver_stats_bar_add_container").isShown(), 60));
        assertFalse(host.find(steering, "profile_driver_stats_bar_add_btn").isEnabled());
    }

    @Test
    public void aTrainingOfAWeekShowsAllItsHours() throws Exception {
        // A week less a minute: 167 hours and 59 minutes.
        toTurfMapTraining("Me", 0, 604740);
        host.tap("statusbar_user_avatar");
        host.settle();
        // The profile button shows whole hours only, while the stats page shows minutes too.
        assertEquals("Training 167h", text(host.find(host.screen(), "profile_stats_btn")));
        host.tap("profile_stats_btn");
        host.waitApp(3);
        // Expects 58, one minute under the seeded 59, since the training has been running between
        // seeding and this screen.
        assertTrue(host.texts().toString(), host.texts().toString().contains("167h58m"));
    }

    @Test
    public void skillsOpenFromTheLevelAndShowTheirPopups() throws Exception {
        assertTrue(host.toTurfMap("Me"));
        host.tap("statusbar_user_avatar");
        host.settle();
        host.tap("profile_level_display");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("CITY  1"));
        tap(host.find(host.find(host.screen(), "profile_skills_page_btn_0"), "profile_skills_btn_background"));
        host.settle();
        assertTrue(host.texts().toString(), host.texts().toString().contains("LEARN A SKILL"));
    }

    @Test
    public void achievementsOpenFromTheirNoticeAndShowTheSelectedOne() throws Exception {
        assertTrue(host.toTurfMap("Me"));
        NoticeRoutes.add(host.server, "Me", NoticeRoutes.ACHIEVEMENT, "Achievement unlocked");
        host.waitApp(6);
        host.tap("statusbar_notification_btn");
        host.settle();
        // As in the notification rows, the go button is looked up in the message's grandparent.
        View row = (View) host.find(host.screen(), "Achievement unlocked").getParent().getParent();
        tap(host.find(row, "notification_go_btn"));
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("ACHIEVEMENTS"));
        // Before any selection the "none" header shows; tapping the first grid cell switches it to
        // the locked header.
        assertTrue(host.find(host.screen(), "profile_achievement_header_none").isShown());
        android.widget.GridView grid = (android.widget.GridView) host.find(host.screen(), "profile_achievement_grid");
        tap(grid.getChildAt(0));
        host.settle();
        assertTrue(host.find(host.screen(), "profile_achievement_header_locked").isShown());
    }

    @Test
    public void wallReadPostDeleteAndUnreadBadge() throws Exception {
        assertTrue(host.toTurfMap("Me"));
        SocialRoutes.addPlayer(host.server, "Bea");
        ProfileRoutes.postOnWall(host.server, "Bea", "Me", "hi from Bea");
        host.waitApp(6);
        host.tap("statusbar_user_avatar");
        host.settle();
        View badge = host.find(host.screen(), "profile_stats_wall_badge");
        // Bea's post is unread, so the wall badge shows 1 until the wall is read.
        assertTrue(badge.isShown());
        assertEquals("1", ((android.widget.TextView) badge).getText().toString());

        host.tap("profile_wall_btn");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("hi from Bea"));
        host.tap("profile_wall_post_btn");
        host.settle();
        host.type("profile_wall_post_input", "my own words");
        host.tap("profile_wall_post_post_btn");
        host.waitApp(1);
        assertTrue(host.texts().toString(), host.texts().contains("my own words"));
        tapInRow("my own words", "listitem_profile_wall_post_delete_btn");
        // The activity is recreated (a configuration change) under the question: confirming still deletes.
        // (Its new window's first frame is drawn at once: the recreation asks for its focus.)
        ShadowChoreographer.setPaused(false);
        host.top().recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowChoreographer.setPaused(true);
        host.settle();
        host.tap("dialog_confirmation_confirm");
        host.waitApp(1);
        // The server's wall keeps only Bea's post, so the deletion went through after the
        // recreation.
        assertEquals(java.util.Arrays.asList("hi from Bea"), ProfileRoutes.wall(host.server, "Me"));
        assertTrue(host.texts().toString(), !host.texts().contains("my own words"));
        host.back();
        host.settle();
        // After reading the wall, the badge on the profile is hidden.
        assertTrue(!host.find(host.screen(), "profile_stats_wall_badge").isShown());
    }

    // ---- helpers ----

    private ParkingLotScene parkingLot() {
        // Waits until the surface view exists and its renderer has a layer 0; getLayer throws
        // IndexOutOfBoundsException before any layer is added, which counts as not ready. The
        // wait's result is not checked, so a scene that never appears fails at the cast or lookup
        // below.
        host.runUntil(() -> {
            View v = host.find(host.screen(), "parking_lot_surface_view");
            try {
                return v != null && ((StingSurfaceView) v).getRenderer().getLayer(0) != null;
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }, 20);
        StingSurfaceView v = (StingSurfaceView) host.find(host.screen(), "parking_lot_surface_view");
        return (ParkingLotScene) v.getRenderer().getLayer(0);
    }

    /** Runs the account steps and, before the first avatar is chosen, gives stat points and a training of +1 each. */
    private void toTurfMapTraining(final String name, int points, int seconds) {
        // A one-element array lets the lambda remember that the name was typed, so repeated polls
        // type and submit it only once.
        final boolean[] typed = {false};
        host.runUntil(() -> {
            View field = host.find(host.screen(), "create_user_name");
            if (field != null && field.isShown() && !typed[0]) {
                typed[0] = true;
                host.type("create_user_name", name);
                host.tap("create_user_button");
            }
            // The loop ends when the avatar select button shows: the account exists but no avatar
            // is chosen yet, which is when the seeding below must happen.
            View select = host.find(host.screen(), "profile_avatar_select_btn");
            return select != null && select.isShown();
        }, 90);
        ProfileRoutes.grantStatPoints(host.server, name, points);
        NoticeRoutes.training(host.server, name, seconds);
        // toTurfMap then completes the avatar step and the rest of the way to the map.
        assertTrue(host.toTurfMap(name));
    }

    private static String text(View v) {
        // The view must be a TextView; anything else throws ClassCastException.
        return ((android.widget.TextView) v).getText().toString();
    }

    private void tapInRow(String text, String button) {
        // Only the list's child views are searched, that is the rows laid out on screen; a row
        // scrolled out of view is not found.
        ListView list = (ListView) host.screen().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (host.find(row, text) != null) {
                tap(host.find(row, button));
                host.settle();
                return;
            }
        }
        // On failure the report's own errors are ignored, the list's ancestors are printed with
        // size and visibility, and an AssertionError lists the visible texts and row counts.
        try { host.report("norow"); } catch (Exception e) { }
        for (View v = list; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) System.out.println("PARENT " + v + " " + v.getWidth() + "x" + v.getHeight() + " vis " + v.getVisibility());
        throw new AssertionError("no row '" + text + "': " + host.texts() + " rows " + list.getChildCount() + "/" + list.getCount() + " shown " + list.isShown() + " h " + list.getHeight());
    }

    private void tap(View v) {
        host.tap(v);
    }
}
