/*
 * Binds the balance label and the change-animation icon of the header cash layout into a
 * HeaderCashView, and reset nulls both fields.
 */
package ata.stingray.widget;

import android.view.View;

import butterknife.Views;

public class HeaderCashView$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.HeaderCashView target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.view_header_money_value);
    target.value = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.view_header_money_animation_icon);
    target.icon = (android.widget.ImageView) view;
  }

  public static void reset(ata.stingray.widget.HeaderCashView target) {
    target.value = null;
    target.icon = null;
  }
}
