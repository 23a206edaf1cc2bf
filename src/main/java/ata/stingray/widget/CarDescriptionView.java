/*
 * Shows a car's name, PP and tier in two mirrored copies, right-facing and left-facing, with one
 * visible at a time. The constructor calls the overridable onInflate to add the layout, binds the
 * views and selects the right-facing copy. Subclasses change the layout and tier art through
 * onInflate and getTierImage. Setters always write both copies, so switching direction needs no
 * rebinding.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.core.resources.techtree.CarType;

import butterknife.InjectView;
import butterknife.Views;

public class CarDescriptionView extends FrameLayout
{
	@InjectView(R.id.car_description_name)
	TextView nameRight;

	@InjectView(R.id.car_description_pp)
	TextView ppRight;

	@InjectView(R.id.car_description_tier)
	TextView tierRight;

	@InjectView(R.id.car_description_name_left)
	TextView nameLeft;

	@InjectView(R.id.car_description_pp_left)
	TextView ppLeft;

	@InjectView(R.id.car_description_tier_left)
	TextView tierLeft;

	@InjectView(R.id.car_description_name_left_container)
	ViewGroup leftContainer;

	@InjectView(R.id.car_description_name_right_container)
	ViewGroup rightContainer;

	public CarDescriptionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Inflation must come before Views.inject, which finds the views in whatever layout
		// onInflate added; in the layout editor, binding and direction are skipped.
		onInflate(context);

		if (!isInEditMode())
		{
			Views.inject(this);
			setDirection(true);
		}
	}

	protected void onInflate(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_car_description, this);
	}

	public void setCarType(CarType carType)
	{
		// The model is upper-cased, and carClass is used as the tier number.
		setName(carType.model.toUpperCase());
		setTier(carType.carClass);
	}

	protected void setName(String name)
	{
		nameRight.setText(name);
		nameLeft.setText(name);
	}

	public void setPP(int pp)
	{
		// Zero-padded to at least four digits: 42 becomes 0042, 12345 stays 12345 and -5 becomes
		// -005.
		String ppText = String.format("%04d", pp);
		ppRight.setText(ppText);
		ppLeft.setText(ppText);
	}

	private void setTier(int classLevel)
	{
		// For carClass 3 the label reads T3.
		String tier = String.format("T%d", classLevel);
		tierLeft.setText(tier);
		tierRight.setText(tier);

		Drawable bg = getTierImage(true, classLevel);

		// A null drawable leaves the container's current background in place.
		if (bg != null)
		{
			rightContainer.setBackgroundDrawable(bg);
		}

		bg = getTierImage(false, classLevel);

		if (bg != null)
		{
			leftContainer.setBackgroundDrawable(bg);
		}
	}

	/**
	 * Uses GONE rather than INVISIBLE, so the hidden copy takes no layout space.
	 */
	public void setDirection(boolean faceRight)
	{
		if (faceRight)
		{
			rightContainer.setVisibility(View.VISIBLE);
			nameRight.setVisibility(View.VISIBLE);
			ppRight.setVisibility(View.VISIBLE);
			tierRight.setVisibility(View.VISIBLE);

			leftContainer.setVisibility(View.GONE);
			nameLeft.setVisibility(View.GONE);
			ppLeft.setVisibility(View.GONE);
			tierLeft.setVisibility(View.GONE);
		}
		else
		{
			rightContainer.setVisibility(View.GONE);
			nameRight.setVisibility(View.GONE);
			ppRight.setVisibility(View.GONE);
			tierRight.setVisibility(View.GONE);

			leftContainer.setVisibility(View.VISIBLE);
			nameLeft.setVisibility(View.VISIBLE);
			ppLeft.setVisibility(View.VISIBLE);
			tierLeft.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tiers 2 to 4 map to their own art and every other value to tier 1, with reversed images for
	 * the left-facing copy.
	 */
	protected Drawable getTierImage(boolean faceRight, int tier)
	{
		Drawable bg = null;

		switch (tier)
		{
			default:
				if (faceRight)
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t1_bg);
				}
				else
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t1_bg_reversed);
				}
				break;

			case 2:
				if (faceRight)
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t2_bg);
				}
				else
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t2_bg_reversed);
				}
				break;

			case 3:
				if (faceRight)
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t3_bg);
				}
				else
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t3_bg_reversed);
				}
				break;
			case 4:
				if (faceRight)
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t4_bg);
				}
				else
				{
					bg = getResources().getDrawable(R.drawable.race_prep_car_rating_t4_bg_reversed);
				}
				break;
		}
		return bg;
	}
}
