/*
 * Event carrying the integer id of an unlock type.
 */
package ata.stingray.core.events.client;

public class UnlockResourcesEvent {
    public int unlockTypeId;

    public UnlockResourcesEvent(int unlockTypeId) {
        this.unlockTypeId = unlockTypeId;
    }
}
