/*
 * Result event for a Play Store inventory query, holding the Inventory it returned or the
 * Exception that ended it; both fields are final and either may be null.
 */
package ata.stingray.core.events.client.billing;

import ata.apekit.billing.Inventory;

import org.jetbrains.annotations.Nullable;

public class PlayStoreInventoryResultEvent {

  @Nullable
  public final Inventory inventory;
  @Nullable
  public final Exception exception;

  public PlayStoreInventoryResultEvent(@Nullable Inventory inventory,
      @Nullable Exception exception) {
    this.inventory = inventory;
    this.exception = exception;
  }

  /**
   * Success needs both conditions: a null exception with a null inventory still returns false, and
   * so does any exception, even one that arrives alongside an inventory.
   */
  public boolean isSuccess() {
    return exception == null && inventory != null;
  }
}
