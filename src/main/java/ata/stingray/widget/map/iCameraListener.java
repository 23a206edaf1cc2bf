/*
 * Callback interface with one no-argument notification, onCameraChange.
 */
package ata.stingray.widget.map;

public interface iCameraListener {
    public void onCameraChange();
}
