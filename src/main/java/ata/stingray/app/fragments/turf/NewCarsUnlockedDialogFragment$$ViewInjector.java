/*
 * Binds a NewCarsUnlockedDialogFragment to its layout: inject stores the description text view and
 * the cars image view in the fragment and sends clicks on the continue button to onContinue. reset
 * nulls the two view fields and leaves the listener in place.
 */
package ata.stingray.app.fragments.turf;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class NewCarsUnlockedDialogFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.turf.NewCarsUnlockedDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.unlock_car_description);
    target.descriptionView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.unlock_car_image);
    target.carsView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.unlock_car_continue_btn);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View view) {
          target.onContinue();
        }
      });
  }

  public static void reset(ata.stingray.app.fragments.turf.NewCarsUnlockedDialogFragment target) {
    target.descriptionView = null;
    target.carsView = null;
  }
}
