/*
 * Decal customization entry that adds nothing to CustomizationItem.
 */
package ata.stingray.app.fragments.garage;

public class CustomizationDecalItem extends CustomizationItem
{
}
