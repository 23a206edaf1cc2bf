/*
 * Describes one reward item as a type, description, opened flag, value and rarity, with a factory
 * for already-opened plain rewards and Parcel support.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public class RaceRewardItem implements Parcelable {
    /**
     * Gson maps the JSON strings in SerializedName to these constants, so a crate reward arrives
     * as COMPONENT.
     */
    public enum Type {
        @SerializedName("cash") 
        CASH, 
        @SerializedName("crate") 
        COMPONENT, 
        @SerializedName("premium") 
        PREMIUM, 
        @SerializedName("exp") 
        EXP};

    public Type type;
    public String description;
    public boolean isOpened = false;
        
    /**
     * Leaves description null and rarity 0; the item starts opened, unlike the default
     * constructor's false.
     */
    public static RaceRewardItem forDefaultReward(Type t, int value) {
        RaceRewardItem rri = new RaceRewardItem();
        rri.type = t;
        rri.value = value;
        rri.isOpened = true;
        return rri;
    }
    
    public RaceRewardItem() { }
    
    public RaceRewardItem(Parcel in) {
        // Parcels carry the enum name from toString, such as COMPONENT, not the JSON string, and
        // valueOf turns it back; the five reads follow writeToParcel's order.
        type = Type.valueOf(in.readString());
        description = in.readString();
        isOpened = in.readInt() == 1;
        value = in.readInt();
        rarity = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type.toString());
        parcel.writeString(description);
        parcel.writeInt(isOpened ? 1 : 0);
        parcel.writeInt(value);
        parcel.writeInt(rarity);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<RaceRewardItem> CREATOR = new Creator<RaceRewardItem>() {
        @Override
        public RaceRewardItem[] newArray(int size) {
            return new RaceRewardItem[size];
        }

        @Override
        @Nullable
        public RaceRewardItem createFromParcel(Parcel source) {
            return new RaceRewardItem(source);
        }
    };
    
    public int value;
    public int rarity;
}
