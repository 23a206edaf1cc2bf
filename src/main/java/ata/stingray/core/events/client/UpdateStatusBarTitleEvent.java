/*
 * Event carrying a status bar title string; the constructor stores it as given, with no null
 * check.
 */
package ata.stingray.core.events.client;

public class UpdateStatusBarTitleEvent {
  public java.lang.String title;
  public UpdateStatusBarTitleEvent(java.lang.String title) {
    this.title = title;
  }
}
