/*
 * Fills the nine view fields of a ConfirmPurchaseFragment from a view source and clears them
 * again. inject finds each id through the finder and casts the view to the field's declared type.
 * reset nulls the same nine fields, so both methods have to name the same set.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class ConfirmPurchaseFragment$$ViewInjector {
  /**
   * A view whose class differs from its field type makes the cast throw ClassCastException,
   * leaving the later fields unassigned.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.ConfirmPurchaseFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.confirm_purchase_container);
    target.fragmentContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.confirm_purchase_display_image);
    target.displayImageView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.confirm_purchase_description);
    target.descriptionTextView = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, R.id.confirm_purchase_premium_layout);
    target.premiumCostLayout = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.confirm_purchase_premium_cost);
    target.premiumCostTextView = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, R.id.confirm_purchase_cash_layout);
    target.cashCostLayout = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.confirm_purchase_cash_cost);
    target.cashCostTextView = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, R.id.confirm_purchase_cancel_btn);
    target.cancelButton = (ata.stingray.widget.StyledButton) view;
    view = finder.findById(source, R.id.confirm_purchase_purchase_btn);
    target.purchaseButton = (ata.stingray.widget.StyledButton) view;
  }

  /**
   * After reset every view field is null, so fragment code that reads them must run only after a
   * new inject.
   */
  public static void reset(ata.stingray.app.fragments.common.ConfirmPurchaseFragment target) {
    target.fragmentContainer = null;
    target.displayImageView = null;
    target.descriptionTextView = null;
    target.premiumCostLayout = null;
    target.premiumCostTextView = null;
    target.cashCostLayout = null;
    target.cashCostTextView = null;
    target.cancelButton = null;
    target.purchaseButton = null;
  }
}
