/*
 * Walks the garage screens: viewing and choosing cars, finding, building, speeding up and
 * installing engine parts, the inventory, the dealership, crates, the dyno test, customisation and
 * NOS refills. setUp only starts the Host; each test launches it itself, mostly through toGarage,
 * so GarageRoutes.startWith can seed the server first. Results come from on-screen texts, from the
 * server's bank and cars through GarageRoutes (bank index 0 is cash and 1 is premium, as the
 * messages show) and, where no view shows them, from private fragment fields read by reflection.
 * Most helpers tap by key or text through host; raw MotionEvents are used where a press rather
 * than a click is tested.
 */
package ata.stingray.app.fragments.garage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import ata.host.GarageRoutes;
import ata.host.Host;
import ata.host.HostAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Garage jobs (18-29), each from the program's start: the turf map, then the garage's controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class GarageJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Started but not launched, so that seeds added in a test are in place before the app
        // loads.
        host = Host.start(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void toGarage() {
        host.launch();
        assertTrue("the start reaches the turf map", host.toTurfMap(null));
        host.tap("bottombar_garage_button");
        host.settle();
    }

    /**
     * Finds a fragment by tag in the top activity, which must be a FragmentActivity or the cast
     * fails.
     */
    private Fragment fragment(String tag) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A finger on the view's centre. */
    private void touch(String key) {
        host.tap(key);
        host.settle();
    }

    /** A finger on the row of a list or grid that shows {@code text} (on the part of the row that takes clicks). */
    private void touchRow(String listKey, String text) {
        // Only the list's current children are searched, which are the laid-out rows; a row
        // scrolled off screen is not found, and the helper fails listing the screen's texts.
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) host.find(host.screen(), listKey);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = host.find(list.getChildAt(i), text);
            if (v == null) continue;
            host.tap(v);
            host.settle();
            return;
        }
        throw new AssertionError("no row shows " + text + ": " + host.texts());
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void seeMyCarInTheGarage() throws Exception {
        toGarage();
        assertTrue(host.texts().toString(), host.texts().contains("HATCH"));
        assertTrue(host.texts().contains("120hp"));
        // The car in the scene is checked on the fragment's garageScene field, since the texts do
        // not show it.
        Object scene = field(fragment(GarageBaseFragment.TAG), "garageScene");
        assertNotNull("the garage scene shows the car", field(scene, "currentCar"));
    }

    @Test
    public void chooseTheCurrentCar() throws Exception {
        // Seeded before launch so that the chooser also lists the Coupe.
        GarageRoutes.startWith(host.server, "car", 2, 1);
        toGarage();
        host.tap("garage_buttons_choose_car");
        host.settle();
        host.tap("COUPE");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("COUPE"));
        assertTrue(host.texts().contains("180hp"));
        // The Hatch's 120hp is gone, so the shown stats were replaced, not added to.
        assertTrue(!host.texts().contains("120hp"));
    }

    @Test
    public void aFingerOnAnotherCarMarksIt() throws Exception {
        GarageRoutes.startWith(host.server, "car", 2, 1);
        toGarage();
        host.tap("garage_buttons_choose_car");
        host.settle();
        View cell = (View) host.find(host.screen(), "COUPE").getParent();
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at the cell's centre in window coordinates and to the root
        // view, so hit-testing picks the cell; with no UP there is no click, and the border must
        // come from the press alone.
        host.screen().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN,
                at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f, 0));
        assertTrue("the pressed Coupe shows its border", host.find(cell, "car_select_active_bg").isShown());
    }

    private void tapUpgrade() {
        // With parts to build or install the upgrade button gives way to its notifying twin.
        View upgrade = host.find(host.screen(), "garage_buttons_upgrade");
        host.tap(upgrade.isShown() ? "garage_buttons_upgrade" : "garage_buttons_upgrade_notify");
        host.settle();
    }

    private void toEnginePart() {
        // Garage, then upgrade, then the engine category, then the part name, which opens the
        // part's detail.
        toGarage();
        tapUpgrade();
        host.tap("garage_upgrade_category_engine_btn");
        host.settle();
        touch("garage_upgrade_part_name");
    }

    @Test
    public void findAnUpgrade() throws Exception {
        toEnginePart();
        assertTrue(host.texts().toString(), host.texts().contains("INTAKE PIECE 1"));
        assertTrue(host.texts().contains("For Hatch"));
    }

    @Test
    public void buildAPart() throws Exception {
        // One of each intake piece is seeded so the build is allowed.
        for (int piece = 1101; piece <= 1103; piece++) GarageRoutes.startWith(host.server, "pieces", piece, 1);
        toEnginePart();
        host.tap("garage_upgrade_part_detail_build_btn");
        host.settle();
        // Starting the build takes cash from 1000 down to 500.
        assertEquals(500, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[0]);
        // The build offers its speed-up; the player waits instead.
        assertTrue(host.texts().toString(), host.texts().toString().contains("00h:01m:5"));
        host.tap("dialog_close_btn");
        host.settle();
        assertTrue(host.texts().toString().contains("Building 00h:01m:5"));
        // Goes back however many screens it takes until the bottom bar's turf button shows.
        while (!host.find(host.screen(), "bottombar_turf_button").isShown()) {
            host.back();
            host.settle();
        }
        host.tap("bottombar_turf_button");
        host.settle();
        // App time is moved to 5 s before one build stage ends, then the test waits for the ready
        // notice; the badge counts one ready part.
        host.waitApp(GarageRoutes.BUILD_SECONDS_PER_STAGE - 5);
        assertTrue(host.texts().toString(), host.runUntil(() -> host.texts().toString().contains("for Hatch is ready"), 30));
        assertEquals("1", ((android.widget.TextView) host.find(host.screen(), "bottombar_garage_badge")).getText().toString());
    }

    /** Builds the Hatch's intake (its three pieces given at the start) and pays its speed-up. */
    private void buildAndSpeedUp() {
        for (int piece = 1101; piece <= 1103; piece++) GarageRoutes.startWith(host.server, "pieces", piece, 1);
        toEnginePart();
        host.tap("garage_upgrade_part_detail_build_btn");
        host.settle();
        host.tap("garage_upgrade_part_speed_up_btn");
        host.settle();
    }

    @Test
    public void speedUpABuild() throws Exception {
        buildAndSpeedUp();
        assertEquals("20 premium less the 8 a two-minute wait costs", 12, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[1]);
        // Paying finishes the build at once, so the new-part popup appears.
        assertTrue(host.texts().toString(), host.texts().contains("New ENGINE"));
    }

    @Test
    public void installANewPart() throws Exception {
        buildAndSpeedUp();
        host.tap("new_part_popup_install_btn");
        host.settle();
        // The installed intake raises power from 120hp to 135hp.
        assertTrue(host.texts().toString(), host.texts().contains("135hp"));
        assertTrue(intakeEquipped());
        assertEquals("the garage's title is back", "Garage", text("statusbar_title"));
    }

    private boolean intakeEquipped() {
        // Reads the equipped flag of the first Engine part of the player's first car in the
        // server's JSON; the chain throws if either is missing.
        return GarageRoutes.cars(host.server, Host.DEFAULT_USERNAME).get(0).getAsJsonObject().getAsJsonObject("parts")
                .getAsJsonArray("Engine").get(0).getAsJsonObject().get("equipped").getAsBoolean();
    }

    @Test
    public void equipAndUnequipFromTheInventory() throws Exception {
        buildAndSpeedUp();
        host.tap("new_part_popup_install_btn");
        host.settle();
        tapUpgrade();
        host.tap("garage_upgrade_category_inventory");
        host.settle();
        // The inventory slot opens its grid; installing STOCK takes the intake off both on the
        // server and in the shown power.
        touch("garage_inventory_item_container");
        touchRow("garage_inventory_select_grid", "STOCK");
        host.tap("garage_inventory_select_install_btn");
        host.settle();
        assertTrue(!intakeEquipped());
        assertTrue(host.texts().toString(), host.texts().contains("120hp"));
        touch("garage_inventory_item_container");
        // The built part's row is picked by the text "Power".
        touchRow("garage_inventory_select_grid", "Power");
        host.tap("garage_inventory_select_install_btn");
        host.settle();
        assertTrue(intakeEquipped());
        assertTrue(host.texts().toString(), host.texts().contains("135hp"));
    }

    /** A finger where a garage button lies under the screen on top: that screen takes the touch. */
    private void touchCovered(String key) {
        // host.tap is expected to throw IllegalStateException saying "took the touch" when another
        // screen gets the touch; that is the wanted result, so it is caught after its message is
        // checked, and a tap that does not throw also passes.
        try {
            host.tap(host.find(host.screen(), key));
        } catch (IllegalStateException covered) {
            assertTrue(covered.getMessage(), covered.getMessage().contains("took the touch"));
        }
        host.settle();
    }

    @Test
    public void fullScreenGarageScreensTakeTheirTouches() throws Exception {
        toGarage();
        tapUpgrade();
        touchCovered("garage_buttons_nos_refill");
        host.tap("garage_upgrade_category_inventory");
        host.settle();
        touchCovered("garage_buttons_nos_refill");
        // The NOS refill screen never opened behind the upgrade screens.
        assertTrue("Upgrade and Inventory keep the touch", !host.shows("nos_refill_slots_available"));
        // Goes back until the inventory category is gone, returning to the bare garage.
        while (host.shows("garage_upgrade_category_inventory")) {
            host.back();
            host.settle();
        }
        host.tap("garage_buttons_nos_refill");
        host.settle();
        touchCovered("garage_buttons_upgrade");
        assertTrue("NOS refill keeps the touch", host.shows("nos_refill_slots_available") && !host.shows("garage_upgrade_category_engine_btn"));
    }

    /** A car has one price: its other currency's button shows N/A and can't be pressed. */
    private void assertOnePrice(String priced, String na) {
        // The priced currency's button is enabled and the other is disabled; the cash cost label
        // or the premium cost label, whichever belongs to the unpriced currency, must read N/A.
        assertTrue(host.find(host.screen(), "dealership_buycar_" + priced + "_btn").isEnabled());
        assertTrue(!host.find(host.screen(), "dealership_buycar_" + na + "_btn").isEnabled());
        assertEquals("N/A", text(na.equals("cash") ? "dealership_car_cash_cost" : "dealership_buycar_premium_cost"));
    }

    @Test
    public void buyACarInTheDealership() throws Exception {
        // Enough cash for any car, and premium for the Roadster.
        GarageRoutes.startWith(host.server, "cash", 0, 16000);
        GarageRoutes.startWith(host.server, "premium", 0, 120);
        host.launch();
        assertTrue("the start reaches the turf map", host.toTurfMap(null));
        host.tap("bottombar_dealership_button");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("COUPE"));
        // The Coupe is the first car shown and sells for cash only.
        assertOnePrice("cash", "premium");
        host.tap("dealership_buycar_cash_btn");
        host.settle();
        assertEquals("1000 + 16000 less the Coupe's 5000", 12000, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[0]);
        // The Hatch and the Coupe.
        assertEquals(2, GarageRoutes.cars(host.server, Host.DEFAULT_USERNAME).size());
        assertTrue(host.texts().toString(), host.texts().contains("180hp"));

        // The Roadster is sold for premium, which it takes though the cash would do.
        host.tap("bottombar_dealership_button");
        host.settle();
        host.tap("dealership_buycar_right_arrow_btn");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("ROADSTER"));
        assertOnePrice("premium", "cash");
        host.tap("dealership_buycar_premium_btn");
        host.settle();
        // Cash is unchanged at 12000, so the Roadster was paid in premium.
        assertEquals(12000, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[0]);
        assertEquals("20 + 120 less the Roadster's 120", 20, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[1]);
        assertEquals(3, GarageRoutes.cars(host.server, Host.DEFAULT_USERNAME).size());
    }

    @Test
    public void openACrate() throws Exception {
        GarageRoutes.startWith(host.server, "crates", 1, 1);
        toGarage();
        host.tap("garage_buttons_choose_car");
        host.settle();
        host.tap("car_select_crates");
        host.settle();
        host.tap("crate_open_btn");
        host.settle();
        assertTrue(host.server.log().contains("POST /cars/open_crate 200"));
        assertTrue(host.texts().toString(), host.texts().contains("You own 1 of 3 pieces!"));
    }

    @Test
    public void buyTheCarOfACrateForItsPrice() throws Exception {
        // The crates screen (opened from the Hatch's crates) lists a crate of the Roadster too, a car
        // the player lacks: its row offers the car, for premium only.
        GarageRoutes.startWith(host.server, "crates", 1, 1);
        GarageRoutes.startWith(host.server, "crates", 3, 1);
        GarageRoutes.startWith(host.server, "cash", 0, 12000);
        GarageRoutes.startWith(host.server, "premium", 0, 120);
        toGarage();
        host.tap("garage_buttons_choose_car");
        host.settle();
        host.tap("car_select_crates");
        host.settle();
        host.tap("crate_buy_car_btn");
        host.settle();
        assertOnePrice("premium", "cash");
        host.tap("dealership_buycar_premium_btn");
        host.settle();
        assertTrue(host.server.log().contains("POST /cars/buy 200"));
        // 1000 + 12000 cash is untouched; premium is 20 + 120 less the Roadster's 120.
        assertEquals(13000, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[0]);
        assertEquals(20, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[1]);
    }

    /** Starts the dyno test and watches it to its end, when the close button shows. */
    private void runDynoTest() {
        host.tap("garage_inventory_dyno_test_btn");
        // Polls until the close button shows, which marks the end of the test run.
        assertTrue(host.runUntil(() -> host.find(host.screen(), "dialog_close_btn").isShown(), 60));
        host.settle();
    }

    private int newBests() {
        // Counts texts that read exactly NEW BEST.
        return java.util.Collections.frequency(host.texts(), "NEW BEST");
    }

    @Test
    public void dynoTest() throws Exception {
        toGarage();
        tapUpgrade();
        host.tap("garage_upgrade_category_inventory");
        host.settle();
        runDynoTest();
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.Arrays.asList("8.50 s", "16.20 s", "130.00 ft")));
        assertEquals("a first test sets all three bests", 3, newBests());
        java.io.File best = new java.io.File(host.app.getFilesDir(), "dyno_test_best_times.json");
        // Bests are kept as JSON in the app's files directory, where 8.50 s is stored as 8.5.
        assertTrue(new String(java.nio.file.Files.readAllBytes(best.toPath())).contains("\"best_zero_to_sixty\":8.5"));
        host.tap("dialog_close_btn");
        host.settle();
        // A second run of the same car repeats the same times.
        runDynoTest();
        assertTrue(host.texts().toString(), host.texts().contains("8.50 s"));
        assertEquals("the same car beats none of its kept bests", 0, newBests());
    }

    /** A finger on the index-th cell of a shown grid; returns the grid. */
    private android.widget.AdapterView<?> touchCell(String gridKey, int index) {
        android.widget.AdapterView<?> grid = null;
        // The grid id is resolved by name in Host.PACKAGE and only shown views are searched, so a
        // grid with the same id in a hidden tab is skipped; if several match, the last one wins.
        for (View v : shownViews(host.screen())) {
            if (v.getId() == host.app.getResources().getIdentifier(gridKey, "id", Host.PACKAGE)) grid = (android.widget.AdapterView<?>) v;
        }
        assertNotNull("no grid " + gridKey, grid);
        // getChildAt counts laid-out cells, so index is a position among visible cells.
        host.tap(grid.getChildAt(index));
        host.settle();
        return grid;
    }

    private static java.util.List<View> shownViews(View v) {
        java.util.List<View> out = new java.util.ArrayList<View>();
        // isShown is false for a hidden view and all its descendants, so the whole subtree is cut
        // off; the walk is depth-first with each parent before its children.
        if (!v.isShown()) return out;
        out.add(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(shownViews(g.getChildAt(i)));
        }
        return out;
    }

    @Test
    public void customisePaintAndRims() throws Exception {
        toGarage();
        host.tap("garage_buttons_customize");
        host.settle();
        // Cell 1 of the cash colours is Blue, at 200 cash.
        touchCell("garage_customization_cash_colors", 1);
        assertTrue(host.texts().toString(), host.texts().contains("Blue"));
        assertEquals("200", text("garage_customization_buy_cash_cost"));
        host.tap("garage_customization_rims_tab");
        host.settle();
        android.widget.AdapterView<?> rims = touchCell("garage_customization_listings_grid", 0);
        // The paint and rim prices add up: 200 + 300 = 500.
        assertEquals("the paint and a 300 rim", "500", text("garage_customization_buy_cash_cost"));
        // The grid is bound again, as on a cars update: the equipped rim doesn't take the pick back.
        ((android.widget.BaseAdapter) rims.getAdapter()).notifyDataSetChanged();
        host.settle();
        assertEquals("500", text("garage_customization_buy_cash_cost"));
        host.tap("garage_customization_buy_button");
        host.settle();
        // 1000 less 500 leaves 500 cash on the server.
        assertEquals(500, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[0]);
        com.google.gson.JsonObject car = GarageRoutes.cars(host.server, Host.DEFAULT_USERNAME).get(0).getAsJsonObject();
        // The chosen Blue is saved as color_id 2.
        assertEquals(2, car.get("color_id").getAsInt());
        assertTrue("the stock rim 11 is replaced", car.get("rim").getAsInt() != 11);
        assertEquals("bought: nothing left to pay", "0", text("garage_customization_buy_cash_cost"));
    }

    private String text(String key) {
        // The found view must be a TextView or the cast fails.
        return ((android.widget.TextView) host.find(host.screen(), key)).getText().toString();
    }

    @Test
    public void refillNos() throws Exception {
        GarageRoutes.startWith(host.server, "nos_used", 1, 2);
        toGarage();
        host.tap("garage_buttons_nos_refill");
        host.settle();
        // The seeded use shows as three free slots.
        assertTrue(host.texts().toString(), host.texts().contains("3 N2O slots available for your car"));
        // the next tank's countdown, at most the ten minutes a tank takes
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("00h(09m\\d\\d|10m00)s")));
        host.tap("nos_refill_premium_btn");
        host.settle();
        assertEquals("20 premium less a 10 refill", 10, GarageRoutes.bank(host.server, Host.DEFAULT_USERNAME)[1]);
        // After two units of app time the refill button no longer exists, so the screen has
        // closed.
        host.waitApp(2);
        assertTrue("the refill screen closes", host.find(host.screen(), "nos_refill_premium_btn") == null);
    }
}
