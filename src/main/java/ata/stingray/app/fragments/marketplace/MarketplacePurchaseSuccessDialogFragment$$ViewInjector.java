/*
 * Binds the three text fields of MarketplacePurchaseSuccessDialogFragment to their views under a
 * source and makes the close button call onClose. The close button is not stored in a field, so
 * reset clears only the three TextView references.
 */
package ata.stingray.app.fragments.marketplace;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class MarketplacePurchaseSuccessDialogFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final MarketplacePurchaseSuccessDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.marketplace_bid_crate_count);
    target.crateCount = (TextView) view;
    view = finder.findById(source, R.id.marketplace_bid_crate_type);
    target.crateType = (TextView) view;
    view = finder.findById(source, R.id.marketplace_purchase_cost);
    target.cost = (TextView) view;
    view = finder.findById(source, R.id.dialog_close_btn);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onClose();
        }
      }
    );
  }

  public static void reset(MarketplacePurchaseSuccessDialogFragment target) {
    target.crateCount = null;
    target.crateType = null;
    target.cost = null;
  }
}
