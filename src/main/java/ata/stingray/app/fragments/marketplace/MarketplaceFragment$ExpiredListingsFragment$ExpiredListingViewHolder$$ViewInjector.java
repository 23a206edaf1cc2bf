/*
 * Binds the views of one expired-listing row onto its holder: icon, title, price, a remove button
 * and a relist button. Each is looked up by id in the source through the finder and cast to its
 * field's type, and reset nulls the same five fields.
 */
package ata.stingray.app.fragments.marketplace;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class MarketplaceFragment$ExpiredListingsFragment$ExpiredListingViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.marketplace.MarketplaceFragment.ExpiredListingsFragment.ExpiredListingViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.listing_icon);
    target.icon = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.listing_title);
    target.title = (android.widget.TextView) view;
    view = finder.findById(source, R.id.listing_price);
    target.price = (android.widget.TextView) view;
    view = finder.findById(source, R.id.listing_remove_button);
    target.removeButton = (android.widget.ImageButton) view;
    // Of these rows, only the expired row has a relist button, so its layout needs this id as well
    // as the ids it shares with other rows.
    view = finder.findById(source, R.id.listing_relist_button);
    target.relistButton = (android.widget.Button) view;
  }

  public static void reset(ata.stingray.app.fragments.marketplace.MarketplaceFragment.ExpiredListingsFragment.ExpiredListingViewHolder target) {
    target.icon = null;
    target.title = null;
    target.price = null;
    target.removeButton = null;
    target.relistButton = null;
  }
}
