/*
 * Holds a named score with a comment, parcels it, sorts it by ascending score, and formats raw
 * scores as either grouped points or a clock time.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class StageScore implements Parcelable, Comparable<StageScore> {
    public static final String SCORING_POINTS = "points";
    public static final String SCORING_TIME = "time";
    
    public String name;
    public int score;
    public String comment;
    
    /**
     * Points below 10000 print plainly, and larger ones use US grouping, so 12345 gives 12,345.
     * Time scores are hundredths of a second and use the shortest of three layouts: 754321 gives
     * 2:05:43.21, 6543 gives 1:05.43 and 543 gives 5.43. Any other description, null included,
     * gives can't display.
     */
    public static String formatScore(String scoringDescription, long score) {
        String scoreString;
        if (SCORING_POINTS.equals(scoringDescription)) {
            if (score < 10000L) {
                scoreString = String.valueOf(score);
            } else {
                scoreString = NumberFormat.getIntegerInstance(Locale.US).format(score);
            }
        } else if (SCORING_TIME.equals(scoringDescription)) {
            long fraction = score % 100;
            long seconds = (score / 100) % 60;
            long minutes = (score / 6000) % 60;
            // Hours wrap at 60 through the modulo, so scores of 60 hours or more lose whole
            // multiples of 60.
            long hours = (score / 360000) % 60;

            if (score / 360000 >= 1) {
                scoreString = String.format(
                        "%d:%02d:%02d.%02d", hours, minutes, seconds, fraction);
            } else if (score / 6000 >= 1) {
                scoreString = String.format(
                        "%d:%02d.%02d", minutes, seconds, fraction);
            } else {
                scoreString = String.format(
                        "%d.%02d", seconds, fraction);
            }
        } else {
            scoreString = "can't display";
        }
        return scoreString;
    }
    
    public StageScore() { }
    
    /**
     * Reads name, score and comment in writeToParcel's order.
     */
    public StageScore(Parcel in) {
        name = in.readString();
        score = in.readInt();
        comment = in.readString();
    }
    
    public StageScore(String name, int score, String comment) {
        this.name = name;
        this.score = score;
        this.comment = comment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(score);
        dest.writeString(comment);
    }
    
    public static final Parcelable.Creator<StageScore> CREATOR = new Creator<StageScore>() {
        @Override
        public StageScore[] newArray(int size) {
            return new StageScore[size];
        }
        
        @Override
        @Nullable
        public StageScore createFromParcel(Parcel source) {
            return new StageScore(source);
        }
    };

    @Override
    public int compareTo(StageScore another) {
        // Sorts ascending by score; name and comment are ignored, so equal scores compare as 0.
        return new Integer(score).compareTo(another.score);
    }
}
