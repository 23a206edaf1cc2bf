/*
 * Fills a piece tile's holder with the tile's background, name label and icon from its inflated
 * view, and clears those three references on reset.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageUpgradePartPopupFragment$PieceAdapter$ItemViewHolder$$ViewInjector
{
  /**
   * The background is stored as a plain View with no cast, so any widget type works for it. The
   * name and icon must be a TextView and an ImageView.
   */
  public static void inject(Views.Finder finder, final GarageUpgradePartPopupFragment.PieceAdapter.ItemViewHolder target, Object source)
  {
    View view;
    view = finder.findById(source, R.id.garage_upgrade_piece_background);
    target.backgroundView = view;
    view = finder.findById(source, R.id.garage_upgrade_piece_name);
    target.name = ((TextView)view);
    view = finder.findById(source, R.id.garage_upgrade_piece_icon);
    target.icon = ((ImageView)view);
  }

  public static void reset(GarageUpgradePartPopupFragment.PieceAdapter.ItemViewHolder target)
  {
    target.backgroundView = null;
    target.name = null;
    target.icon = null;
  }
}
