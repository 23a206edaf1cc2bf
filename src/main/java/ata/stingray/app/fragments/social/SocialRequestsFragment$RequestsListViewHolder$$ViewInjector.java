/*
 * Fills a request row holder's four view fields from a row layout and clears them again. inject
 * finds the avatar, name, add and reject views by id in source and casts each to its field's type,
 * and reset nulls the same four fields.
 */
package ata.stingray.app.fragments.social;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class SocialRequestsFragment$RequestsListViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, SocialRequestsFragment.RequestsListViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.social_request_view_avatar);
    target.avatar = (ImageView) view;
    view = finder.findById(source, R.id.social_request_view_name);
    target.name = (TextView) view;
    view = finder.findById(source, R.id.social_request_view_add_btn);
    target.addBtn = (ImageButton) view;
    view = finder.findById(source, R.id.social_request_view_reject_btn);
    target.rejectBtn = (ImageButton) view;
  }

  public static void reset(SocialRequestsFragment.RequestsListViewHolder target) {
    target.avatar = null;
    target.name = null;
    target.addBtn = null;
    target.rejectBtn = null;
  }
}
