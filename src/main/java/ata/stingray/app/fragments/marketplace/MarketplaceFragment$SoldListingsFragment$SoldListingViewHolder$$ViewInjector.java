/*
 * Binds the views of one sold-listing row onto its holder. Besides the icon, title, price and date
 * shared with other rows, it finds the buyer's name, the collect button and the collect price,
 * casting each to its field's type. Reset nulls all seven fields so the holder releases the row's
 * views.
 */
package ata.stingray.app.fragments.marketplace;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class MarketplaceFragment$SoldListingsFragment$SoldListingViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.marketplace.MarketplaceFragment.SoldListingsFragment.SoldListingViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.listing_icon);
    target.icon = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.listing_title);
    target.title = (android.widget.TextView) view;
    view = finder.findById(source, R.id.listing_price);
    target.price = (android.widget.TextView) view;
    view = finder.findById(source, R.id.listing_expire_date);
    target.expireDate = (android.widget.TextView) view;
    view = finder.findById(source, R.id.listing_buyer_name);
    target.buyerName = (android.widget.TextView) view;
    // The collect button is an ImageButton and the collect price is a separate TextView, so the
    // sold row layout must contain both ids.
    view = finder.findById(source, R.id.listing_collect_button);
    target.collectButton = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.listing_collect_price);
    target.collectPrice = (android.widget.TextView) view;
  }

  public static void reset(ata.stingray.app.fragments.marketplace.MarketplaceFragment.SoldListingsFragment.SoldListingViewHolder target) {
    target.icon = null;
    target.title = null;
    target.price = null;
    target.expireDate = null;
    target.buyerName = null;
    target.collectButton = null;
    target.collectPrice = null;
  }
}
