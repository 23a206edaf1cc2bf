/*
 * Binds the container, amount text, premium and cash icons and store button of an
 * InsufficientFundsDialogFragment from its layout. inject finds each id in the source view and
 * casts it to the matching field type. reset clears all five fields so the fragment releases them
 * when its view goes away.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import butterknife.Views;

public class InsufficientFundsDialogFragment$$ViewInjector {
  /**
   * The container is cast to the general ViewGroup type, so the layout may use any group for that
   * id, while the other views need the exact widget classes named here.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.InsufficientFundsDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.insufficient_funds_container);
    target.fragmentContainer = (android.view.ViewGroup) view;
    view = finder.findById(source, ata.stingray.R.id.insufficient_funds_amount);
    target.amountView = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.insufficient_funds_premium_icon);
    target.premiumIcon = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.insufficient_funds_cash_icon);
    target.cashIcon = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.insufficient_funds_visit_store_btn);
    target.visitStoreButton = (android.widget.Button) view;
  }

  public static void reset(ata.stingray.app.fragments.common.InsufficientFundsDialogFragment target) {
    target.fragmentContainer = null;
    target.amountView = null;
    target.premiumIcon = null;
    target.cashIcon = null;
    target.visitStoreButton = null;
  }
}
