/*
 * Binds the views of one active-listing row onto its holder. Inject finds the icon, title, price,
 * expiry text and remove button by id in the source and casts each onto the holder's field, and
 * reset nulls all five.
 */
package ata.stingray.app.fragments.marketplace;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class MarketplaceFragment$ActiveListingsFragment$ActiveListingViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.marketplace.MarketplaceFragment.ActiveListingsFragment.ActiveListingViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.listing_icon);
    target.icon = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.listing_title);
    target.title = (android.widget.TextView) view;
    view = finder.findById(source, R.id.listing_price);
    target.price = (android.widget.TextView) view;
    view = finder.findById(source, R.id.listing_expire_date);
    target.expireDate = (android.widget.TextView) view;
    view = finder.findById(source, R.id.listing_remove_button);
    // The remove button is cast to ImageButton, so the row layout's view with this id must be an
    // ImageButton or inject throws a ClassCastException.
    target.removeButton = (android.widget.ImageButton) view;
  }

  public static void reset(ata.stingray.app.fragments.marketplace.MarketplaceFragment.ActiveListingsFragment.ActiveListingViewHolder target) {
    target.icon = null;
    target.title = null;
    target.price = null;
    target.expireDate = null;
    target.removeButton = null;
  }
}
