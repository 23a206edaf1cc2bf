/*
 * Car performance figures extending PartStats with 0-60 and quarter-mile times, shown to two
 * decimals with an "s" suffix. Parcel reading and writing run the PartStats part first and then
 * the two floats, so both sides must keep that order. Maximum values for stat bars are loaded once
 * from a JSON asset and cached in a static field shared by all callers.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.AssetNotFoundException;

import org.jetbrains.annotations.Nullable;

public class CarStats extends PartStats {

	/**
	 * Filled lazily by getStatMaximums; it stays null after a failed load, and the load is retried
	 * on the next call.
	 */
	private static CarStatsMaxConfig statBarMaxValues;
    public static final String ZERO_TO_SIXTY_UNIT = "s";
    public static final String QUARTER_MILE_UNIT = "s";

    public float zeroToSixty;
    public float quarterMile;

    public static CarStatsMaxConfig getStatMaximums(ApeAssetManager apeAssetManager) {
        if (statBarMaxValues == null) {
            try {
                statBarMaxValues = (CarStatsMaxConfig) apeAssetManager.getJsonObject("stat_bars_max.json", CarStatsMaxConfig.class);
            } catch (AssetNotFoundException e) {
                // The failure is only logged, and the method then returns null, so callers must
                // handle a null config.
                e.printStackTrace();
            }
        }
        return statBarMaxValues;
    }

	public CarStats() { }

    public CarStats(Parcel in){
        super(in);
		zeroToSixty = in.readFloat();
		quarterMile = in.readFloat();
    }

    public String getQuarterMile(){
        return formatQuarterMile(quarterMile) + QUARTER_MILE_UNIT ;
    }

    public String getZeroToSixty(){
        return formatZeroToSixty(zeroToSixty) + ZERO_TO_SIXTY_UNIT;
    }

    public static String formatQuarterMile(double number){
        // Two decimals in the default locale, e.g. 12.345 formats as "12.35" and gets the unit
        // appended by the getters.
        return String.format("%1.2f", number);
    }

    public static String formatZeroToSixty(double number){
       return String.format("%1.2f", number);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
		dest.writeFloat(zeroToSixty);
		dest.writeFloat(quarterMile);
    }

    public static final Parcelable.Creator<CarStats> CREATOR = new Parcelable.Creator<CarStats>() {

		@Nullable
        public CarStats createFromParcel(Parcel source) {
			return new CarStats(source);
		}

		public CarStats[] newArray(int size) {
			return new CarStats[size];
		}
	};

    @Override
    public String toString(){
        String stats = super.toString() + " 0-60: " + zeroToSixty + " 1/4 Mile: " + quarterMile;
        return stats;
    }
}
