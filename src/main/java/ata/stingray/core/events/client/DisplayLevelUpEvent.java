/*
 * Carries two Driver objects, currentDriver and newDriver, stored by reference as the constructor
 * receives them.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.Driver;

public class DisplayLevelUpEvent {

    public Driver currentDriver;
    public Driver newDriver;

    public DisplayLevelUpEvent(Driver currentDriver, Driver newDriver) {
        this.currentDriver = currentDriver;
        this.newDriver = newDriver;
    }
}
