/*
 * Binds the one text view that says there are no active listings onto the header holder, and reset
 * nulls it. Inject must run on the inflated header before anything reads the field.
 */
package ata.stingray.app.fragments.marketplace;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class MarketplaceFragment$ActiveListingsFragment$ActiveListingHeaderViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.marketplace.MarketplaceFragment.ActiveListingsFragment.ActiveListingHeaderViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.marketplace_listings_no_active);
    target.noActiveListings = (android.widget.TextView) view;
  }

  public static void reset(ata.stingray.app.fragments.marketplace.MarketplaceFragment.ActiveListingsFragment.ActiveListingHeaderViewHolder target) {
    target.noActiveListings = null;
  }
}
