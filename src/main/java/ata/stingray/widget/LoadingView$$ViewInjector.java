/*
 * Binds LoadingView's block screen, dim screen and spinner to the views found by id under the
 * source. Only the block screen is cast to ImageView, and the other two are kept as plain views.
 * reset clears all three fields.
 */
package ata.stingray.widget;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class LoadingView$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.LoadingView target, Object source) {
    View view;
    view = finder.findById(source, R.id.loading_block_screen);
    target.blockScreen = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.loading_dim_screen);
    target.dimScreen = view;
    view = finder.findById(source, R.id.loading_circle);
    target.loadingCircle = view;
  }

  public static void reset(ata.stingray.widget.LoadingView target) {
    target.blockScreen = null;
    target.dimScreen = null;
    target.loadingCircle = null;
  }
}
