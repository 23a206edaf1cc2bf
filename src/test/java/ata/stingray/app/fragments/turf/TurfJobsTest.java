package ata.stingray.app.fragments.turf;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.TurfRoutes;
import ata.stingray.widget.map.MapCamera;

import static org.junit.Assert.assertTrue;

/** Jobs on the turf map: browse, inspect a turf, switch city, collect income, collect a bonus (the map's tile pixels: see RaceJobsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class TurfJobsTest {
    private Host host;
    private MapTouch finger;

    @Before
    public void setUp() throws Exception {
        MapTouch.loadNativeGraphics();
        host = Host.start(true);
        host.launch();
        assertTrue(host.toTurfMap(null));
        finger = new MapTouch(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private boolean seen(String text) {
        return host.runUntil(() -> host.texts().contains(text), 10);
    }

    @Test
    public void tappingTheDocksZoomsInOnItsTurfs() throws Exception {
        host.waitApp(2);
        assertTrue(host.find(host.screen(), "turf_map_click_area") == null);
        finger.selectDocks();
        host.waitApp(1);
        assertTrue(finger.turfButton(1).isShown());
    }

    @Test
    public void draggingMovesTheMapAndPinchingZoomsOutOfADistrict() throws Exception {
        host.waitApp(2);
        View map = host.find(host.screen(), "turf_view");
        View docks = MapTouch.docksTurf(host.screen());
        int[] before = new int[2];
        docks.getLocationOnScreen(before);
        // A finger dragged 200 px to the left takes the map, and the docks' turf, along.
        finger.drag(map, 600, 300, 400, 300);
        host.waitApp(1);
        int[] after = new int[2];
        docks.getLocationOnScreen(after);
        assertTrue(before[0] + " -> " + after[0], after[0] < before[0] - 50);

        // Zoomed in on the docks, two fingers pinching in pull the camera back while they are down,
        // and on lifting the map zooms out to the city.
        finger.selectDocks();
        host.waitApp(1);
        assertTrue(finger.turfButton(1).isShown());
        final MapCamera camera = ((TurfsFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(TurfsFragment.TAG)).camera;
        final float scale = camera.getMapScale();
        finger.pinch(map, 400, 200, 500, 200, () -> assertTrue(camera.getMapScale() + " < " + scale, camera.getMapScale() < scale * 0.9f));
        host.waitApp(2);
        View button = host.find(host.screen(), "turf_map_click_area");
        assertTrue(button == null || !button.isShown());
        assertTrue(MapTouch.docksTurf(host.screen()) != null);
    }

    @Test
    public void theRacePrepScreenOffersTheCarChoice() throws Exception {
        host.waitApp(2);
        finger.openTurf(1);
        assertTrue(host.texts().toString(), host.texts().contains("Race for Pier Sprint"));
        host.tap("race_prep_change_car_btn");
        // The car picker lists the player's cars.
        assertTrue(host.texts().toString(), seen("Hatch"));
    }

    @Test
    public void switchingCityIsRefusedWhileNoOtherCityIsOpen() {
        host.tap("dashboard_cities_btn");
        assertTrue(host.texts().toString(), seen("You haven't unlocked any other city yet."));
    }

    @Test
    public void collectingTheCityPaysWhatTheHeldTurfEarned() {
        // Market Street (PvP turf 101) has been the player's for 1000 s at $0.1 a second.
        TurfRoutes.giveTurf(host.server, Host.DEFAULT_USERNAME, 101, 1000);
        host.tap("dashboard_collect_btn");
        host.settle();
        assertTrue(host.server.log().contains("POST /cities/3/collect 200"));
        assertTrue(host.texts().toString(), seen("$100 cash collected!"));
        assertTrue(host.texts().toString(), seen("1100"));
    }

    @Test
    public void aTurfBonusIsCollectedByATapOnTheTurf() throws Exception {
        // Pier Sprint was won earlier and holds a cash bonus of its reward, $100.
        TurfRoutes.putBonus(host.server, Host.DEFAULT_USERNAME, 1, 1);
        host.waitApp(6);
        finger.selectDocks();
        finger.tapTurf(1);
        host.waitApp(3);
        assertTrue(host.server.log().toString(), host.server.log().contains("POST /cities/3/pve_turfs/1/retrieve_bonus 200"));
        assertTrue(host.texts().toString(), seen("1100"));
    }
}
