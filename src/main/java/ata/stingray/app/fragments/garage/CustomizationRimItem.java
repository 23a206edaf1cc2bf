/*
 * Rim customization entry built from its id alone.
 */
package ata.stingray.app.fragments.garage;

public class CustomizationRimItem extends CustomizationItem
{
	public CustomizationRimItem(int id)
	{
		this.id = id;
	}

}
