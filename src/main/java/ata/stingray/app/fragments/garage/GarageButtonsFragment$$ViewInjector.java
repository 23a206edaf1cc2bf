/*
 * Binds eight views of the garage buttons layout into GarageButtonsFragment fields and wires four
 * click listeners to its handlers; reset nulls every bound field.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;

import butterknife.Views;

public class GarageButtonsFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageButtonsFragment target, Object source) {
    View view;
    // The choose-car button opens the car selection through onChooseCar.
    view = finder.findById(source, ata.stingray.R.id.garage_buttons_choose_car);
    target.chooseCarButton = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onChooseCar();
        }
      }
    );
    view = finder.findById(source, ata.stingray.R.id.garage_cars_badge);
    target.carsBadge = (ata.stingray.widget.StyledTextView) view;
    // The plain upgrade button and the notify variant bound below both lead to
    // displayUpgradeFragment; the fragment shows one or the other depending on the new part
    // counts.
    view = finder.findById(source, ata.stingray.R.id.garage_buttons_upgrade);
    target.upgradeButton = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.displayUpgradeFragment();
        }
      }
    );
    view = finder.findById(source, ata.stingray.R.id.garage_upgrades_badge);
    target.upgradeBadge = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_buttons_upgrade_notify);
    target.upgradeNotifyButton = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.displayUpgradeFragment();
        }
      }
    );
    // The view with the customize id is stored in dynoTestButton, and its clicks go to
    // onCustomize.
    view = finder.findById(source, ata.stingray.R.id.garage_buttons_customize);
    target.dynoTestButton = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onCustomize();
        }
      }
    );
    // The two tutorial arrows get no listeners; the fragment's tutorial handling drives their
    // visibility.
    view = finder.findById(source, ata.stingray.R.id.garage_buttons_upgrade_tutorial_arrow);
    target.upgradeTutorialArrow = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_buttons_upgrade_customize_arrow);
    target.customizeTutorialArrow = (android.widget.ImageView) view;
  }

  /**
   * Clears all eight references that inject bound.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageButtonsFragment target) {
    target.chooseCarButton = null;
    target.carsBadge = null;
    target.upgradeButton = null;
    target.upgradeBadge = null;
    target.upgradeNotifyButton = null;
    target.dynoTestButton = null;
    target.upgradeTutorialArrow = null;
    target.customizeTutorialArrow = null;
  }
}
