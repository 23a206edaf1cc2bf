/*
 * Fills a part-list header holder's name and description text views by id, and nulls them in
 * reset.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageUpgradePiecesFragment$PartAdapter$HeaderViewHolder$$ViewInjector {
  /**
   * The two views are found under the header row's root passed as source, and cast to TextView.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageUpgradePiecesFragment.PartAdapter.HeaderViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_upgrade_subcategory_name);
    target.name = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_subcategory_description);
    target.description = (TextView) view;
  }

  /**
   * Clearing both fields lets a discarded header row release its views.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageUpgradePiecesFragment.PartAdapter.HeaderViewHolder target) {
    target.name = null;
    target.description = null;
  }
}
