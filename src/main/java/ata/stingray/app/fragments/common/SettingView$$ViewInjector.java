/*
 * Binds SettingView's six annotated fields to views found by id inside source, and clears them
 * again. Each view is cast to its field's type, so the layout must hold an ImageView, TextView,
 * StyledSwitch or Spinner at each matching id. reset nulls the same six fields.
 */
package ata.stingray.app.fragments.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StyledSwitch;

import butterknife.Views;

public class SettingView$$ViewInjector {
  /**
   * SettingView calls Views.inject(this) after inflating its layout, so source is the SettingView
   * itself.
   */
  public static void inject(Views.Finder finder, final SettingView target, Object source) {
    View view;
    view = finder.findById(source, R.id.setting_diagonal_line);
    target.diagonalLine = (ImageView) view;
    view = finder.findById(source, R.id.setting_name);
    target.settingName = (TextView) view;
    view = finder.findById(source, R.id.setting_underline);
    target.underline = (ImageView) view;
    view = finder.findById(source, R.id.setting_switch);
    target.settingSwitch = (StyledSwitch) view;
    view = finder.findById(source, R.id.setting_spinner);
    target.settingSpinner = (Spinner) view;
    view = finder.findById(source, R.id.setting_icon);
    target.settingIcon = (ImageView) view;
  }
  public static void reset(SettingView target) {
    target.diagonalLine = null;
    target.settingName = null;
    target.underline = null;
    target.settingSwitch = null;
    target.settingSpinner = null;
    target.settingIcon = null;
  }
}
