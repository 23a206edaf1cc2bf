/*
 * Binds and clears the color tab's seven view fields: the touch-consuming container, the cash and
 * premium cost labels and icons, and the two color grids. container is kept as a plain View with
 * no cast, while every other lookup is cast to the widget type of its field.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageCustomizationFragment$ColorFragment$$ViewInjector {
  /**
   * Runs from Views.inject in ColorFragment.onViewCreated, before the two grids receive their
   * adapters, so the grid fields must be set by then.
   */
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.garage.GarageCustomizationFragment.ColorFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_customization_color_container);
    target.container = view;
    view = finder.findById(source, R.id.garage_customization_cash_color_cost);
    target.cashColorCost = (TextView) view;
    view = finder.findById(source, R.id.garage_customization_cash_color_icon);
    target.cashColorIcon = (ImageView) view;
    view = finder.findById(source, R.id.garage_customization_premium_color_cost);
    target.premiumColorCost = (TextView) view;
    view = finder.findById(source, R.id.garage_customization_premium_color_icon);
    target.premiumColorIcon = (ImageView) view;
    view = finder.findById(source, R.id.garage_customization_cash_colors);
    target.cashColorsGrid = (GridView) view;
    view = finder.findById(source, R.id.garage_customization_premium_colors);
    target.premiumColorsGrid = (GridView) view;
  }

  public static void reset(ata.stingray.app.fragments.garage.GarageCustomizationFragment.ColorFragment target) {
    target.container = null;
    target.cashColorCost = null;
    target.cashColorIcon = null;
    target.premiumColorCost = null;
    target.premiumColorIcon = null;
    target.cashColorsGrid = null;
    target.premiumColorsGrid = null;
  }
}
