/*
 * Binds the car select dialog's pager and page indicator fields by looking up their ids in the
 * given source and casting. If a view of another type has that id, the cast throws. The reset
 * method nulls both fields again.
 */
package ata.stingray.app.fragments.garage;

import android.support.v4.view.ViewPager;
import android.view.View;

import ata.stingray.R;

import butterknife.Views;

import com.viewpagerindicator.CirclePageIndicator;

public class CarSelectDialogFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.CarSelectDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.car_select_pager);
    target.pager = (ViewPager) view;
    view = finder.findById(source, R.id.car_select_page_indicator);
    target.pageIndicator = (CirclePageIndicator) view;
  }

  public static void reset(ata.stingray.app.fragments.garage.CarSelectDialogFragment target) {
    target.pager = null;
    target.pageIndicator = null;
  }
}
