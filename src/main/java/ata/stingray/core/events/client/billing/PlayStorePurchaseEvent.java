/*
 * Outcome of a Play Store purchase, classified from which of its two final fields is null. The
 * three predicates below are mutually exclusive and together cover every combination of the two
 * fields.
 */
package ata.stingray.core.events.client.billing;

import ata.apekit.billing.Purchase;

public class PlayStorePurchaseEvent {

  public final Purchase purchase;
  public final Exception exception;

  public PlayStorePurchaseEvent(Purchase purchase, Exception exception) {
    this.purchase = purchase;
    this.exception = exception;
  }

  public boolean isSuccess() {
    return purchase != null && exception == null;
  }

  /**
   * A null purchase with no exception is reported as cancellation rather than failure.
   */
  public boolean isCancelled() {
    return purchase == null && exception == null;
  }

  /**
   * Reduces to exception != null: for example, a purchase together with an exception counts as a
   * failure, not a success.
   */
  public boolean isFailure() {
    return !isSuccess() && !isCancelled();
  }
}
