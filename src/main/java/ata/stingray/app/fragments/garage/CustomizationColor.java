/*
 * Holds one paint color choice for customization: its id, one or two color values, a pearlescent
 * flag, a display description, a price and a sort rank. Each constructor fills a different subset
 * of these fields, and the cost fields come from CustomizationItem. The static comparator orders
 * colors by sortRank, lowest first.
 */
package ata.stingray.app.fragments.garage;

import ata.stingray.core.resources.techtree.CarColor;

import java.util.Comparator;

public class CustomizationColor extends CustomizationItem
{
	public int colorId;
	public int color;
    public int secondColor;
    public boolean pearlescent;

    public float sortRank;

	public CustomizationColor(int colorId, int color, int cost, int costType)
	{
		this.color = color;
		this.colorId = colorId;
        this.cost = cost;
        this.costType = costType;
        this.equipped = false;
	}

    /**
     * Builds a two-color pearlescent entry. Cost, cost type and sort rank keep their defaults.
     */
    public CustomizationColor(int colorId, int firstColor, int secondColor)
    {
        this.color = firstColor;
        this.secondColor = secondColor;
        this.colorId = colorId;
        this.pearlescent = true;
    }

    public CustomizationColor(int colorId, int color, int secondColor, boolean pearlescent, String description, int cost, int costType, float sortRank) {
        this.colorId = colorId;
        this.color = color;
        this.secondColor = secondColor;
        this.pearlescent = pearlescent;
        this.description = description;
        this.cost = cost;
        this.costType = costType;
        this.sortRank = sortRank;
    }

    public CustomizationColor(CarColor carColor) {
        this.colorId = carColor.id;
        this.color = carColor.color;
        this.secondColor = carColor.secondColor;
        this.description = carColor.name;
        this.pearlescent = carColor.pearlescent;
        this.sortRank = carColor.sortRank;

        // A premium cost of zero selects cost type 0 with the regular cost. For example,
        // premiumCost 0 and cost 500 give type 0 and cost 500, while premiumCost 20 gives type 1
        // and cost 20.
        this.costType = carColor.premiumCost == 0 ? 0 : 1;
        this.cost = costType == 0 ? carColor.cost : carColor.premiumCost;
    }

    public static Comparator<CustomizationColor> comparator = new Comparator<CustomizationColor>() {
        @Override
        public int compare(CustomizationColor lhs, CustomizationColor rhs) {
            // Sorts ascending, so a rank of 1.5 comes before 2.0. Equal ranks compare as 0,
            // leaving their order to the sort used.
            return lhs.sortRank < rhs.sortRank ? -1 : (lhs.sortRank > rhs.sortRank ? 1 : 0);
        }
    };

}
