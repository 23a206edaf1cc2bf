/*
 * Binds SettingsFragment's layout views to its fields and wires its click handlers. Views.inject
 * calls inject with the fragment's root view as source, and reset undoes the field assignments.
 * Each lookup goes through finder.findById and is cast to the field's declared type, so an id that
 * maps to a different widget class fails with a ClassCastException during inject. The close and
 * feedback buttons only get listeners and are never stored, so reset has nothing to clear for
 * them.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class SettingsFragment$$ViewInjector {
  public static void inject(final Views.Finder finder, final ata.stingray.app.fragments.common.SettingsFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.settings_id);
    target.container = (View) view;
    view = finder.findById(source, R.id.settings_music);
    target.musicSetting = (ata.stingray.app.fragments.common.SettingView) view;
    view = finder.findById(source, R.id.settings_sound);
    target.soundSetting = (ata.stingray.app.fragments.common.SettingView) view;
    view = finder.findById(source, R.id.settings_notifications);
    target.notificationsSetting = (ata.stingray.app.fragments.common.SettingView) view;
    view = finder.findById(source, R.id.settings_vibration);
    target.hapticSetting = (ata.stingray.app.fragments.common.SettingView) view;
    view = finder.findById(source, R.id.settings_graphics);
    target.graphicSetting = (ata.stingray.app.fragments.common.SettingView) view;
    view = finder.findById(source, R.id.reset_techtree);
    target.refreshBtn = (android.widget.ImageButton) view;
    // The listener calls target.onReset directly. The handler only needs package visibility,
    // because this class lives in the same package as the fragment.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onReset();
        }
      });
    view = finder.findById(source, R.id.settings_close);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.closeSettings();
        }
      });
    view = finder.findById(source, R.id.settings_feedback);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onFeedback();
        }
      });
  }

  /**
   * Nulls each field that inject assigned, so the fragment drops its view references. Click
   * listeners already set on the views stay in place.
   */
  public static void reset(ata.stingray.app.fragments.common.SettingsFragment target) {
    target.container = null;
    target.musicSetting = null;
    target.soundSetting = null;
    target.notificationsSetting = null;
    target.hapticSetting = null;
    target.graphicSetting = null;
    target.refreshBtn = null;
  }
}
