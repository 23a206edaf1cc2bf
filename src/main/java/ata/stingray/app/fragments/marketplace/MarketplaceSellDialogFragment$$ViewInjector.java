/*
 * Binds MarketplaceSellDialogFragment's seven TextView fields to views under a source and connects
 * three buttons to its amount and listing handlers. The decrement, increment and sell buttons get
 * listeners but no fields. So reset clears just the seven text references and leaves the listeners
 * on the views.
 */
package ata.stingray.app.fragments.marketplace;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class MarketplaceSellDialogFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final MarketplaceSellDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.marketplace_sell_item_name);
    target.itemName = (TextView) view;
    view = finder.findById(source, R.id.marketplace_sell_item_type);
    target.itemType = (TextView) view;
    view = finder.findById(source, R.id.marketplace_sell_item_detail);
    target.itemDetail = (TextView) view;
    view = finder.findById(source, R.id.marketplace_sell_component_name);
    target.componentName = (TextView) view;
    view = finder.findById(source, R.id.marketplace_sell_amount);
    target.amount = (TextView) view;
    view = finder.findById(source, R.id.marketplace_sell_crate_count);
    target.crateCount = (TextView) view;
    view = finder.findById(source, R.id.marketplace_sell_crate_type);
    target.crateType = (TextView) view;
    // Both step buttons work on the text of the amount view bound above, through the fragment's
    // handlers. No separate number is stored.
    view = finder.findById(source, R.id.marketplace_sell_decrement_btn);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onDecrementPrice();
        }
      }
    );
    view = finder.findById(source, R.id.marketplace_sell_increment_btn);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onIncrementPrice();
        }
      }
    );
    // The sell button calls onCreateListing. That method either sends a listing request or opens
    // the maxed-listings dialog, depending on how many listings remain.
    view = finder.findById(source, R.id.marketplace_sell_btn);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onCreateListing();
        }
      }
    );
  }

  /**
   * Only view references are cleared. The click listeners set in inject still point at the
   * fragment.
   */
  public static void reset(MarketplaceSellDialogFragment target) {
    target.itemName = null;
    target.itemType = null;
    target.itemDetail = null;
    target.componentName = null;
    target.amount = null;
    target.crateCount = null;
    target.crateType = null;
  }
}
