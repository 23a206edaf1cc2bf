/*
 * Exercises the store from the turf map: cash and crate buys paid in premium, buys the server
 * refuses, the premium tab's products, a paid purchase through StandInBillingService, and the jump
 * to the premium tab when funds run short. Each test starts a new Host and reaches the map without
 * naming a user. Results are read from on-screen texts, the server's request log and, for billing,
 * the result that Robolectric's ShadowActivity hands back to the game. buy finds a row by a text
 * it shows and taps the buy_btn next to it, so row texts are how tests pick items.
 */
package ata.stingray.app.fragments.common;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.vending.billing.StandInBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import ata.host.Host;
import ata.host.HostAccountManager;
import ata.host.MarketplaceRoutes;
import ata.host.SocialRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store jobs from the turf map; the player starts with 1000 cash and 20 premium. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAccountManager.class, qualifiers = Host.QUALIFIERS)
public class StoreJobsTest {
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

    /** Taps the buy button of the store row that shows this text. */
    private void buy(String rowText) {
        // Every row has a buy_btn, so the search is limited to the parent of the view that shows
        // the text.
        View row = host.find(host.screen(), rowText);
        assertNotNull("no row " + rowText + " in " + host.texts(), row);
        host.tap(host.find((View) row.getParent(), "buy_btn"));
        host.settle();
    }

    private boolean continueShown() {
        // The continue button can exist while hidden; isShown is true only when the view and all
        // of its ancestors are visible.
        View v = host.find(host.screen(), "store_success_dialog_continue_btn");
        return v != null && v.isShown();
    }

    private boolean shows(final String text) {
        // Waits rather than checking once, because balances change only after the server answers.
        return host.runUntil(() -> host.texts().contains(text), 10);
    }

    @Test
    public void buyCashWithPremiumRefusedWhenShort() throws Exception {
        host.tap("statusbar_cash_container");
        host.settle();
        // The $2500 bag is cash item 1: cash goes from 1000 to 3500 and premium from 20 to 15, so
        // it costs 5 premium.
        buy("A bag of $2500");
        assertTrue(host.server.log().contains("POST /store/cash/1 200"));
        assertTrue(host.texts().toString(), shows("3500"));
        assertTrue(shows("15"));

        // With 15 premium left, the $40000 bag gets a notice mentioning 45 premium, and no
        // /store/cash/3 request is sent.
        buy("A bag of $40000");
        assertTrue(host.texts().toString(), shows("45 premium"));
        assertFalse(host.server.log().toString().contains("/store/cash/3"));
    }

    /** Buys the server refuses (the premium was spent on another device) show its reason once. */
    @Test
    public void refusedBuysShowTheServersReasonOnce() throws Exception {
        host.tap("statusbar_cash_container");
        host.settle();
        // Marketplace bids: the day's first is free, then 5 premium each; 5 of 20 premium are left.
        SocialRoutes.addPlayer(host.server, "Rival");
        for (int i = 0; i < 4; i++) {
            MarketplaceRoutes.list(host.server, "Rival", 1201, 1);
            assertNull(MarketplaceRoutes.bid(host.server, "Player1", 1201, 1));
        }
        // The client's premium is out of date, so the buy is sent and the server answers 400.
        buy("A bag of $12000");
        assertTrue(host.server.log().contains("POST /store/cash/2 400"));
        assertEquals(1, Collections.frequency(host.texts(), "Not enough premium."));
        // Closing the notice with OK must bring the store back with its crates button.
        host.tap("OK");
        assertTrue(host.runUntil(() -> host.shows("crates_btn"), 10));
        host.tap("crates_btn");
        host.settle();
        buy("Parts for the Starter Hatch");
        assertTrue(host.server.log().contains("POST /store/crates/1 400"));
        // The count stays at one after a second refusal, so notices do not pile up.
        assertEquals(1, Collections.frequency(host.texts(), "Not enough premium."));
    }

    @Test
    public void buyCratesWithPremium() throws Exception {
        host.tap("statusbar_cash_container");
        host.settle();
        host.tap("crates_btn");
        host.settle();
        buy("Parts for the Starter Hatch");
        // Crate item 1 is paid in premium, which then shows as 10.
        assertTrue(host.server.log().contains("POST /store/crates/1 200"));
        assertTrue(host.texts().toString(), shows("Crates for your Hatch!"));
        assertTrue(shows("10"));
    }

    @Test
    public void premiumTabListsTheAppsPlayProducts() throws Exception {
        host.tap("statusbar_premium_container");
        host.settle();
        assertTrue(host.texts().toString(), shows("$0.99"));
        assertTrue(host.texts().contains("$4.99"));
        assertTrue(host.texts().contains("$14.99"));
        assertTrue(host.texts().contains("1000 premium to spend in the game"));

        // Without setPaidForTest the purchase ends in "Try again later", and nothing is reported
        // to /android/purchase_product.
        buy("$0.99");
        assertTrue(host.texts().toString(), shows("Try again later"));
        assertFalse(host.server.log().toString().contains("/android/purchase_product"));
        host.tap("Close");
        host.settle();
        // Closing leaves premium at the starting 20.
        assertTrue(host.texts().toString(), host.texts().contains("20"));
    }

    @Test
    public void paidPremiumPurchaseIsProvisionedAndConsumed() throws Exception {
        // Set before tapping buy so that this purchase takes the paid path, unlike the premium-tab
        // test.
        StandInBillingService.setPaidForTest(true);
        host.tap("statusbar_premium_container");
        host.settle();
        buy("$4.99");
        // The Play Store's buy screen returns its result to the game.
        Activity game = host.top();
        // The buy started an IntentSender for a result; its request code is sent back with
        // RESULT_OK and the service's purchase data.
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        assertNotNull(request);
        Intent result = StandInBillingService.lastPurchaseResult();
        shadowOf(game).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
        assertTrue(host.runUntil(() -> host.server.log().contains("POST /android/purchase_product 200"), 10));
        // The success dialog shows the 300 premium of the $4.99 product once the server has
        // provisioned it.
        assertTrue(host.texts().toString(), host.runUntil(() -> continueShown() && host.texts().contains("300"), 20));
        // After provisioning, the service must no longer hold this purchase, so it has been
        // consumed.
        assertFalse(StandInBillingService.holds(result.getStringExtra("INAPP_PURCHASE_DATA")));
        host.tap("store_success_dialog_continue_btn");
        host.settle();
        // 20 starting premium plus 300 bought gives 320 once the dialog is closed.
        assertTrue(shows("320"));
    }

    @Test
    public void insufficientFundsLeadsToThePremiumTab() throws Exception {
        host.tap("statusbar_cash_container");
        host.settle();
        host.tap("crates_btn");
        host.settle();
        buy("Parts for the Street Coupe");
        // The Coupe's parts cost more premium than the player holds, so a shortfall notice
        // mentioning 10 premium appears.
        assertTrue(host.texts().toString(), shows("10 premium"));
        host.tap("insufficient_funds_visit_store_btn");
        host.settle();
        ViewPager pager = (ViewPager) host.find(host.screen(), "store_view_pager");
        // The pager index is compared with PREMIUM's ordinal, so pages must follow StoreState's
        // enum order.
        assertEquals(StoreFragment.StoreState.PREMIUM.ordinal(), pager.getCurrentItem());
        assertTrue(host.texts().toString(), shows("$4.99"));
    }
}
