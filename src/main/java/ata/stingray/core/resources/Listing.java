/*
 * Marketplace listing for a part component, parcelled field by field with the active flag sent as
 * a byte. Three predicates classify it against the device clock: active and not yet expired,
 * expired with no buyer, or expired with a buyer.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import ata.apekit.resources.User;
import ata.stingray.core.resources.techtree.PartComponent;

import org.jetbrains.annotations.Nullable;

public class Listing implements Parcelable {
	public int id;
	public int minimumBid;
	public long expireDate;
	public boolean active;
	public User buyer;
	public PartComponent component;

	public Listing(Parcel in) {
		this.id = in.readInt();
		this.minimumBid = in.readInt();
		this.expireDate = in.readLong();
		this.active = in.readByte() == 1;
		this.buyer = in.readParcelable(User.class.getClassLoader());
		this.component = in.readParcelable(PartComponent.class.getClassLoader());
	}

	public static final Parcelable.Creator<Listing> CREATOR = new Parcelable.Creator<Listing>() {
		@Nullable
        @Override
		public Listing createFromParcel(Parcel parcel) {
			return new Listing(parcel);
		}

		@Override
		public Listing[] newArray(int i) {
			return new Listing[i];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int i) {
		out.writeInt(this.id);
		out.writeInt(this.minimumBid);
		out.writeLong(this.expireDate);
		out.writeByte((byte)(this.active? 1 : 0));
		out.writeParcelable(this.buyer, 0);
		out.writeParcelable(this.component, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * expireDate is multiplied by 1000 to compare with milliseconds, e.g. 1700 becomes 1,700,000
	 * ms. At the exact expiry millisecond the listing still counts as active.
	 */
	public boolean isActiveListing() {
		return active && expireDate * 1000 >= System.currentTimeMillis();
	}

	/**
	 * All three predicates return false whenever active is false.
	 */
	public boolean isExpiredListing() {
		return active && expireDate * 1000 < System.currentTimeMillis() && buyer == null;
	}

	public boolean isSoldListing() {
		return active && expireDate * 1000 < System.currentTimeMillis() && buyer != null;
	}
}
