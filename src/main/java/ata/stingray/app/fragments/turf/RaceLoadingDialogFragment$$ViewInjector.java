/*
 * Binds the race loading layout's circle, tip and continue views onto the fields of a
 * RaceLoadingDialogFragment, hooks the continue view's click to the fragment's race start, and
 * lets reset clear those references again.
 */
package ata.stingray.app.fragments.turf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class RaceLoadingDialogFragment$$ViewInjector {
  public static void inject(final Views.Finder finder, final ata.stingray.app.fragments.turf.RaceLoadingDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.race_loading_circle);
    target.loadingCircle = (ImageView) view;
    view = finder.findById(source, R.id.race_loading_tip);
    target.loadingTip = (TextView) view;
    view = finder.findById(source, R.id.race_loading_continue);
    target.continueButton = (TextView) view;
    // The view variable still holds the continue view at this point, so the listener goes on it,
    // and a tap takes the same path as a RaceLoadedEvent.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onStartRace();
        }
      });
  }

  /**
   * Nulling the fields drops the fragment's hold on views that are no longer shown.
   */
  public static void reset(ata.stingray.app.fragments.turf.RaceLoadingDialogFragment target) {
    target.loadingCircle = null;
    target.loadingTip = null;
    target.continueButton = null;
  }
}
