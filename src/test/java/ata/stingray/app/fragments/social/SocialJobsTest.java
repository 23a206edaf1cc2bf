package ata.stingray.app.fragments.social;

import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Social jobs from the program's start: Player1 (the app) and Rival, Racer3 (other players the
 * server knows). Other players act through the stand-in server's own calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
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

    /** The texts of the bound views in one list (by id name) of the top screen; a button's word is left out. */
    private List<String> rows(String list) {
        List<String> out = new ArrayList<String>();
        collect(host.find(host.screen(), list), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || !v.isShown()) return;
        if (v instanceof TextView && v.getId() != View.NO_ID && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The friends list opens a friend's chat and profile, and removes the selected friends. */
    @Test
    public void friendsList() {
        befriend("Rival");
        befriend("Racer3");
        step("tap:statusbar_social_btn");
        assertTrue(shows("Rival") && shows("Racer3"));
        step("tap:social_friend_view_message_btn");
        assertTrue(host.find(host.screen(), "social_messaging_name").isShown());
        step("back");
        step("tap:social_friend_view_name");
        assertTrue(host.find(host.screen(), "profile_friend_remove_btn").isShown());
        step("back");
        step("tap:social_friend_edit_btn");
        step("tap:social_friend_view_checkbox");
        step("tap:social_friend_delete_btn");
        assertFalse(SocialRoutes.follows(host.server, "Player1", "Rival"));
        assertTrue(SocialRoutes.follows(host.server, "Player1", "Racer3"));
        assertFalse(shows("Rival"));
        assertTrue(shows("Racer3"));
    }

    /** Friend requests, accepted or rejected one at a time and all at once. */
    @Test
    public void friendRequests() {
        SocialRoutes.addPlayer(host.server, "Driver4");
        for (String other : new String[] {"Rival", "Racer3", "Driver4"}) {
            SocialRoutes.follow(host.server, other, "Player1");
        }
        step("tap:statusbar_social_btn");
        step("tap:social_requests_btn");
        assertEquals(Arrays.asList("Rival", "Racer3", "Driver4"), rows("social_request_list"));
        step("tap:social_request_view_add_btn");
        assertTrue(SocialRoutes.follows(host.server, "Player1", "Rival"));
        step("tap:social_request_view_reject_btn");
        assertFalse(SocialRoutes.follows(host.server, "Racer3", "Player1"));
        assertEquals(Arrays.asList("Driver4"), rows("social_request_list"));
        step("tap:social_request_add_all_btn");
        assertTrue(SocialRoutes.follows(host.server, "Player1", "Driver4"));
        assertEquals(0, rows("social_request_list").size());
    }

    /** A name finds that player's profile; a name that matches nobody says so. */
    @Test
    public void findPlayer() {
        step("tap:statusbar_social_btn");
        step("type:social_friend_search_input=nobody here");
        step("tap:social_friend_search_btn");
        assertTrue(shows("User does not exist."));
        step("type:social_friend_search_input=racer3");
        step("tap:social_friend_search_btn");
        assertTrue(host.find(host.screen(), "profile_friend_add_btn").isShown());
        assertTrue(shows("Racer3") || shows("RACER3"));
    }

    /** The inbox lists one row per player with the latest message; they stay unread until their chat opens. */
    @Test
    public void inbox() {
        SocialRoutes.sendMessage(host.server, "Rival", "Player1", "hi there");
        SocialRoutes.sendMessage(host.server, "Rival", "Player1", "race me");
        SocialRoutes.sendMessage(host.server, "Racer3", "Player1", "yo");
        host.waitApp(6);
        assertEquals("3", ((TextView) host.find(host.screen(), "statusbar_pm_badge")).getText().toString());
        step("tap:statusbar_social_btn");
        step("tap:social_messages_btn");
        List<String> rows = rows("social_message_list");
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("RIVAL", "race me", "RACER3", "yo")));
        assertFalse(rows.contains("hi there"));
        host.waitApp(6);
        assertEquals("3", ((TextView) host.find(host.screen(), "social_messages_badge")).getText().toString());
    }

    /** A private chat sends and receives; reopened, it shows the history kept on the device and what came meanwhile. */
    @Test
    public void privateChat() {
        befriend("Rival");
        step("tap:statusbar_social_btn");
        step("tap:social_friend_view_message_btn");
        step("type:social_messaging_input=hello rival");
        step("tap:social_messaging_send_btn");
        assertEquals(Arrays.asList("hello rival"), SocialRoutes.messages(host.server, "Player1", "Rival"));
        assertTrue(rows("social_messaging_list").contains("hello rival"));
        SocialRoutes.sendMessage(host.server, "Rival", "Player1", "hey back");
        host.waitApp(6);
        assertTrue(rows("social_messaging_list").contains("hey back"));
        step("back");
        step("tap:social_friend_view_message_btn");
        List<String> history = rows("social_messaging_list");
        assertTrue(history.toString(), history.indexOf("hello rival") >= 0 && history.indexOf("hello rival") < history.indexOf("hey back"));
        // A message received while the chat is closed is listed in the inbox, then shown in the chat.
        step("back");
        SocialRoutes.sendMessage(host.server, "Rival", "Player1", "gg last night");
        host.waitApp(6);
        step("tap:social_messages_btn");
        assertTrue(rows("social_message_list").contains("gg last night"));
        step("tap:social_message_view_background");
        assertTrue(rows("social_messaging_list").toString(), rows("social_messaging_list").contains("gg last night"));
    }

    /** Global chat on the bottom bar and in the full chat, received and sent. */
    @Test
    public void globalChat() {
        SocialRoutes.say(host.server, "Rival", "anyone racing?");
        host.waitApp(6);
        assertTrue(host.texts().toString(), host.texts().toString().contains("anyone racing?"));
        step("tap:bottombar_chat_button");
        step("type:global_chat_input=me!");
        step("tap:bottombar_send_button");
        assertEquals(Arrays.asList("anyone racing?", "me!"), SocialRoutes.chat(host.server));
        String list = host.texts().toString();
        assertTrue(list, list.contains("anyone racing?") && list.contains("me!"));
        step("back");
        assertEquals("the map's title is back", "Noeste", ((TextView) host.find(host.screen(), "statusbar_title")).getText().toString());
    }

    /** A player found by name is friended from the profile, and the request taken back. */
    @Test
    public void friendFromProfile() {
        step("tap:statusbar_social_btn");
        step("type:social_friend_search_input=Racer3");
        step("tap:social_friend_search_btn");
        step("tap:profile_friend_add_btn");
        assertTrue(SocialRoutes.follows(host.server, "Player1", "Racer3"));
        assertTrue(shows("Request Sent"));
        step("tap:dialog_alert_close");
        step("tap:profile_friend_remove_btn");
        assertTrue(shows("CANCEL REQUEST?"));
        step("tap:dialog_confirmation_confirm");
        assertFalse(SocialRoutes.follows(host.server, "Player1", "Racer3"));
        assertTrue(host.find(host.screen(), "profile_friend_add_btn").isShown());
    }
}
