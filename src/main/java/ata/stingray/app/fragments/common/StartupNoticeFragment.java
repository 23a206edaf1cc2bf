/*
 * Displays a startup notice whose HTML content, optional link and lock flag arrive as fragment
 * arguments built by newInstance. onViewCreated reads those arguments, renders the text and
 * decides which buttons appear. The view button opens the link in another activity. The continue
 * button shows the loading widget and posts a dismissal event on the bus for another component to
 * act on. A locked notice has no continue button, so it cannot be dismissed from here.
 */
package ata.stingray.app.fragments.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.DismissedStartupNoticeEvent;
import ata.stingray.R;
import ata.stingray.widget.LoadingView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

public class StartupNoticeFragment extends BaseFragment {
  public static final String TAG = StartupNoticeFragment.class.getCanonicalName();

  @InjectView(R.id.news_alert_content)
  TextView contentView;

  @InjectView(R.id.news_alert_view_button)
  Button viewBtn;

  @InjectView(R.id.news_alert_continue_button)
  Button continueBtn;

  @InjectView(R.id.loading_widget)
  LoadingView loadingView;

  private static final String ARG_HEADER_STRING = "arg_header_string";
  private static final String ARG_CONTENT_STRING = "arg_content_string";
  private static final String ARG_URL_STRING = "arg_url_string";
  private static final String ARG_LOCKED_BOOLEAN = "arg_locked_boolean";
  private String header, content, url;
  private boolean locked;

  /**
   * Packs the values into the arguments Bundle, which the framework keeps across fragment
   * re-creation, unlike constructor parameters.
   */
  public static StartupNoticeFragment newInstance(String content, String url, boolean locked) {
    Bundle args = new Bundle();
    args.putString(ARG_CONTENT_STRING, content);
    args.putString(ARG_URL_STRING, url);
    args.putBoolean(ARG_LOCKED_BOOLEAN, locked);
    StartupNoticeFragment frag = new StartupNoticeFragment();
    frag.setArguments(args);
    return frag;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_startup_notice, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Views.inject(this, view);

    header = getArguments().getString(ARG_HEADER_STRING);
    content = getArguments().getString(ARG_CONTENT_STRING);
    url = getArguments().getString(ARG_URL_STRING);
    locked = getArguments().getBoolean(ARG_LOCKED_BOOLEAN);

    // Content is parsed as HTML, so any tags in it render as formatting instead of appearing as
    // text.
    contentView.setText(Html.fromHtml(content));

    // The button is hidden by default and shown only when a URL was supplied, because
    // onViewButtonPressed parses url.
    viewBtn.setVisibility(View.GONE);
    if (url != null) {
      viewBtn.setVisibility(View.VISIBLE);
    }

    if (locked) {
      continueBtn.setEnabled(false);
      continueBtn.setVisibility(View.GONE);
    }

    loadingView.hide(false);
  }

  @OnClick(R.id.news_alert_continue_button)
  public void onContinueButtonPressed() {
    // The loading widget is shown while whatever handles DismissedStartupNoticeEvent proceeds.
    // This fragment does not remove itself.
    loadingView.show(false);
    bus.post(new DismissedStartupNoticeEvent());
  }

  @OnClick(R.id.news_alert_view_button)
  public void onViewButtonPressed() {
    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(webIntent);
  }
}
