/*
 * Binds HeaderPremiumView's value text and animation icon to the views found by id under the given
 * source, casting each to its widget type. reset nulls both fields so the view stops referring to
 * those children.
 */
package ata.stingray.widget;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class HeaderPremiumView$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.HeaderPremiumView target, Object source) {
    View view;
    view = finder.findById(source, R.id.view_header_money_value);
    target.value = (android.widget.TextView) view;
    view = finder.findById(source, R.id.view_header_money_animation_icon);
    target.icon = (android.widget.ImageView) view;
  }

  public static void reset(ata.stingray.widget.HeaderPremiumView target) {
    target.value = null;
    target.icon = null;
  }
}
