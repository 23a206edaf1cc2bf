/*
 * Looks up the name and description text views of one inventory header row inside source and
 * stores them on the holder; reset clears both fields.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageInventoryFragment$GarageInventoryAdapter$HeaderViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageInventoryFragment.GarageInventoryAdapter.HeaderViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_upgrade_subcategory_name);
      target.name = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_subcategory_description);
      target.description = (TextView) view;
  }

  /**
   * The holder has no other view fields, so after reset it holds no view references.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageInventoryFragment.GarageInventoryAdapter.HeaderViewHolder target) {
    target.name = null;
    target.description = null;
  }
}
