/*
 * Event switching dialogs on or off, with an int delay that the one-argument constructor sets to
 * 0; both fields are final.
 */
package ata.stingray.core.events.client.dialog;

public class EnableDialogsEvent {

  public final boolean enableDialogs;
  public final int delay;

  public EnableDialogsEvent(boolean enableDialogs) {
    this(enableDialogs, 0);
  }

  public EnableDialogsEvent(boolean enableDialogs, int delay) {
    this.enableDialogs = enableDialogs;
    this.delay = delay;
  }
}
