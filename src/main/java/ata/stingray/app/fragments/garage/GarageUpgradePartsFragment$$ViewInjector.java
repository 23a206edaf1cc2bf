/*
 * Binds the upgrade-parts screen's views. inject finds each view by resource id in the source,
 * casts it to the field's type and stores it on the target, and reset nulls the same five fields.
 * Neither method attaches listeners.
 */
package ata.stingray.app.fragments.garage;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Views;

// Generated code from Butter Knife. Do not modify!
public class GarageUpgradePartsFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageUpgradePartsFragment target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_parts_pager);
    target.viewPager = (ViewPager) view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_tab_pieces);
    target.piecesTabButton = (FrameLayout) view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_tab_pieces_badge);
    target.piecesTabBadge = (TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_parts_tutorial_arrow);
    target.partsTutorialArrow = (ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_inventory_tutorial_arrow);
    target.inventoryTutorialArrow = (ImageView) view;
  }

  /**
   * Must match the fields set in inject so that no view reference outlives the layout.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageUpgradePartsFragment target) {
    target.viewPager = null;
    target.piecesTabButton = null;
    target.piecesTabBadge = null;
    target.partsTutorialArrow = null;
    target.inventoryTutorialArrow = null;
  }
}
