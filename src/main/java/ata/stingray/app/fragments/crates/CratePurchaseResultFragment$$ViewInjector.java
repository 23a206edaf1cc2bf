/*
 * Binds the four reward views of CratePurchaseResultFragment by resource id and casts each one to
 * its field type. It runs the parent fragment's injector first, so the inherited fields are bound
 * as well. reset clears the same fields and then the parent's.
 */
package ata.stingray.app.fragments.crates;

import android.view.View;

import butterknife.Views;

public class CratePurchaseResultFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.crates.CratePurchaseResultFragment target, Object source) {
    // Parent views are bound before this class's own fields.
    ata.stingray.app.fragments.crates.CrateRewardFragment$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findById(source, ata.stingray.R.id.reward_car_container);
    target.carContainer = (android.view.ViewGroup) view;
    view = finder.findById(source, ata.stingray.R.id.reward_car);
    target.car = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.reward_car_name);
    target.carName = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.reward_crate);
    target.crate = (android.widget.ImageView) view;
  }

  /**
   * Nulls the view fields after the parent's reset has cleared its own.
   */
  public static void reset(ata.stingray.app.fragments.crates.CratePurchaseResultFragment target) {
    ata.stingray.app.fragments.crates.CrateRewardFragment$$ViewInjector.reset(target);
    target.carContainer = null;
    target.car = null;
    target.carName = null;
    target.crate = null;
  }
}
