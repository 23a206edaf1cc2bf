/*
 * Event asking for a DialogManager.ManagedDialogFragment to be queued with an int priority. The
 * one-argument constructor delegates with priority 0, so every caller that omits a priority gets
 * that same default.
 */
package ata.stingray.core.events.client.dialog;

import ata.stingray.core.services.DialogManager;

public class EnqueueDialogEvent {
  public DialogManager.ManagedDialogFragment dialog;
  public int priority;

  public EnqueueDialogEvent(DialogManager.ManagedDialogFragment dialog) {
    this(dialog, 0);
  }

  public EnqueueDialogEvent(DialogManager.ManagedDialogFragment dialog, int priority) {
    this.dialog = dialog;
    this.priority = priority;
  }
}
