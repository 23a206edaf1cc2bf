package ata.stingray.app.fragments.turf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

import ata.host.GarageRoutes;
import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.NoticeRoutes;
import ata.host.ProfileRoutes;
import ata.host.SettingsRoutes;
import ata.host.SocialRoutes;
import ata.host.TurfRoutes;
import ata.stingray.app.fragments.common.LevelUpFragment;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.race.v2.boost.StraightAction;
import ata.stingray.core.resources.Car;
import ata.stingray.core.scenes.RaceScene;
import ata.stingray.widget.map.TurfDistrictMapBaseButtonView;
import ata.stingray.widget.map.TurfDistrictMapImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Racing for a turf, from the map through the prep screen and the race to the result. The map
 * picks a district by the alpha of its tile bitmap under the finger; in legacy graphics the tile
 * keeps its real pixels through host.gfx.ScaledDecodeShadow (robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class RaceJobsTest {
    /** The docks' turfs in order: each win opens the next; the docks' boss's opens Old Town. */
    private static final int PIER_SPRINT = 1, CRANE_RUN = 2, HARBOUR_BOSS = 3;
    /** A PvE turf of the docks that no tutorial race stands in for. */
    private static final int DOCK_LOOP = 6;
    /** Old Town's boss: a win brings out the city boss. */
    private static final int OLD_TOWN_BOSS = 10;
    private static final int ROADSTER = 3;
    /** Old Town's PvP turfs Market Street (its turf type, and the turf) and Clock Square (its turf type). */
    private static final int MARKET_STREET_TYPE = 4, MARKET_STREET = 101, CLOCK_SQUARE_TYPE = 5;

    private Host host;
    private MapTouch finger;

    @Before
    public void setUp() throws Exception {
        MapTouch.loadNativeGraphics();
        host = Host.start(true);
        finger = new MapTouch(host);
    }

    /** The app's start: a new player signs up and reaches the turf map. */
    private void signUp() {
        host.launch();
        assertTrue(host.toTurfMap(null));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = RaceFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private boolean shown(String key) {
        View v = host.find(host.screen(), key);
        return v != null && v.isShown();
    }

    /** Shown on the activity's own window (under any dialog). */
    private boolean onMap(String key) {
        View v = host.find(host.top().getWindow().getDecorView(), key);
        return v != null && v.isShown();
    }

    /** The icon state ("Own", "Enemy" or "Neutral") the turf's button shows on the district map. */
    private String icon(int turfTypeId) throws Exception {
        View v = finger.turfButton(turfTypeId);
        while (!(v instanceof TurfDistrictMapBaseButtonView)) v = (View) v.getParent();
        TurfDistrictMapImageView image = (TurfDistrictMapImageView) host.find(v, "turf_map_button_image");
        for (String state : new String[]{"Own", "Enemy", "Neutral"}) {
            Field f = TurfDistrictMapImageView.class.getDeclaredField("iconState" + state);
            f.setAccessible(true);
            if (f.get(image) == image.getDrawable()) return state;
        }
        return null;
    }

    private int fingerDown;

    /**
     * One look at the race as a driver: a finger goes down when a drift or straight is offered,
     * slides while the drift runs, and lifts in the action's exit zone.
     */
    private void drive() {
        try {
            RaceFragment race = (RaceFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(RaceFragment.TAG);
            if (race == null || race.getView() == null) return;
            BalanceBarController bar = (BalanceBarController) field(race, "balanceBar");
            StraightAction straight = (StraightAction) field(race, "straightAction");
            RaceScene scene = (RaceScene) field(race, "scene");
            View input = host.find(race.getView(), "race_touch_input");
            float y = input.getHeight() / 2f;
            if (fingerDown == 0 && (bar.isAvailable() || straight.isAvailable())) {
                finger.touch(input, MotionEvent.ACTION_DOWN, 400, y);
                fingerDown = 1;
            } else if (fingerDown > 0 && scene.inPrepareEndActionZone()) {
                finger.touch(input, MotionEvent.ACTION_UP, 400, y);
                fingerDown = 0;
            } else if (fingerDown > 0 && bar.isRunning()) {
                fingerDown++;
                finger.touch(input, MotionEvent.ACTION_MOVE, 400 + (fingerDown % 2 == 0 ? 4 : -4), y);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void racePveTurfFromThePrepScreenToTheResult() throws Exception {
        signUp();
        TurfRoutes.unlockTurf(host.server, Host.DEFAULT_USERNAME, DOCK_LOOP);
        host.waitApp(6);
        finger.openTurf(DOCK_LOOP);
        // The prep screen: the turf's message, both drivers and the fuel gauge.
        List<String> prep = host.texts();
        assertTrue(prep.toString(), prep.contains("Race for Dock Loop"));
        assertTrue(prep.toString(), prep.contains("Loop Crew"));
        assertTrue(prep.toString(), prep.contains(Host.DEFAULT_USERNAME));
        assertTrue(prep.toString(), prep.contains("10/10"));

        raceToTheResult();
        List<String> log = host.server.log();
        assertEquals(1, count(log, "POST /cities/3/pve_turfs/6/start_race 200"));
        assertEquals(1, count(log, "POST /cities/3/pve_turfs/6/finish_race 200"));
        // The weaker local driver is beaten; the reward is the turf's.
        List<String> result = host.texts();
        assertTrue(result.toString(), result.contains("YOU WIN!"));
        assertTrue(result.toString(), result.contains("$150"));

        // Back on the map, the win has opened the docks' next turf, Crane Run.
        host.tap("race_results_collect_btn");
        host.waitApp(6);
        finger.openTurf(2);
        assertTrue(host.texts().toString(), host.texts().contains("Race for Crane Run"));
    }

    /** From the prep screen: the race button, the opponent's taunt, RACE, and the drive to the result. */
    private void raceToTheResult() {
        host.tap("race_prep_race_btn");
        assertTrue(host.runUntil(() -> shown("opponent_taunt_speech"), 30));
        assertTrue(host.texts().toString(), !host.texts().toString().contains("$("));
        host.tap("RACE");
        assertTrue("the race did not reach the result screen", host.runUntil(() -> {
            drive();
            return shown("race_result_status");
        }, 120));
        host.settle();
    }

    /** A new player with Dock Loop open, from its prep screen to the opponent's taunt. */
    private void toDockLoopsTaunt() throws Exception {
        signUp();
        TurfRoutes.unlockTurf(host.server, Host.DEFAULT_USERNAME, DOCK_LOOP);
        host.waitApp(6);
        finger.openTurf(DOCK_LOOP);
        host.tap("race_prep_race_btn");
        assertTrue(host.runUntil(() -> shown("opponent_taunt_speech"), 30));
    }

    /** The app left (home) while the opponent's taunt shows and brought back: RACE then runs the race to its result. */
    @Test
    public void aRaceLeftAtTheOpponentsTauntGoesOnWhenTheAppComesBack() throws Exception {
        toDockLoopsTaunt();
        host.home();
        // The system keeps the left race's saved state parcelled; the car comes back whole from it.
        Car car = (Car) field(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(RaceFragment.TAG), "currentCar");
        Parcel parcel = Parcel.obtain();
        car.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Car back = Car.CREATOR.createFromParcel(parcel);
        assertTrue(back.equals(car) && back.colorId == car.colorId && back.requiredStats.focus == car.requiredStats.focus);
        assertEquals(car.stats.toString() + car.stats.quarterMile, back.stats.toString() + back.stats.quarterMile);
        host.returnToApp();
        host.waitApp(3);
        assertTrue(shown("opponent_taunt_speech"));
        host.tap("RACE");
        assertTrue("the race did not reach the result screen", host.runUntil(() -> {
            drive();
            return shown("race_result_status");
        }, 120));
        assertEquals(1, count(host.server.log(), "POST /cities/3/pve_turfs/6/finish_race 200"));
    }

    /** On the corner's first segment each car runs at about the speed the corner allows: it braked in time. */
    @Test
    public void bothCarsBrakeToTheCornersSpeedBeforeTheCorner() throws Exception {
        toDockLoopsTaunt();
        host.tap("RACE");
        float[] worst = new float[2];
        assertTrue(host.runUntil(() -> {
            drive();
            cornerEntry(worst);
            return shown("race_result_status");
        }, 120));
        assertTrue(worst[0] + " " + worst[1], worst[0] > 0 && worst[0] < 1.1f && worst[1] > 0 && worst[1] < 1.1f);
    }

    /** For each car on its next corner's first segment: the highest ratio of its speed to the corner's allowed speed. */
    private void cornerEntry(float[] worst) {
        try {
            RaceFragment race = (RaceFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(RaceFragment.TAG);
            RaceScene scene = race == null ? null : (RaceScene) field(race, "scene");
            if (scene == null) return;
            int[] segments = (int[]) sceneField(scene, "segments");
            float[] speeds = (float[]) sceneField(scene, "speeds");
            float[] allowed = (float[]) sceneField(scene, "nextAllowedSpeed");
            RaceLine.Corner[] corners = (RaceLine.Corner[]) sceneField(scene, "nextCorner");
            for (int i = 0; i < 2; i++) {
                if (corners[i] != null && segments[i] == corners[i].start) {
                    worst[i] = Math.max(worst[i], speeds[i] / allowed[i]);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object sceneField(RaceScene scene, String name) throws Exception {
        Field f = RaceScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(scene);
    }

    /** On the prep screen, the player's fastest car, the Roadster (which he owns as well as the starter Hatch), is chosen. */
    private void chooseTheRoadster() {
        host.tap("race_prep_change_car_btn");
        assertTrue(host.runUntil(() -> shown("ROADSTER"), 10));
        host.tap("ROADSTER");
        host.settle();
    }

    @Test
    public void aRivalsTurfInOldTownIsRacedAndTakenOver() throws Exception {
        // Old Town was opened in an earlier session (its opening: see the next test).
        TurfRoutes.startWithDistrict(host.server, 3, 1);
        GarageRoutes.startWith(host.server, "car", ROADSTER, 1);
        signUp();
        int rival = SocialRoutes.addPlayer(host.server, "Rival");
        TurfRoutes.giveTurf(host.server, "Rival", MARKET_STREET, 0);
        host.waitApp(6);

        // Old Town lies below the city map's view: a drag up brings it in. Its turf Market Street
        // is the rival's, whose car and driver the server sends as the ghost.
        View map = host.find(host.screen(), "turf_view");
        finger.drag(map, 400, 300, 400, 100);
        finger.selectDistrict(1);
        host.waitApp(1);
        assertEquals("Enemy", icon(MARKET_STREET_TYPE));
        finger.tapTurf(MARKET_STREET_TYPE);
        assertTrue(host.texts().toString(), host.runUntil(() -> host.texts().contains("Race for Market Street"), 10));
        assertTrue(host.texts().toString(), host.texts().contains("Rival"));
        // The holder's profile opens from the prep screen, and back returns to it.
        host.tap("race_prep_profile_btn");
        assertTrue(host.runUntil(() -> host.server.log().contains("GET /users/" + rival + " 200") && shown("profile_wall_btn"), 10));
        host.back();
        assertTrue(host.runUntil(() -> shown("race_prep_race_btn"), 10));
        chooseTheRoadster();
        raceToTheResult();
        assertEquals(1, count(host.server.log(), "POST /cities/3/turfs/101/start_race 200"));
        assertTrue(host.texts().toString(), host.texts().contains("YOU WIN!"));
        assertEquals(Host.DEFAULT_USERNAME, TurfRoutes.holder(host.server, MARKET_STREET));

        // The winner may post on the loser's wall before going back to the map.
        host.tap("race_results_collect_btn");
        assertTrue(host.runUntil(() -> shown("race_result_wall_post_input"), 10));
        host.type("race_result_wall_post_input", "Too slow!");
        host.tap("race_result_wall_post_post_btn");
        assertTrue(host.runUntil(host::turfMapShown, 20));
        assertEquals(java.util.Arrays.asList("Too slow!"), ProfileRoutes.wall(host.server, "Rival"));
        assertEquals(java.util.Arrays.asList("Market Street was taken over!", Host.DEFAULT_USERNAME + " wrote on your wall."),
                NoticeRoutes.messages(host.server, "Rival"));
        // Market Street is now the player's own turf, in his colour and counted on Old Town's label
        // (of its boss and two turfs): a tap opens its owner's screen. The map comes back zoomed in
        // on Old Town, unless the new owner reached the map first: its takeover then plays on the
        // city map, holding the zoom, and the player taps Old Town.
        host.waitApp(6);
        finger.selectDistrict(1);
        host.waitApp(1);
        assertEquals("Own", icon(MARKET_STREET_TYPE));
        assertEquals("Neutral", icon(CLOCK_SQUARE_TYPE));
        assertTrue(host.texts().toString(), host.texts().contains("1/3"));
        finger.tapTurf(MARKET_STREET_TYPE);
        assertTrue(host.runUntil(() -> shown("turf_owned_title"), 10));
    }

    @Test
    public void aRivalsTurfShowsTheLevelHeHasReached() throws Exception {
        TurfRoutes.startWithDistrict(host.server, 3, 1);
        signUp();
        SocialRoutes.addPlayer(host.server, "Rival");
        TurfRoutes.giveTurf(host.server, "Rival", MARKET_STREET, 0);
        host.waitApp(6);
        View map = host.find(host.screen(), "turf_view");
        finger.drag(map, 400, 300, 400, 100);
        finger.selectDistrict(1);
        host.waitApp(1);
        assertEquals("1", level(MARKET_STREET_TYPE));
        // The rival reaches level 2; the next poll brings his turf with its holder at that level.
        SettingsRoutes.of(host.server).addExp("Rival", 100);
        TurfRoutes.giveTurf(host.server, "Rival", MARKET_STREET, 0);
        host.waitApp(6);
        assertEquals("Enemy", icon(MARKET_STREET_TYPE));
        assertEquals("2", level(MARKET_STREET_TYPE));
    }

    /** The holder's level the turf's button shows on the district map. */
    private String level(int turfTypeId) throws Exception {
        View v = finger.turfButton(turfTypeId);
        while (!(v instanceof TurfDistrictMapBaseButtonView)) v = (View) v.getParent();
        return ((TextView) host.find(v, "level_circle_level")).getText().toString();
    }

    /** The turf's race from the map, won, and the result collected. */
    private void winOnTheMap(int turfTypeId) throws Exception {
        finger.tapTurf(turfTypeId);
        raceToTheResult();
        assertTrue(host.texts().toString(), host.texts().contains("YOU WIN!"));
        host.tap("race_results_collect_btn");
    }

    /** The level-up a win brought shows over the map; back closes it (a first back zooms the map out). */
    private void closeTheLevelUp() {
        FragmentManager fragments = ((FragmentActivity) host.top()).getSupportFragmentManager();
        assertTrue(host.runUntil(() -> fragments.findFragmentByTag(LevelUpFragment.TAG) != null, 20));
        for (int i = 0; i < 2 && fragments.findFragmentByTag(LevelUpFragment.TAG) != null; i++) {
            host.back();
            host.settle();
        }
        assertTrue(fragments.findFragmentByTag(LevelUpFragment.TAG) == null);
    }

    @Test
    public void winningTheRacesInOrderOpensEachDistrictThenTheCityBossAndTheNextCity() throws Exception {
        // A new player past the tutorial, with no other set-up, races in the starter Hatch; a rival
        // holds Market Street.
        signUp();
        SocialRoutes.addPlayer(host.server, "Rival");
        TurfRoutes.giveTurf(host.server, "Rival", MARKET_STREET, 0);
        host.waitApp(6);
        finger.selectDocks();
        winOnTheMap(PIER_SPRINT);
        host.waitApp(6);
        winOnTheMap(CRANE_RUN);
        // Two wins make level 2.
        closeTheLevelUp();
        host.waitApp(6);
        assertTrue(!onMap("turf_city_boss"));
        finger.selectDocks();
        winOnTheMap(HARBOUR_BOSS);
        // Back on the map the new district is announced, and on "Go" its unlock plays.
        assertTrue(host.runUntil(() -> host.texts().contains("A new district is unlocked."), 20));
        host.tap("Go");
        assertTrue(host.runUntil(() -> onMap("turf_unlock_view"), 20));
        assertTrue(host.runUntil(() -> !onMap("turf_unlock_view"), 20));
        // The Harbour Boss's win also opened Dock Loop, the Docks' last turf.
        finger.selectDocks();
        winOnTheMap(DOCK_LOOP);
        host.waitApp(6);
        // Back zooms the map out to the city.
        host.back();
        host.settle();

        // Old Town lies below the city map's view: a drag up brings it in; its boss opens first.
        View map = host.find(host.screen(), "turf_view");
        finger.drag(map, 400, 300, 400, 100);
        finger.selectDistrict(1);
        host.waitApp(1);
        // The rival's turf shows as the enemy's, the crew's as neutral, and Old Town's label counts neither.
        assertEquals("Enemy", icon(MARKET_STREET_TYPE));
        assertEquals("Neutral", icon(CLOCK_SQUARE_TYPE));
        assertTrue(host.texts().toString(), host.texts().contains("0/3"));
        winOnTheMap(OLD_TOWN_BOSS);
        // Back on the map, the city boss's avatar has come out; a tap on it opens his race.
        assertTrue(host.runUntil(() -> onMap("turf_city_boss"), 20));
        host.tap("turf_city_boss");
        assertTrue(host.texts().toString(), host.runUntil(() -> host.texts().contains("Race the boss of Noeste"), 10));
        raceToTheResult();
        assertTrue(host.texts().toString(), host.texts().contains("YOU WIN!"));
        host.tap("race_results_collect_btn");

        // The next city is announced; on "Go" its map opens with its banner, then its new cars.
        assertTrue(host.runUntil(() -> host.texts().contains("You unlocked a new city!"), 20));
        host.tap("Go");
        assertTrue(host.runUntil(() -> onMap("turf_unlock_view"), 20));
        assertTrue(host.texts().toString(), host.texts().contains("Costa"));
        assertTrue(host.runUntil(() -> shown("unlock_car_continue_btn"), 20));
        // It shows the picture of the new cars' tier (the Rally Wagon's, class 2).
        assertTrue(host.runUntil(() -> ((ImageView) host.find(host.screen(), "unlock_car_image")).getDrawable() != null, 10));
        host.tap("unlock_car_continue_btn");
        host.settle();
        assertTrue(!shown("unlock_car_continue_btn"));
    }

    /** Back in the app from the home screen, the result screen shows the player's picture again. */
    @Test
    public void theResultScreenShowsThePlayersPictureAgainAfterTheAppComesBack() throws Exception {
        signUp();
        TurfRoutes.unlockTurf(host.server, Host.DEFAULT_USERNAME, DOCK_LOOP);
        host.waitApp(6);
        finger.openTurf(DOCK_LOOP);
        raceToTheResult();
        host.home();
        host.returnToApp();
        assertTrue(host.runUntil(() -> {
            Drawable d = ((ImageView) host.find(host.screen(), "race_result_avatar")).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
        }, 10));
    }

    @Test
    public void withNoFuelLeftTheRaceIsRefusedAndTheFuelGaugeOpens() throws Exception {
        signUp();
        TurfRoutes.unlockTurf(host.server, Host.DEFAULT_USERNAME, DOCK_LOOP);
        TurfRoutes.setEnergy(host.server, Host.DEFAULT_USERNAME, 0);
        // The collect reply brings the driver's state, fuel 0 included.
        host.tap("dashboard_collect_btn");
        host.waitApp(6);
        finger.openTurf(DOCK_LOOP);
        host.tap("race_prep_race_btn");
        assertTrue(host.runUntil(() -> shown("fuel_gauge_container"), 10));
        assertEquals(0, count(host.server.log(), "POST /cities/3/pve_turfs/6/start_race 200"));
    }

    @Test
    public void aRaceTheServerRefusesAtTheFinishShowsItsReasonOnceAndReturnsToTheMap() throws Exception {
        toDockLoopsTaunt();
        // Meanwhile the player starts another race on another device.
        TurfRoutes.raceElsewhere(host.server, Host.DEFAULT_USERNAME, PIER_SPRINT);
        host.tap("RACE");
        String reason = "No race was started on this turf.";
        assertTrue(host.runUntil(() -> {
            drive();
            return host.texts().contains(reason);
        }, 120));
        assertEquals(1, java.util.Collections.frequency(host.texts(), reason));
        host.tap("OK");
        assertTrue(host.runUntil(() -> onMap("turf_view"), 10));
    }

    private static int count(List<String> log, String line) {
        int n = 0;
        for (String l : log) if (l.equals(line)) n++;
        return n;
    }
}
