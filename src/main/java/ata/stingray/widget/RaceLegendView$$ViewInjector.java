/*
 * Binds RaceLegendView's owner field to the TextView under the racelegend_owner id in source, and
 * reset clears that one reference.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class RaceLegendView$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.RaceLegendView target, Object source) {
    View view;
    view = finder.findById(source, R.id.racelegend_owner);
    target.owner = (TextView) view;
  }

  public static void reset(ata.stingray.widget.RaceLegendView target) {
    target.owner = null;
  }
}
