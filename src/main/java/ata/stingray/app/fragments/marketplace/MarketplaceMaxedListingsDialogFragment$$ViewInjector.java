/*
 * Binds MarketplaceMaxedListingsDialogFragment's view fields to views found under a source by
 * resource id, and connects its two buttons to the fragment's handlers. inject needs the layout
 * holding these ids to exist. reset drops the stored view references.
 */
package ata.stingray.app.fragments.marketplace;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StyledButton;

import butterknife.Views;

public class MarketplaceMaxedListingsDialogFragment$$ViewInjector {
  /**
   * Each findById result is cast to the field's type. A view with a matching id but a different
   * class fails here with ClassCastException.
   */
  public static void inject(Views.Finder finder, final MarketplaceMaxedListingsDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.dialog_close_btn);
    target.closeButton = (StyledButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onClose();
        }
      }
    );
    view = finder.findById(source, R.id.marketplace_maxed_listings_title);
    target.title = (TextView) view;
    view = finder.findById(source, R.id.marketplace_place_premium_listing_btn);
    target.placePremiumListingButton = (StyledButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onPlacePremiumListing();
        }
      }
    );
  }

  public static void reset(MarketplaceMaxedListingsDialogFragment target) {
    target.closeButton = null;
    target.title = null;
    target.placePremiumListingButton = null;
  }
}
