/*
 * Writes an item to a parcel as a kind tag, then the colour-only fields when the item is a
 * CustomizationColor, then the fields every item shares. CREATOR reads the tag, builds the
 * matching subclass and fills the shared fields in the same order. Writer and reader must agree on
 * tag values and field order. A new subclass without its own KIND constant in both places comes
 * back as a plain CustomizationItem.
 */
package ata.stingray.app.fragments.garage;

import android.os.Parcel;
import android.os.Parcelable;

import ata.apekit.asset.ApeBitmap;

/**
 * One entry of a customization grid (a colour, rim or decal). Parcels with a tag for its kind, so
 * an item comes back as the same subclass; the loaded image is not parcelled.
 */
public class CustomizationItem implements Parcelable {
    private static final int KIND_ITEM = 0;
    private static final int KIND_COLOR = 1;
    private static final int KIND_RIM = 2;
    private static final int KIND_DECAL = 3;

    public int id;
    public String description;
    public int cost;
    public int costType;
    public boolean equipped;
    public boolean owned;
    public ApeBitmap image;

    public CustomizationItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The instanceof checks run in order, and the first match picks the tag.
        if (this instanceof CustomizationColor) {
            CustomizationColor c = (CustomizationColor) this;
            dest.writeInt(KIND_COLOR);
            dest.writeInt(c.colorId);
            dest.writeInt(c.color);
            dest.writeInt(c.secondColor);
            dest.writeByte((byte) (c.pearlescent ? 1 : 0));
            // The colour fields precede the shared ones, matching the KIND_COLOR branch of
            // createFromParcel.
            dest.writeFloat(c.sortRank);
        } else if (this instanceof CustomizationRimItem) {
            dest.writeInt(KIND_RIM);
        } else if (this instanceof CustomizationDecalItem) {
            dest.writeInt(KIND_DECAL);
        } else {
            dest.writeInt(KIND_ITEM);
        }
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeInt(cost);
        dest.writeInt(costType);
        dest.writeByte((byte) (equipped ? 1 : 0));
        // image is not written, so a restored item has a null image.
        dest.writeByte((byte) (owned ? 1 : 0));
    }

    public static final Parcelable.Creator<CustomizationItem> CREATOR = new Parcelable.Creator<CustomizationItem>() {
        @Override
        public CustomizationItem createFromParcel(Parcel in) {
            CustomizationItem item;
            switch (in.readInt()) {
                case KIND_COLOR:
                    int colorId = in.readInt();
                    int color = in.readInt();
                    int secondColor = in.readInt();
                    boolean pearlescent = in.readByte() == 1;
                    float sortRank = in.readFloat();
                    // Constructor arguments not carried in the parcel are passed as null and 0.
                    item = new CustomizationColor(colorId, color, secondColor, pearlescent, null, 0, 0, sortRank);
                    break;
                case KIND_RIM:
                    item = new CustomizationRimItem(0);
                    break;
                case KIND_DECAL:
                    item = new CustomizationDecalItem();
                    break;
                // KIND_ITEM and any unknown tag give a plain CustomizationItem.
                default:
                    item = new CustomizationItem();
                    break;
            }
            // Shared fields are read after the kind-specific ones, mirroring writeToParcel;
            // booleans are bytes where 1 means true.
            item.id = in.readInt();
            item.description = in.readString();
            item.cost = in.readInt();
            item.costType = in.readInt();
            item.equipped = in.readByte() == 1;
            item.owned = in.readByte() == 1;
            return item;
        }

        @Override
        public CustomizationItem[] newArray(int size) {
            return new CustomizationItem[size];
        }
    };
}
