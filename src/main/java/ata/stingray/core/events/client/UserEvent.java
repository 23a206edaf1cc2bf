/*
 * Event wrapping a User object, which the constructor stores by reference with no null check.
 */
package ata.stingray.core.events.client;

import ata.apekit.resources.User;

public class UserEvent {

  public User user;

  public UserEvent(User aUser) {
    this.user = aUser;
  }
}
