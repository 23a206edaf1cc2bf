/*
 * Event bundling a TechTreeUpdate with an int version number; both are stored as given in public,
 * non-final fields, so a receiver sees whatever values were last assigned.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.techtree.TechTreeUpdate;

public class UpdateTechTreeEvent {

  public TechTreeUpdate techTreeUpdate;
  public int version;

  public UpdateTechTreeEvent(TechTreeUpdate techTreeUpdate, int version) {
    this.techTreeUpdate = techTreeUpdate;
    this.version = version;
  }
}
