/*
 * Plain data holder for one boost definition: display text and image, a level, a block flag, a
 * duration, a positional flag, and float multipliers, offset and blend values.
 */
package ata.stingray.core.resources.techtree;

public class BoostType {
    public int id;
    public String name;
    public String description;
    public String image;
    public int level;
    public boolean block;
    public float duration;

    public boolean positional;
    public float decelerationMultiplier;
    public float topspeedMultiplier;
    public float accelerationMultiplier;

    public float skidpadMultiplier;
    public float positionOffset;
    public float blend;

    public String qualityDynamic;
}
