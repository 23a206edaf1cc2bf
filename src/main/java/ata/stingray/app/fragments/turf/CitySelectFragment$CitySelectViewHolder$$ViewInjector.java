/*
 * Fills a CitySelectViewHolder with the views of one city list row. inject looks up each of the
 * row's seven views by id in source and casts it to its field's type. reset sets the same seven
 * fields back to null. Neither method touches the holder's avatarId or avatarType.
 */
package ata.stingray.app.fragments.turf;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class CitySelectFragment$CitySelectViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.turf.CitySelectFragment.CitySelectViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.city_select_listitem_container);
    target.container = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.city_select_listitem_avatar_background);
    target.avatarBackground = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.city_select_listitem_avatar);
    target.avatar = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.city_select_listitem_status_background);
    // statusBackground is a plain View, so any view type under this id passes the cast.
    target.statusBackground = (android.view.View) view;
    view = finder.findById(source, R.id.city_select_listitem_status_icon);
    target.statusIcon = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.city_select_listitem_name);
    target.name = (android.widget.TextView) view;
    view = finder.findById(source, R.id.city_select_listitem_description);
    target.description = (android.widget.TextView) view;
  }

  public static void reset(ata.stingray.app.fragments.turf.CitySelectFragment.CitySelectViewHolder target) {
    target.container = null;
    target.avatarBackground = null;
    target.avatar = null;
    target.statusBackground = null;
    target.statusIcon = null;
    target.name = null;
    target.description = null;
  }
}
