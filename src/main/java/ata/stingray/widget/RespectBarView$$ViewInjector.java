/*
 * Binds RespectBarView's respectBar field to the platform ProgressBar under the respect_bar id,
 * and reset clears it. The qualified type keeps it apart from this package's own ProgressBar.
 */
package ata.stingray.widget;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class RespectBarView$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.RespectBarView target, Object source) {
    View view;
    view = finder.findById(source, R.id.respect_bar);
    target.respectBar = (android.widget.ProgressBar) view;
  }

  public static void reset(ata.stingray.widget.RespectBarView target) {
    target.respectBar = null;
  }
}
