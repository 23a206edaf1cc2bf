/*
 * Wraps a single Driver reference supplied through the only constructor.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.Driver;

public class DisplayProfileAssignPointsEvent {

    public Driver driver;

    public DisplayProfileAssignPointsEvent(Driver driver) {
        this.driver = driver;
    }
}
