/*
 * Binds LaunchActivity's statusView to the splash_loading_status view found in the given source,
 * and reset clears that reference again so the view is no longer held.
 */
package ata.stingray.app;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class LaunchActivity$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.LaunchActivity target, Object source) {
    View view;
    view = finder.findById(source, R.id.splash_loading_status);
    target.statusView = (TextView) view;
  }

  public static void reset(ata.stingray.app.LaunchActivity target) {
    target.statusView = null;
  }
}
