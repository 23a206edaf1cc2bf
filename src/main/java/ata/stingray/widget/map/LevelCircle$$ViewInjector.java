/*
 * Fills and clears the label field of a LevelCircle: inject looks up the view with id
 * level_circle_level in source and casts it to TextView, and reset sets the field back to null.
 */
package ata.stingray.widget.map;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class LevelCircle$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.map.LevelCircle target, Object source) {
    View view;
    view = finder.findById(source, R.id.level_circle_level);
    target.circleLevelLabel = (TextView) view;
  }

  public static void reset(ata.stingray.widget.map.LevelCircle target) {
    target.circleLevelLabel = null;
  }
}
