/*
 * Binds each view of one car grid cell to its holder field, and reset clears them again. inject
 * looks up every id through the finder from the same source and casts the result to the field's
 * widget type. The holder constructor calls this once for each newly inflated cell, so the fields
 * are filled before getView reads any of them. reset nulls all fourteen fields, so the holder no
 * longer holds references to the cell's views.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class CarSelectGridFragment$CarSelectGridAdapter$ItemViewHolder$$ViewInjector {
  /**
   * Each lookup is cast to a specific widget class, so the layout must give every id a view of
   * that kind, or the cast fails when the cell is inflated.
   */
  public static void inject(Views.Finder finder, final CarSelectGridFragment.CarSelectGridAdapter.ItemViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.car_select_active_bg);
    target.activeBackground = (ImageView) view;
    view = finder.findById(source, R.id.car_select_name);
    target.name = (TextView) view;
    view = finder.findById(source, R.id.car_select_icon);
    target.icon = (ImageView) view;
    view = finder.findById(source, R.id.car_select_description_pp);
    target.descriptionPP = (TextView) view;
    view = finder.findById(source, R.id.car_select_description_tier);
    target.desctiptionTier = (TextView) view;
    view = finder.findById(source, R.id.car_select_description_container);
    target.descriptionContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.car_select_crates);
    target.crates = (ImageView) view;
    view = finder.findById(source, R.id.car_select_components_badge);
    target.partsBadge = (TextView) view;
    view = finder.findById(source, R.id.car_select_locked_crates);
    target.lockedCrates = (ImageView) view;
    view = finder.findById(source, R.id.car_select_locked_overlay);
    target.lockedOverlay = (ImageView) view;
    view = finder.findById(source, R.id.car_select_restricted_overlay);
    target.restrictedBackground = (ImageView) view;
    view = finder.findById(source, R.id.car_select_restricted);
    target.restrictedOverlay = (TextView) view;
    view = finder.findById(source, R.id.car_select_coming_soon);
    target.comingSoon = (TextView) view;
    view = finder.findById(source, R.id.car_select_buy_car);
    target.buyCar = (ImageView) view;
  }

  /**
   * Nulls the same fields in the same order that inject fills them.
   */
  public static void reset(CarSelectGridFragment.CarSelectGridAdapter.ItemViewHolder target) {
    target.activeBackground = null;
    target.name = null;
    target.icon = null;
    target.descriptionPP = null;
    target.desctiptionTier = null;
    target.descriptionContainer = null;
    target.crates = null;
    target.partsBadge = null;
    target.lockedCrates = null;
    target.lockedOverlay = null;
    target.restrictedBackground = null;
    target.restrictedOverlay = null;
    target.comingSoon = null;
    target.buyCar = null;
  }
}
