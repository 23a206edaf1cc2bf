/*
 * Binds the views of the SocialRequestsFragment layout to the fragment's fields and clears them
 * again. inject looks up each of eight ids through the finder in the given source and casts the
 * result to the field's declared type, so a view of another class under one of these ids fails
 * with a ClassCastException. reset sets the same eight fields to null so the fragment no longer
 * references those views.
 */
package ata.stingray.app.fragments.social;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StyledTextView;

import butterknife.Views;

public class SocialRequestsFragment$$ViewInjector {
  public static void inject(Views.Finder finder, SocialRequestsFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.social_request_search_input);
    target.searchInput = (EditText) view;
    view = finder.findById(source, R.id.social_request_search_hint);
    target.searchHint = (StyledTextView) view;
    view = finder.findById(source, R.id.social_request_search_btn);
    target.searchBtn = (Button) view;
    view = finder.findById(source, R.id.social_request_remove_all_btn);
    target.rejectBtn = (Button) view;
    view = finder.findById(source, R.id.social_request_add_all_btn);
    target.acceptBtn = (Button) view;
    view = finder.findById(source, R.id.social_request_list);
    target.requestsListView = (ListView) view;
    view = finder.findById(source, R.id.social_request_load_btn);
    target.loadBtn = (Button) view;
    view = finder.findById(source, R.id.social_request_text);
    target.emptyText = (TextView) view;
  }

  public static void reset(SocialRequestsFragment target) {
    target.searchInput = null;
    target.searchHint = null;
    target.searchBtn = null;
    target.rejectBtn = null;
    target.acceptBtn = null;
    target.requestsListView = null;
    target.loadBtn = null;
    target.emptyText = null;
  }
}
