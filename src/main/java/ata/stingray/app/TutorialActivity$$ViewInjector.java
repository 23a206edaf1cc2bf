/*
 * Binds TutorialActivity's loadingView to the loading_widget view found in the given source, and
 * reset clears that reference again so the view is no longer held.
 */
package ata.stingray.app;

import android.view.View;

import ata.stingray.R;
import ata.stingray.widget.LoadingView;

import butterknife.Views;

public class TutorialActivity$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.TutorialActivity target, Object source) {
    View view;
    view = finder.findById(source, R.id.loading_widget);
    target.loadingView = (LoadingView) view;
  }

  public static void reset(ata.stingray.app.TutorialActivity target) {
    target.loadingView = null;
  }
}
