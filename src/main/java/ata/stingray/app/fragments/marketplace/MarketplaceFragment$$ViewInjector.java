/*
 * Fills the marketplace fragment's pager and its three tab containers by looking each id up in the
 * source through the finder and casting the view to the field's type. Reset nulls those four
 * fields, so the fragment stops holding views from a destroyed layout.
 */
package ata.stingray.app.fragments.marketplace;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class MarketplaceFragment$$ViewInjector {
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.marketplace.MarketplaceFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.marketplace_pager);
    target.viewPager = (android.support.v4.view.ViewPager) view;
    view = finder.findById(source, R.id.marketplace_tab_expired);
    target.expiredTab = (android.widget.FrameLayout) view;
    view = finder.findById(source, R.id.marketplace_tab_active);
    target.activeTab = (android.widget.FrameLayout) view;
    view = finder.findById(source, R.id.marketplace_tab_sold);
    target.soldTab = (android.widget.FrameLayout) view;
  }

  public static void reset(ata.stingray.app.fragments.marketplace.MarketplaceFragment target) {
    target.viewPager = null;
    target.expiredTab = null;
    target.activeTab = null;
    target.soldTab = null;
  }
}
