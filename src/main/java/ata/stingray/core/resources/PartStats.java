/*
 * Carries a part's power, weight, skidpad, braking distance and top speed, parcels them, and turns
 * them into display strings with units. The range helpers compare a current value with that value
 * plus a stock delta, put the lower end first, format the absolute values and pass both ends to
 * formatRange, which adds up or down triangles by sign. Top speed is parceled and printed by
 * toString but has no formatter.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class PartStats implements Parcelable {

    public static final String POWER_UNIT = "hp";
    public static final String POWER_FORMAT = "%d";
    public static final String WEIGHT_UNIT = "lbs";
    public static final String WEIGHT_FORMAT = "%d";
    public static final String SKIDPAD_UNIT = "g";
    public static final String SKIDPAD_FORMAT = "%1.3f";
    public static final String BRAKING_DISTANCE_UNIT = "ft";
    public static final String BRAKING_DISTANCE_FORMAT = "%1.2f";
            
    public int power;
    public int weight;
    public float skidpad;
    public float brakingDistance;
    public float topSpeed;
    
    public PartStats() { }
    
    public static final Parcelable.Creator<PartStats> CREATOR = new Creator<PartStats>() {
        @Override
        public PartStats[] newArray(int size) {
            return new PartStats[size];
        }
        
        @Override
        @Nullable
        public PartStats createFromParcel(Parcel source) {
            return new PartStats(source);
        }
    };
    
    /**
     * Reads two ints and then three floats in the order writeToParcel writes them; reordering
     * either side corrupts every field.
     */
    public PartStats(Parcel in) {
        power = in.readInt();
        weight = in.readInt();
        skidpad = in.readFloat();
        brakingDistance = in.readFloat();
        topSpeed = in.readFloat();
    }
    
    public String getPower() {
        return formatPower(power) + POWER_UNIT;
    }
    
    public String getWeight() {
        return formatWeight(weight) + WEIGHT_UNIT;
    }

    public String getSkidpad() {
        return formatSkidpad(skidpad) + SKIDPAD_UNIT;
    }
    
    public String getBrakingDistance() {
        return formatBrakingDistance(brakingDistance) + BRAKING_DISTANCE_UNIT;
    }
    
    public static String formatPower(int power) {
        return String.format(POWER_FORMAT, power);
    }
    
    /**
     * Uses US grouping whatever the device locale, so 2500 becomes 2,500.
     */
    public static String formatWeight(int weight) {
        return NumberFormat.getIntegerInstance(Locale.US).format(weight);
    }
    
    /**
     * Prints three decimals in the default locale: 0.95 gives 0.950 where the locale uses a point.
     */
    public static String formatSkidpad(double skidpad) {
        return String.format(SKIDPAD_FORMAT, skidpad);
    }
    
    public static String formatBrakingDistance(double brakingDistance) {
        return String.format(BRAKING_DISTANCE_FORMAT, brakingDistance);
    }
    
    /**
     * Example: old 10 and stock -30 give ends -20 and 10 and strings 20 and 10, so formatRange
     * yields down triangle, 20 - up triangle 10 hp.
     */
    public static String getPowerRange(int oldStat, int stockStat) {
        int i1 = Math.min(oldStat, oldStat + stockStat);
        int i2 = Math.max(oldStat, oldStat + stockStat);
        final String s1 = formatPower(Math.abs(i1));
        final String s2 = formatPower(Math.abs(i2));
        return formatRange(i1, i2, s1, s2, POWER_UNIT);
    }
    
    /**
     * Both ends go through formatWeight, so large values keep US grouping at each end.
     */
    public static String getWeightRange(int oldStat, int stockStat) {
        int i1 = Math.min(oldStat, oldStat + stockStat);
        int i2 = Math.max(oldStat, oldStat + stockStat);
        final String s1 = formatWeight(Math.abs(i1));
        final String s2 = formatWeight(Math.abs(i2));
        return formatRange(i1, i2, s1, s2, WEIGHT_UNIT);
    }

    public static String getSkidpadRange(double oldStat, double stockStat) {
        double d1 = Math.min(oldStat, oldStat + stockStat);
        double d2 = Math.max(oldStat, oldStat + stockStat);
        final String s1 = formatSkidpad(Math.abs(d1));
        final String s2 = formatSkidpad(Math.abs(d2));
        return formatRange(d1, d2, s1, s2, SKIDPAD_UNIT);
    }

    public static String getBrakingDistanceRange(double oldStat, double stockStat) {
        double d1 = Math.min(oldStat, oldStat + stockStat);
        double d2 = Math.max(oldStat, oldStat + stockStat);
        final String s1 = formatBrakingDistance(Math.abs(d1));
        final String s2 = formatBrakingDistance(Math.abs(d2));
        return formatRange(d1, d2, s1, s2, BRAKING_DISTANCE_UNIT);
    }
    
    /**
     * d1 and d2 are the signed ends with d1 <= d2, and s1 and s2 are their unsigned text. A
     * non-negative d1 prints s1 - s2 with an up triangle unless both ends are zero. A negative d1
     * gets a down triangle, then either s1 - up triangle s2 if the range crosses zero, or s2 - s1
     * so the smaller magnitude comes first: -15 and -10 give down triangle 10 - 15.
     */
    private static String formatRange(double d1, double d2, final String s1, final String s2, String units) {
        StringBuilder sb = new StringBuilder();
        if (d1 >= 0) {
            if (d1 > 0 || d2 > 0) {
                sb.append("\u25b2 ");
            }
            sb.append(s1).append(" - ").append(s2);
        } else {
            sb.append("\u25bc ");
            if (d2 > 0) {
                sb.append(s1).append(" - \u25b2 ").append(s2);
            } else {
                sb.append(s2).append(" - ").append(s1);
            }
        }
        sb.append(" ").append(units);
        return sb.toString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Follows the order the Parcel constructor reads: two ints, then three floats.
        dest.writeInt(power);
        dest.writeInt(weight);
        dest.writeFloat(skidpad);
        dest.writeFloat(brakingDistance);
        dest.writeFloat(topSpeed);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(PartStats.class.getSimpleName());
        sb.append(" Power: ").append(power);
        sb.append(" Weight: ").append(weight);
        sb.append(" Skidpad: ").append(skidpad);
        sb.append(" Brk Dist: ").append(brakingDistance);
        sb.append(" Top Spd: ").append(topSpeed);
        return sb.toString();
    }
    
}
