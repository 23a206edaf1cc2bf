/*
 * Parcels a Bundle holding a rim, a colour and a decal item and reads it back, checking that each
 * returns as its own subclass with its fields intact.
 */
package ata.stingray.app.fragments.garage;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomizationItemTest {

    /**
     * The customization grid keeps its items in a Bundle and tells rims from decals by class, so
     * a parcelled item must come back as the same kind with its state.
     */
    @Test
    public void itemsComeBackFromAParcelledBundleAsTheSameKind() {
        CustomizationRimItem rim = new CustomizationRimItem(12);
        rim.equipped = true;
        rim.description = "Rim";
        // The arguments are positional; the asserts below rely on 0x00ff00 as the second colour,
        // true as pearlescent, 50 as cost and 1 as costType.
        CustomizationColor color = new CustomizationColor(3, 0xff0000, 0x00ff00, true, "Red", 50, 1, 2f);
        ArrayList<CustomizationItem> items = new ArrayList<>();
        items.add(rim);
        items.add(color);
        items.add(new CustomizationDecalItem());
        Bundle args = new Bundle();
        args.putParcelableArrayList("items", items);

        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        // Rewinds to the start, or createFromParcel would begin reading where the writing stopped.
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // A Bundle unparcels lazily, so the class loader must be set before the first get for the
        // item classes to be found.
        restored.setClassLoader(CustomizationItem.class.getClassLoader());
        parcel.recycle();
        ArrayList<CustomizationItem> back = restored.getParcelableArrayList("items");

        assertTrue(back.get(0) instanceof CustomizationRimItem);
        assertEquals(12, back.get(0).id);
        assertTrue(back.get(0).equipped);
        assertEquals("Rim", back.get(0).description);
        CustomizationColor colorBack = (CustomizationColor) back.get(1);
        assertEquals(0x00ff00, colorBack.secondColor);
        assertTrue(colorBack.pearlescent);
        assertEquals(50, colorBack.cost);
        assertEquals(1, colorBack.costType);
        assertTrue(back.get(2) instanceof CustomizationDecalItem);
    }
}
