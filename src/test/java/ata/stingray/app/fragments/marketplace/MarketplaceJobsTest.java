package ata.stingray.app.fragments.marketplace;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.host.GarageRoutes;
import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.MarketplaceRoutes;
import ata.host.SocialRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Marketplace jobs from the program's start. Player1 (the app) starts with pieces 1101 and
 * 1102 of the Hatch's intake and 10 Hatch crates; Rival is another player the server knows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class MarketplaceJobsTest {
    private static final int HATCH = 1;
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start(true);
        SocialRoutes.addPlayer(host.server, "Rival");
        GarageRoutes.startWith(host.server, "pieces", 1101, 1);
        GarageRoutes.startWith(host.server, "pieces", 1102, 1);
        GarageRoutes.startWith(host.server, "crates", HATCH, 10);
        host.launch();
        assertTrue(host.toTurfMap("Player1"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void step(String s) {
        host.step(s);
        System.out.println("after " + s + ": " + host.texts());
    }

    private boolean shows(String text) {
        return host.texts().contains(text);
    }

    /** A tap on the part's row in the list item that shows the text (in its section header). */
    private void tapRow(String list, String text) {
        View item = host.find(host.find(host.screen(), list), text);
        while (!(item.getParent() instanceof android.widget.AbsListView)) item = (View) item.getParent();
        host.tap(host.find(item, "garage_upgrade_part_name"));
        host.settle();
        System.out.println("after row " + text + ": " + host.texts());
    }

    /** The intake's piece tiles in the garage: upgrade, engine, pieces tab, the intake. */
    private void toIntakePieces() {
        step("tap:bottombar_garage_button");
        step("tap:garage_buttons_upgrade");
        step("tap:garage_upgrade_category_engine_btn");
        step("tap:garage_upgrade_tab_pieces");
        tapRow("garage_upgrade_pieces_list", "Intake");
    }

    /** The n-th piece tile (from 0) of the open part popup. */
    private void tapTile(int n) {
        ViewGroup grid = (ViewGroup) host.find(host.screen(), "garage_upgrade_part_detail_grid");
        host.tap(grid.getChildAt(n).findViewById(ata.stingray.R.id.garage_upgrade_piece_background));
        host.settle();
        System.out.println("after tile " + n + ": " + host.texts());
    }

    /** My listings: an active one removed, a sold one collected, an expired one relisted. */
    @Test
    public void manageListings() {
        MarketplaceRoutes.list(host.server, "Player1", 1101, 3);
        MarketplaceRoutes.list(host.server, "Player1", 1102, 2);
        assertEquals(null, MarketplaceRoutes.bid(host.server, "Rival", 1101, 3));
        MarketplaceRoutes.expireListings(host.server);
        MarketplaceRoutes.list(host.server, "Player1", 1103, 5);
        step("tap:bottombar_dealership_button");
        step("tap:bottombar_listings_button");
        assertTrue(shows("Intake piece 3") && shows("5X CRATES"));
        step("tap:listing_remove_button");
        assertFalse(shows("Intake piece 3"));
        assertEquals(1, MarketplaceRoutes.count(host.server, "Player1", false, 1103));
        step("tap:marketplace_tab_sold");
        assertTrue(shows("Rival"));
        step("tap:listing_collect_button");
        assertEquals(13, MarketplaceRoutes.count(host.server, "Player1", true, HATCH));
        assertFalse(shows("Rival"));
        step("tap:marketplace_tab_expired");
        step("tap:listing_relist_button");
        step("tap:marketplace_sell_btn");
        step("tap:marketplace_tab_active");
        assertTrue(shows("Intake piece 2"));
    }

    /** An owned piece is listed for sale; with the free slots full, a premium listing. */
    @Test
    public void sellPiece() {
        toIntakePieces();
        tapTile(0);
        step("tap:marketplace_sell_increment_btn");
        step("tap:marketplace_sell_increment_btn");
        assertEquals("3", ((TextView) host.find(host.screen(), "marketplace_sell_amount")).getText().toString());
        step("tap:marketplace_sell_btn");
        assertEquals(0, MarketplaceRoutes.count(host.server, "Player1", false, 1101));
        MarketplaceRoutes.list(host.server, "Player1", 1103, 2);
        MarketplaceRoutes.list(host.server, "Player1", 1103, 2);
        tapTile(1);
        step("tap:marketplace_sell_btn");
        step("tap:marketplace_place_premium_listing_btn");
        assertEquals(0, MarketplaceRoutes.count(host.server, "Player1", false, 1102));
        assertEquals(10, GarageRoutes.bank(host.server, "Player1")[1]);
    }

    /**
     * Listing a piece refused, with the listing slots then the premium used on another device: the server's
     * reason shows once and the sell dialog, then the maxed-listings dialog, stays open.
     */
    @Test
    public void sellPieceRefused() {
        toIntakePieces();
        tapTile(0);
        for (int i = 0; i < 3; i++) MarketplaceRoutes.list(host.server, "Player1", 1103, 2);
        step("tap:marketplace_sell_btn");
        assertEquals(1, java.util.Collections.frequency(host.texts(), "All your listing slots are in use."));
        step("tap:OK");
        assertTrue(host.runUntil(() -> host.shows("marketplace_sell_btn"), 10));
        step("back");
        // The day's free bid, then 5 premium a bid: 5 of 20 premium are left.
        for (int i = 0; i < 4; i++) {
            MarketplaceRoutes.list(host.server, "Rival", 1201, 1);
            assertEquals(null, MarketplaceRoutes.bid(host.server, "Player1", 1201, 1));
        }
        tapTile(0);
        step("tap:marketplace_sell_btn");
        step("tap:marketplace_place_premium_listing_btn");
        assertEquals(1, java.util.Collections.frequency(host.texts(), "You don't have enough premium."));
        step("tap:OK");
        assertTrue(host.runUntil(() -> host.shows("marketplace_place_premium_listing_btn"), 10));
        assertEquals(1, MarketplaceRoutes.count(host.server, "Player1", false, 1101));
    }

    /**
     * A bid below the minimum is refused with the server's reason, shown once; it costs
     * nothing, so the day's free bid then buys.
     */
    @Test
    public void bidOnPiece() {
        MarketplaceRoutes.list(host.server, "Rival", 1103, 4);
        toIntakePieces();
        tapTile(2);
        assertEquals("4", ((TextView) host.find(host.screen(), "marketplace_bid_amount")).getText().toString());
        step("tap:marketplace_bid_decrement_btn");
        step("tap:marketplace_bid_place_btn");
        assertEquals(1, java.util.Collections.frequency(host.texts(), "Your bid is below every seller's minimum bid."));
        assertEquals(0, MarketplaceRoutes.count(host.server, "Player1", false, 1103));
        step("back");
        step("tap:marketplace_bid_place_btn");
        assertTrue(shows("BOUGHT FOR X HATCH CRATES"));
        assertEquals(1, MarketplaceRoutes.count(host.server, "Player1", false, 1103));
        assertEquals(6, MarketplaceRoutes.count(host.server, "Player1", true, HATCH));
        assertEquals(20, GarageRoutes.bank(host.server, "Player1")[1]);
    }

    /** A bid made once the day's free bid is used: the bid costs premium. */
    @Test
    public void premiumBidOnPiece() {
        MarketplaceRoutes.list(host.server, "Rival", 1103, 4);
        MarketplaceRoutes.list(host.server, "Rival", 1201, 1);
        assertEquals(null, MarketplaceRoutes.bid(host.server, "Player1", 1201, 1));
        toIntakePieces();
        tapTile(2);
        step("tap:marketplace_bid_place_btn");
        step("tap:marketplace_bid_place_premium_btn");
        assertTrue(shows("BOUGHT FOR X HATCH CRATES"));
        assertEquals(1, MarketplaceRoutes.count(host.server, "Player1", false, 1103));
        assertEquals(6, MarketplaceRoutes.count(host.server, "Player1", true, HATCH));
        assertEquals(15, GarageRoutes.bank(host.server, "Player1")[1]);
    }
}
