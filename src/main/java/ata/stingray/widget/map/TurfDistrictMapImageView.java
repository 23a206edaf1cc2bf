/*
 * Shows one of three icon drawables according to a turf's status. The first icons come from XML
 * attributes and can be replaced in code through setIconStates. update stores the TurfState and
 * switches the displayed drawable.
 */
package ata.stingray.widget.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.TurfState;

import com.squareup.otto.Bus;

public class TurfDistrictMapImageView extends ImageView {
	
	protected Drawable iconStateNeutral;
	protected Drawable iconStateEnemy;
	protected Drawable iconStateOwn;
	
	protected Bus bus;
	protected TurfState turf;

	public TurfDistrictMapImageView(Context context) {
		this(context, null);
	}

	public TurfDistrictMapImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TurfDistrictMapImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray appearance = context.obtainStyledAttributes(attrs,
                R.styleable.TurfDistrictMapImageView);
		
		// Drawables are read by styleable index. An attribute that is not set yields null, which
		// later displays as no image.
		iconStateOwn = appearance.getDrawable(0);
		iconStateNeutral = appearance.getDrawable(2);
		iconStateEnemy = appearance.getDrawable(1);
		// recycle hands the TypedArray back for reuse, so it must come after the last read.
		appearance.recycle();
	}
	
	public void setBus(Bus bus) {
	    this.bus = bus;
	}
	
	/**
	 * Only stores the drawables, and the displayed image changes on the next setStatus or update
	 * call.
	 */
	public void setIconStates(Drawable iconStateOwn, Drawable iconStateNeutral, Drawable iconStateEnemy) {
		this.iconStateOwn = iconStateOwn;
		this.iconStateNeutral = iconStateNeutral;
		this.iconStateEnemy = iconStateEnemy;
	}
	
	public void setStatus(Turf.Status status) {
		// Any status other than OWN, BOSS_OWN, ENEMY and BOSS falls to the neutral icon. A null
		// status throws NullPointerException from the enum switch.
		switch(status) {
			default:
				this.setImageDrawable(iconStateNeutral);
				break;
				
			case OWN:
			case BOSS_OWN:
				this.setImageDrawable(iconStateOwn);
				break;
				
			case ENEMY:
			case BOSS:
				this.setImageDrawable(iconStateEnemy);
				break;
		}
	}
	
	/**
	 * Update the turf district map image with the data from the TurfState
	 */
	public void update(TurfState turf) {
		// turf must be non-null, since its status is read straight away.
		this.turf = turf;
		setStatus(turf.status);
	}
}
