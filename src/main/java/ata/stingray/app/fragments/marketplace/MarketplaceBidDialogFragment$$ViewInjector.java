/*
 * Binds the bid dialog's layout views to the fragment. inject looks up each id through the given
 * finder, casts the result to the field's widget type and stores it on the target. For the two
 * premium-flow buttons and the place, decrement and increment buttons, it also sets a click
 * listener that forwards to a method on the target. reset clears every field that inject stored,
 * so the fragment stops holding views after its view hierarchy is gone.
 */
package ata.stingray.app.fragments.marketplace;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StyledButton;

import butterknife.Views;

public class MarketplaceBidDialogFragment$$ViewInjector {
  /**
   * source is whatever the finder searches, such as the inflated root view. target is final so the
   * anonymous listeners below can capture it. Each cast throws ClassCastException if the layout
   * declares a different widget type under that id.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.marketplace.MarketplaceBidDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.marketplace_bid_title);
    target.title = (TextView) view;
    view = finder.findById(source, R.id.marketplace_bid_subtitle);
    target.subtitle = (TextView) view;
    view = finder.findById(source, R.id.marketplace_bid_amount_layout);
    target.regularBidLayout = (LinearLayout) view;
    view = finder.findById(source, R.id.marketplace_bid_amount);
    target.amount = (TextView) view;
    view = finder.findById(source, R.id.marketplace_bid_premium_confirmation_layout);
    target.premiumBidLayout = (LinearLayout) view;
    view = finder.findById(source, R.id.marketplace_bid_place_premium_btn);
    target.placePremiumBidButton = (StyledButton) view;
    // The listener is set on the same view just stored in placePremiumBidButton, so one lookup
    // serves both the field and the click wiring.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onPlacePremiumBid();
        }
      });
    view = finder.findById(source, R.id.marketplace_bid_wait_btn);
    target.waitBidButton = (StyledButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onWait();
        }
      });
    view = finder.findById(source, R.id.marketplace_bid_crate_count);
    target.crateCount = (TextView) view;
    view = finder.findById(source, R.id.marketplace_bid_crate_type);
    target.crateType = (TextView) view;
    view = finder.findById(source, R.id.marketplace_bid_item_name);
    target.itemName = (TextView) view;
    view = finder.findById(source, R.id.marketplace_bid_item_type);
    target.itemType = (TextView) view;
    view = finder.findById(source, R.id.marketplace_bid_item_detail);
    target.itemDetail = (TextView) view;
    view = finder.findById(source, R.id.marketplace_bid_component_name);
    target.componentName = (TextView) view;
    // The place, decrement and increment buttons are never stored on the target; they only get a
    // click listener, which is why reset does not mention them.
    view = finder.findById(source, R.id.marketplace_bid_place_btn);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onPlaceBid();
        }
      });
    view = finder.findById(source, R.id.marketplace_bid_decrement_btn);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onDecrementBid();
        }
      });
    view = finder.findById(source, R.id.marketplace_bid_increment_btn);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onIncrementBid();
        }
      });
  }

  /**
   * Nulls exactly the thirteen fields set in inject. A field added to inject must also be added
   * here, or the fragment keeps a reference to a view it no longer shows.
   */
  public static void reset(ata.stingray.app.fragments.marketplace.MarketplaceBidDialogFragment target) {
    target.title = null;
    target.subtitle = null;
    target.regularBidLayout = null;
    target.amount = null;
    target.premiumBidLayout = null;
    target.placePremiumBidButton = null;
    target.waitBidButton = null;
    target.crateCount = null;
    target.crateType = null;
    target.itemName = null;
    target.itemType = null;
    target.itemDetail = null;
    target.componentName = null;
  }
}
