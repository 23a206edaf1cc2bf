/*
 * Event carrying the garage scene camera position to switch to.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.scenes.GarageScene;

public class GarageCameraChangeEvent {

    public GarageScene.CameraPosition cameraPosition;

    public GarageCameraChangeEvent(GarageScene.CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
