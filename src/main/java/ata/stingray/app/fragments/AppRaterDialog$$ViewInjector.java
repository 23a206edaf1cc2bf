/*
 * Connects the rater dialog's yes and no buttons to its handlers. inject finds each view by id in
 * source and gives it a click listener that calls onEnjoyGameButton or onDislikeGameButton on
 * target. reset has nothing to clear because target keeps no view fields.
 */
package ata.stingray.app.fragments;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class AppRaterDialog$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.AppRaterDialog target, Object source) {
    View view;
    view = finder.findById(source, R.id.dialog_app_rater_yes);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0) {
          target.onEnjoyGameButton();
        }
      });
    view = finder.findById(source, R.id.dialog_app_rater_no);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0) {
          target.onDislikeGameButton();
        }
      });
  }

  public static void reset(ata.stingray.app.fragments.AppRaterDialog target) {
  }
}
