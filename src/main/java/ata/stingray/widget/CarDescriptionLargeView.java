/*
 * Variant of CarDescriptionView that inflates a large layout and supplies large tier backgrounds.
 * The base constructor calls both overrides: onInflate runs before view binding, and getTierImage
 * runs whenever a car type is set.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ata.stingray.R;

public class CarDescriptionLargeView extends CarDescriptionView
{
	public CarDescriptionLargeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onInflate(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_car_description_large, this);
	}

	@Override
	protected Drawable getTierImage(boolean faceRight, int tier)
	{
		Drawable bg = null;

		switch (tier)
		{
			default:
				if (faceRight)
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t1_bg_large);
				}
				else
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t1_bg_large_reversed);
				}
				break;

			case 2:
				if (faceRight)
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t2_bg_large);
				}
				else
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t2_bg_large_reversed);
				}
				break;

			case 3:
				if (faceRight)
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t3_bg_large);
				}
				else
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t3_bg_large_reversed);
				}
				break;
			case 4:
				if (faceRight)
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t4_bg_large);
				}
				else
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t4_bg_large_reversed);
				}
				break;
		}
		return bg;
	}
}
