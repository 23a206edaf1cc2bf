/*
 * Binds a DistrictLabel's child views. inject finds each view by resource ID in the given source
 * and stores it in the matching label field, casting to TextView or ImageView where the field
 * needs it. reset sets the same four fields back to null.
 */
package ata.stingray.widget.map;

import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class DistrictLabel$$ViewInjector {
  public static void inject(Views.Finder finder, DistrictLabel target, Object source) {
    target.lockView = finder.findById(source, R.id.district_label_locked);
    target.labelName = (TextView) finder.findById(source, R.id.district_label_name);
    target.labelTurfsComplete = (TextView) finder.findById(source, R.id.district_label_turfs_complete);
    target.pvpView = (ImageView) finder.findById(source, R.id.district_label_pvp);
  }

  public static void reset(DistrictLabel target) {
    target.lockView = null;
    target.labelName = null;
    target.labelTurfsComplete = null;
    target.pvpView = null;
  }
}
