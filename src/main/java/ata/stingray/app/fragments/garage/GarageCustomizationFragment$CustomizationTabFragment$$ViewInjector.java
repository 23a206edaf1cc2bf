/*
 * Binds the single pager field of the shared paged tab base class and clears it; subclasses rely
 * on it being set before they attach their adapter.
 */
package ata.stingray.app.fragments.garage;

import android.support.v4.view.ViewPager;
import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class GarageCustomizationFragment$CustomizationTabFragment$$ViewInjector {
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.garage.GarageCustomizationFragment.CustomizationTabFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_customization_tab_pager);
    target.pager = (ViewPager) view;
  }

  public static void reset(ata.stingray.app.fragments.garage.GarageCustomizationFragment.CustomizationTabFragment target) {
    target.pager = null;
  }
}
