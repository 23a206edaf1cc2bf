/*
 * Binds StartupNoticeFragment's content text, two buttons and loading widget to its fields, and
 * routes clicks on the view and continue buttons to the fragment's handlers. Views.inject calls
 * inject after the layout is inflated, so each id must exist in that layout with the cast type.
 * reset nulls the four stored references.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class StartupNoticeFragment$$ViewInjector {
  public static void inject(final Views.Finder finder, final ata.stingray.app.fragments.common.StartupNoticeFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.news_alert_content);
    target.contentView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.news_alert_view_button);
    target.viewBtn = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onViewButtonPressed();
        }
      });
    view = finder.findById(source, R.id.news_alert_continue_button);
    target.continueBtn = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onContinueButtonPressed();
        }
      });
    view = finder.findById(source, R.id.loading_widget);
    target.loadingView = (ata.stingray.widget.LoadingView) view;
  }

  /**
   * Clears only the field references. The buttons' click listeners stay in place.
   */
  public static void reset(ata.stingray.app.fragments.common.StartupNoticeFragment target) {
    target.contentView = null;
    target.viewBtn = null;
    target.continueBtn = null;
    target.loadingView = null;
  }
}
