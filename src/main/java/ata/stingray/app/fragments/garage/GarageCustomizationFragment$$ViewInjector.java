/*
 * Binds the main customization fragment's nine view fields to the views with matching ids in an
 * inflated layout, and clears them again. inject casts each found view to the declared type of its
 * field, so the layout must use those widget classes at those ids or a ClassCastException follows.
 * reset sets the same nine fields back to null.
 */
package ata.stingray.app.fragments.garage;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.StyledButton;
import ata.stingray.widget.StyledTextView;

import butterknife.Views;

public class GarageCustomizationFragment$$ViewInjector {
  /**
   * Reached through Views.inject(this, view) in the fragment's onViewCreated, where source is the
   * inflated root view that the finder searches.
   */
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.garage.GarageCustomizationFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_customization_description);
    target.descriptionView = (TextView) view;
    view = finder.findById(source, R.id.garage_customization_buy_button);
    target.buyButton = (StyledButton) view;
    view = finder.findById(source, R.id.garage_customization_buy_cash_cost);
    target.buyCashCost = (StyledTextView) view;
    view = finder.findById(source, R.id.garage_customization_buy_premium_cost);
    target.buyPremiumCost = (StyledTextView) view;
    view = finder.findById(source, R.id.car_stat_description);
    target.carDesctiption = (CarDescriptionView) view;
    view = finder.findById(source, R.id.garage_customization_pager);
    target.viewPager = (ViewPager) view;
    view = finder.findById(source, R.id.garage_customization_color_tab);
    target.colorTab = (TextView) view;
    view = finder.findById(source, R.id.garage_customization_rims_tab);
    target.rimsTab = (TextView) view;
    view = finder.findById(source, R.id.garage_customization_decals_tab);
    target.decalsTab = (TextView) view;
  }

  /**
   * Dropping these references lets the fragment stop holding a destroyed view hierarchy, and the
   * fields stay null until inject runs again.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageCustomizationFragment target) {
    target.descriptionView = null;
    target.buyButton = null;
    target.buyCashCost = null;
    target.buyPremiumCost = null;
    target.carDesctiption = null;
    target.viewPager = null;
    target.colorTab = null;
    target.rimsTab = null;
    target.decalsTab = null;
  }
}
