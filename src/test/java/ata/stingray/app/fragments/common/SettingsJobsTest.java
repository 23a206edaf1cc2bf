/*
 * Drives the settings, feedback, fuel and level-up screens through Robolectric, with each test
 * starting a new Host that setUp launches and takes to the turf map as "Ann". tearDown stops it.
 * Assertions read three sources: on-screen texts, the server's request log (lines such as "POST
 * /feedback 200"), and process-wide static state in ShadowMediaManager's fader levels and
 * GraphicsSettings. Because that state is static, the relaunch test clears or resets it first. Its
 * later checks can then pass only on values that the new start applies.
 */
package ata.stingray.app.fragments.common;

import android.widget.CompoundButton;
import android.widget.Spinner;

import ata.apekit.media.ShadowMediaManager;
import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.SettingsRoutes;
import ata.stingray.R;
import ata.stingray.stargazer.common.GraphicsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings, feedback, level-up and fuel jobs, each from the launcher to the turf
 * map and on as a user would, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class SettingsJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // setUp fails through the assertion if the turf map is not reached, so a test body always
        // begins on the turf map.
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap("Ann"));
    }

    @After
    public void tearDown() {
        // JUnit makes a new instance per test, so host stays null when Host.start throws, and the
        // check keeps tearDown from adding a NullPointerException to that failure.
        if (host != null) host.stop();
    }

    /**
     * Collections.frequency compares whole log lines, so a 400 answer or another path is not
     * counted, and a request never made counts as 0.
     */
    private int count(String line) {
        return Collections.frequency(host.server.log(), line);
    }

    /**
     * Whatever host.find returns for the key is cast to SettingView, so a view of another type
     * fails here with a ClassCastException.
     */
    private SettingView setting(String key) {
        return (SettingView) host.find(host.screen(), key);
    }

    /**
     * Returns the level of a fader whose key ends with the given name, or null if none does; a
     * null then fails the float assertEquals with a NullPointerException on unboxing.
     */
    private static Float vca(String name) {
        for (Map.Entry<String, Float> e : ShadowMediaManager.vcaFaderLevels.entrySet()) {
            if (e.getKey().endsWith(name)) return e.getValue();
        }
        return null;
    }

    /** Music off and low graphics are applied at once, kept, and applied again at the next start. */
    @Test
    public void settingsAreAppliedKeptAndAppliedAtTheNextStart() throws Exception {
        host.tap("statusbar_options_btn");
        host.settle();
        ((CompoundButton) setting("settings_music").findViewById(R.id.setting_switch)).setChecked(false);
        ((Spinner) setting("settings_graphics").findViewById(R.id.setting_spinner)).setSelection(2);
        // The music fader is already 0 before the screen is closed, so the switch takes effect on
        // change.
        assertEquals(0f, vca("Music"), 0f);
        host.tap("settings_close");
        host.settle();
        // Spinner position 2 is expected to give RenderQuality.LOW, checked once the screen has
        // closed.
        assertEquals(GraphicsSettings.RenderQuality.LOW, GraphicsSettings.getRenderQuality());

        // Clearing the faders and forcing HIGH means the checks after relaunch pass only if the
        // new start applies the kept settings again.
        ShadowMediaManager.vcaFaderLevels.clear();
        GraphicsSettings.setRenderQuality(GraphicsSettings.RenderQuality.HIGH);
        host.relaunch();
        assertTrue(host.toTurfMap("Ann"));
        assertEquals(0f, vca("Music"), 0f);
        // Effects was never touched and comes back at full level 1, so only music was muted.
        assertEquals(1f, vca("Effects"), 0f);
        assertEquals(GraphicsSettings.RenderQuality.LOW, GraphicsSettings.getRenderQuality());
        host.tap("statusbar_options_btn");
        host.settle();
        // The reopened options screen shows the kept choices, with the switch off and the spinner
        // still at position 2.
        assertFalse(((CompoundButton) setting("settings_music").findViewById(R.id.setting_switch)).isChecked());
        assertEquals(2, ((Spinner) setting("settings_graphics").findViewById(R.id.setting_spinner)).getSelectedItemPosition());
    }

    /** An empty message is refused on the client; a written one reaches the server with the device line. */
    @Test
    public void feedbackIsSentAndAnEmptyMessageIsRefused() throws Exception {
        host.tap("statusbar_options_btn");
        host.settle();
        host.tap("settings_feedback");
        host.settle();
        // Three spaces count as empty: the refusal text must appear and no successful feedback
        // request may reach the server.
        host.type("feedback_input", "   ");
        host.tap("feedback_send_button");
        assertTrue(host.runUntil(() -> host.texts().contains("Please enter a message!"), 20));
        assertEquals(0, count("POST /feedback 200"));
        // Back dismisses the refusal, and the feedback input is still there to be typed into.
        host.back();
        host.settle();

        host.type("feedback_input", "The map is great");
        host.tap("feedback_send_button");
        assertTrue(host.runUntil(() -> count("POST /feedback 200") == 1, 20));
        String sent = SettingsRoutes.of(host.server).feedback().get(0);
        // The server gets a prefix before the text, such as "(480px, 800px) [Android: ...] [12] >
        // The map is great"; the sent string is the failure message, so a mismatch shows what
        // arrived.
        assertTrue(sent, sent.matches("\\(\\d+px, \\d+px\\) \\[Android: .*\\] \\[\\d+\\] > The map is great"));
        host.settle();
        // After a successful send the feedback screen closes.
        assertFalse(host.shows("feedback_input"));
    }

    /** Spent fuel comes back on the client clock; a refill costs premium and fills the tank. */
    @Test
    public void fuelRegeneratesOnTheClientAndARefillFillsTheTank() throws Exception {
        // Server-side state is set before relaunch so that the new start loads it.
        SettingsRoutes.of(host.server).setEnergy("Ann", 2, 295);
        host.relaunch();
        assertTrue(host.toTurfMap("Ann"));
        assertTrue(host.texts().toString(), host.texts().contains("2/10"));
        // The server log is the failure message, showing which requests happened while the test
        // waited for 3/10.
        assertTrue(host.server.log().toString(), host.runUntil(() -> host.texts().contains("3/10"), 30));

        host.tap("statusbar_fuel_container");
        host.settle();
        host.tap("fuel_gauge_fill_btn");
        // The refill request is matched by pattern because the driver id in its path is not known
        // to the test.
        assertTrue(host.runUntil(() -> host.server.log().stream().anyMatch(l -> l.matches("POST /drivers/\\d+/refill_energy 200")), 20));
        host.waitApp(2);
        assertTrue(host.texts().toString(), host.texts().contains("10/10"));
        // Both checks compare whole texts: one view must read exactly "10/10" and none exactly
        // "20".
        assertFalse(host.texts().toString(), host.texts().contains("20"));
    }

    /** Exp that crosses the level shows the level-up screen; "go to stats" opens the stats. */
    @Test
    public void levelUpScreenShowsAndGoesToStats() throws Exception {
        SettingsRoutes.of(host.server).setEnergy("Ann", 9, 297);
        host.relaunch();
        assertTrue(host.toTurfMap("Ann"));
        // Exp is added on the server after the map is already shown, so the level-up screen has to
        // come while the app runs and not at its start.
        SettingsRoutes.of(host.server).addExp("Ann", 120);
        assertTrue(host.runUntil(() -> host.shows("level_up_go_to_stats"), 30));
        host.tap("level_up_go_to_stats");
        assertTrue(host.runUntil(() -> host.shows("profile_stats_container"), 30));
    }
}
