/*
 * Event carrying a render quality level as an integer.
 */
package ata.stingray.core.events.client;

public class RenderQualityEvent {
    public int quality;

    public RenderQualityEvent(int quality) {
        this.quality = quality;
    }
}
