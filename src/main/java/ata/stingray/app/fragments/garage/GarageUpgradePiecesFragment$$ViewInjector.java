/*
 * Binds the pieces fragment's list and empty-message views from a root by id, and clears both
 * again in reset.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GarageUpgradePiecesFragment$$ViewInjector {
  /**
   * Both lookups go through the given finder on source, so the same method serves any root the
   * finder can search.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageUpgradePiecesFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_upgrade_pieces_list);
    target.listView = (StickyListHeadersListView) view;
    view = finder.findById(source, R.id.garage_upgrade_pieces_empty);
    target.emptyMessage = (TextView) view;
  }

  /**
   * Drops both view references so the fragment no longer holds views that are gone.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageUpgradePiecesFragment target) {
    target.listView = null;
    target.emptyMessage = null;
  }
}
