/*
 * Binds the garage upgrade fragment's three view fields to views looked up by id in a source view,
 * and sets them back to null in reset; the fragment calls Views.inject in onViewCreated to run the
 * binding.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.widget.CarDescriptionView;

import butterknife.Views;

public class GarageUpgradeFragment$$ViewInjector {
  /**
   * Each found view is cast straight to the field's type, so the layout must give these ids an
   * ImageView, a CarDescriptionView and an ImageView.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageUpgradeFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_upgrade_header_bg);
    target.header = (ImageView)view;
    view = finder.findById(source, R.id.garage_upgrade_car_description);
    target.carDescription = (CarDescriptionView)view;
    view = finder.findById(source, R.id.garage_upgrade_background_cover);
    target.backgroundOverlay = (ImageView)view;
  }

  public static void reset(ata.stingray.app.fragments.garage.GarageUpgradeFragment target) {
    target.header = null;
    target.carDescription = null;
    target.backgroundOverlay = null;
  }
}
