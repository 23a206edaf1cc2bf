/*
 * Drives a signed-in player from the turf map to the forum tab and checks that the web view loaded
 * the local server's forum URL with a bearer authorization header. It then fetches that same page
 * over HTTP with the same headers, takes its first href and hands the resolved link to the web
 * view client's override hook, as a tap on the link would. The game's main fragment must then be a
 * ProfileFragment.
 */
package ata.stingray.core.forum;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.HostPackageManager;
import ata.stingray.R;
import ata.stingray.app.fragments.profile.ProfileFragment;

import org.junit.After;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum opens on ata.apekit.ForumUrl signed in; a profile link opens the in-game profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class ForumJobTest {
    private Host host;

    @After
    public void tearDown() {
        // The host is started inside the test, so it stays null if the test fails before that
        // assignment.
        if (host != null) host.stop();
    }

    @Test
    public void forumLoadsSignedInAndAProfileLinkOpensTheProfile() throws Exception {
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap("Ann"));
        host.tap("bottombar_forums_button");
        host.settle();
        WebView web = (WebView) host.find(host.screen(), "forum_webview");
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://localhost:" + HostPackageManager.port() + "/forum", shadow.getLastLoadedUrl());
        // The value must be "Bearer id=" followed by exactly 36 hex digits or dashes, the length
        // of a UUID's canonical text.
        assertTrue(shadow.getLastAdditionalHttpHeaders().get("Squid_Authorization").matches("Bearer id=[0-9a-f-]{36}"));

        // The page as the web view gets it (the same headers), and the user follows its profile link.
        HttpURLConnection page = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> h : shadow.getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(h.getKey(), h.getValue());
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(
                new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        assertTrue(link.find());
        // A relative href is resolved against the loaded page URL, so the client sees an absolute
        // link.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, new URL(new URL(shadow.getLastLoadedUrl()), link.group(1)).toString());
        host.settle();
        FragmentActivity game = (FragmentActivity) host.top();
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.game_fragment) instanceof ProfileFragment);
    }
}
