/*
 * Sets an ImageView's drawable to the icon for a car class letter, looked up in a resource array.
 */
package ata.stingray.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.ImageView;

import ata.stingray.R;

public class CarClassIcon {

    @SuppressWarnings("UnusedDeclaration")
    public static void update(Context context, String carClass, ImageView carClassIcon) {
        final TypedArray carClassImages = context.getResources().obtainTypedArray(R.array.car_classes);

        //index is the index into the car_classes array specified by car class.
        int index = "ABCDES".indexOf(carClass);

        // The letter's position in "ABCDES" picks the array entry, e.g. "C" gives 2; the class A
        // drawable is the fallback when that entry holds no resource id.
        carClassIcon.setImageDrawable(context.getResources().getDrawable(carClassImages.getResourceId(index, R.drawable.garage_car_stats_class_a)));

        // The TypedArray is released only after its last read, since getResourceId must not run on
        // a recycled array.
        carClassImages.recycle();
    }

}
