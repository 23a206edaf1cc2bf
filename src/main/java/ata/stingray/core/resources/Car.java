package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A car is a tech-tree Part with colours, rims, stats and its installed parts grouped by category
 * name.
 */
public class Car extends Part {
    public String carClass;
	public int colorId;
	public CarRequiredStats requiredStats;
	public CarStats aggregateStats;
	public int performanceRating;
    public int color;
    public int secondColor;
    public boolean pearlescent;
    public int rim;
	public int typeId;
	public CarStats stats;

	public Map<String,List<UserPart>> parts;

    /**
     * Reads fields in exactly the order writeToParcel writes them, starting with the Part fields,
     * so both sides must change together.
     */
    public Car(Parcel source){
        super(source);

        carClass = source.readString();

        performanceRating = source.readInt();
        color = source.readInt();
        secondColor =  source.readInt();

        // Only 1 means pearlescent; any other value reads as false.
        int pearl = source.readInt();
        if (pearl == 1) {
            pearlescent = true;
        } else {
            pearlescent = false;
        }

        rim = source.readInt();

        aggregateStats = source.readParcelable(PartStats.class.getClassLoader());
        typeId = source.readInt();
        colorId = source.readInt();
        stats = source.readParcelable(CarStats.class.getClassLoader());
        requiredStats = source.readParcelable(CarRequiredStats.class.getClassLoader());

		// Map layout is a key count, then each key followed by its typed list. HashMap order does
		// not matter since every key carries its own list.
		parts = new HashMap<String,List<UserPart>>();
		int mapKeys = source.readInt();
		for (int mapIndex = 0; mapIndex < mapKeys; ++mapIndex) {
			String key = source.readString();
			List<UserPart> value = new ArrayList<UserPart>();
			source.readTypedList(value, UserPart.CREATOR);
			parts.put(key, value);
		}
	}

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(carClass);
        dest.writeInt(performanceRating);
        dest.writeInt(color);
        dest.writeInt(secondColor);
        // Boolean written as int 1 or 0 to match the read side.
        if (pearlescent)
            dest.writeInt(1);
        else
            dest.writeInt(0);
        dest.writeInt(rim);
        dest.writeParcelable(aggregateStats, 0);
        dest.writeInt(typeId);
        dest.writeInt(colorId);
        dest.writeParcelable(stats, 0);
        dest.writeParcelable(requiredStats, 0);

		dest.writeInt(parts.size());
		for(Map.Entry<String, List<UserPart>> entry: parts.entrySet()) {
			String key = entry.getKey();
			dest.writeString(key);
			dest.writeTypedList(entry.getValue());
		}
    }

	public static final Parcelable.Creator<Car> CREATOR = new Parcelable.Creator<Car>() {

		@Nullable
        public Car createFromParcel(Parcel source) {
			return new Car(source);
		}

		public Car[] newArray(int size) {
			return new Car[size];
		}
	};

	/**
	 * Returns the first equipped part whose tech-tree category equals the one asked for. Returns
	 * null when the car has no list under that category name or nothing in it is equipped.
	 */
	@Nullable
	public UserPart getEquippedPart(StingrayTechTree techTree, int category){
		PartCategory patsCategory = techTree.getPartCategory(category);
		List<UserPart> userParts = parts.get(patsCategory.category);
		if (userParts == null)
			return null;

		for(UserPart part : userParts){
			Part techTreePart = techTree.getPart(part.typeId);
			if(techTreePart.categoryId == category && part.equipped)
				return part;
		}

		return null;
	}

	/**
	 * Never null: with no parts of this type, the list is empty.
	 */
	@NotNull
	public ArrayList<UserPart> getOwnedPart(StingrayTechTree techTree, Part part){
		PartCategory category = techTree.getPartCategory(part.categoryId);
		ArrayList<UserPart> userParts = new ArrayList<UserPart>();

		List<UserPart> carParts = parts.get(category.category);
		if(carParts != null){
			for(UserPart userPart : carParts){
				if(userPart.typeId == part.id)
					userParts.add(userPart);
			}
		}
		return userParts;
	}

	/**
	 * A helper function to group the car parts into SparseArrays keyed on the part typeId.
	 * The value of the SparseArray is an ArrayList containing all parts of that type.
	 * @param now - The current date used to filter whether parts are 'built' or not.
	 * @param parentCategory - If null, this method will return all parts.  However, if it
	 * is a string, the values are limited to parts falling under that category heading.
	 *
	 * @return a SparseArray mapping part typeId values to a list of UserParts of that type.
	 */
	@NotNull
	public SparseArray<ArrayList<UserPart>> getDuplicateBuiltParts(@NotNull Date now, @Nullable String parentCategory){
		SparseArray<ArrayList<UserPart>> duplicatedParts = new SparseArray<ArrayList<UserPart>>();

		// Collect all parts that are 'built'
		for (Map.Entry<String, List<UserPart>> pair : parts.entrySet()) {

			// If parentCategory is null it means collect for all categories.  Otherwise restrict this
			// collection to a specific category
			if (parentCategory != null && !pair.getKey().equals(parentCategory))
				continue;

			List<UserPart> partsData = pair.getValue();

			for (UserPart part : partsData)
			{
				// Filter the list down to only parts that are 'built' and reduce it by part type
				boolean builtCondition  = part.getBuiltTime() != null && !part.getBuiltTime().after(now);
				if (!builtCondition)
					continue;

				ArrayList<UserPart> sortedParts = duplicatedParts.get(part.typeId);
				if (sortedParts == null)
				{
					// First time seeing this part, add it to the sorted list
					sortedParts = new ArrayList<UserPart>();
					duplicatedParts.put(part.typeId, sortedParts);
				}
				sortedParts.add(part);
			}
		}

		// Now remove ALL values that do not have more than 1 entry since there will be no duplicates available
		ArrayList<Integer> keysToDelete = new ArrayList<Integer>();
		for ( int i = 0; i < duplicatedParts.size(); i++)
		{
			int key = duplicatedParts.keyAt(i);
			ArrayList<UserPart> value = duplicatedParts.valueAt(i);

			if (value.size() <= 1)
				keysToDelete.add(key);
		}

		for (Integer key : keysToDelete)
			duplicatedParts.remove(key);
		return duplicatedParts;
	}

	/**
	 * Two cars match when both id and typeId match; colours, parts and stats are ignored.
	 */
	public boolean equals(Car car){
		return this.id == car.id && this.typeId == car.typeId;
	}
}
