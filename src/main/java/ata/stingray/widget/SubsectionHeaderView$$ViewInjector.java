/*
 * Binds the header's title TextView by resource id into SubsectionHeaderView.sectionTitle. reset
 * sets the field back to null.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class SubsectionHeaderView$$ViewInjector {
  public static void inject(Views.Finder finder, final SubsectionHeaderView target, Object source) {
    View view;
    view = finder.findById(source, R.id.sectionheader_title);
    target.sectionTitle = (TextView) (view);
  }

  public static void reset(SubsectionHeaderView target) {
    target.sectionTitle = null;
  }
}
