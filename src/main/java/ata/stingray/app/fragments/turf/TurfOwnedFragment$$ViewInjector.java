/*
 * Copies the twelve views of the owned-turf layout into TurfOwnedFragment's fields, casting each
 * to its field's type, and reset nulls the same fields. Unlike the wall-post binder it attaches no
 * listeners; the fragment wires the collect button itself after binding.
 */
package ata.stingray.app.fragments.turf;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.StyledTextView;

import butterknife.Views;

public class TurfOwnedFragment$$ViewInjector {
  /**
   * Each cast is checked at run time, so a layout id whose view is of another class fails here
   * with a ClassCastException rather than later in the fragment.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.turf.TurfOwnedFragment target, Object source) {
    target.turfName = (StyledTextView) finder.findById(source, ata.stingray.R.id.turf_owned_title);
    target.container = (FrameLayout) finder.findById(source, ata.stingray.R.id.turf_owned_container);
    target.playerName = (StyledTextView) finder.findById(source, ata.stingray.R.id.turf_owned_player_name);
    target.playerAvatar = (ImageView) finder.findById(source, ata.stingray.R.id.turf_owned_player_avatar);
    target.playerLevel = (StyledTextView) finder.findById(source, ata.stingray.R.id.turf_owned_player_level);
    target.playerRespect = (StyledTextView) finder.findById(source, ata.stingray.R.id.turf_owned_player_respect);
    target.playerCar = (ImageView) finder.findById(source, ata.stingray.R.id.turf_owned_player_car);
    target.carDescription = (CarDescriptionView) finder.findById(source, ata.stingray.R.id.turf_owned_player_car_description);
    target.record = (TextView) finder.findById(source, ata.stingray.R.id.turf_owned_record);
    target.earnings = (TextView) finder.findById(source, ata.stingray.R.id.turf_owned_cash);
    target.maxEarnings = (TextView) finder.findById(source, ata.stingray.R.id.turf_owned_max_cash);
    target.collectButton = (LinearLayout) finder.findById(source, ata.stingray.R.id.turf_owned_collect_btn);
  }

  /**
   * Must clear every field that inject sets so no view of the old layout is held; a binding added
   * to inject needs its line here too.
   */
  public static void reset(ata.stingray.app.fragments.turf.TurfOwnedFragment target) {
    target.turfName = null;
    target.container = null;
    target.playerName = null;
    target.playerAvatar = null;
    target.playerLevel = null;
    target.playerRespect = null;
    target.playerCar = null;
    target.carDescription = null;
    target.record = null;
    target.earnings = null;
    target.maxEarnings = null;
    target.collectButton = null;
  }
}
