/*
 * Event carrying a car color choice, where the two-color constructor sets pearlescent true and the
 * one-color constructor sets it false, leaving secondColor at zero.
 */
package ata.stingray.core.events.client;

public class GarageChangeCarColor {
    public int colorId;
    public int color;
    public int secondColor;
    public boolean pearlescent;

    public GarageChangeCarColor(int color, int colorId) {
        this.color = color;
        this.colorId = colorId;
        this.pearlescent  = false;
    }

    public GarageChangeCarColor(int color, int secondColor, int colorId) {
        this.color = color;
        this.secondColor = secondColor;
        this.colorId = colorId;
        this.pearlescent  = true;
    }
}
