/*
 * Map button for an ordinary turf. It hides the inherited boss icon, supplies the standard own,
 * neutral and enemy icons, and picks one of four takeover sprites based on who took the turf and
 * who held it before. The sprite choice compares the new owner against the current driver from the
 * account store and treats driver id 1 as the neutral owner.
 */
package ata.stingray.widget.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.resources.DriverShallow;

import com.squareup.otto.Subscribe;

public class TurfDistrictMapButtonView extends TurfDistrictMapBaseButtonView {
	
	private final static String TAG = TurfDistrictMapButtonView.class.getCanonicalName();

	public TurfDistrictMapButtonView(Context context) {
		this(context, null);
	}

	public TurfDistrictMapButtonView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TurfDistrictMapButtonView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		bossIconView.setVisibility(View.GONE);
	}

	@Override
	public void setupTurfDistrictMapImageView() {
		Drawable ownedIcon = getResources().getDrawable(R.drawable.turf_image_view_neutral);
		Drawable eneymIcon = getResources().getDrawable(R.drawable.turf_image_view_enemy);
		Drawable neutralIcon = getResources().getDrawable(R.drawable.turf_image_view_own);
		// Given the own, neutral, enemy parameter order of setIconStates, the own slot receives
		// turf_image_view_own, the neutral slot turf_image_view_neutral and the enemy slot
		// turf_image_view_enemy.
		turfDistrictMapImageView.setIconStates(neutralIcon, ownedIcon, eneymIcon);
	}

	@Override
	public SpriteDrawable resolveTakeoverAnimationDrawable(DriverShallow oldDriver, DriverShallow newDriver) {
		// Both drivers must be non-null. Example: with current driver 42, newDriver 42 and
		// oldDriver 1 give turf_takeover_neutral_own, while newDriver 7 and oldDriver 5 give
		// turf_takeover_enemy.
		String drawablePath = "";
		SpriteDrawable takeoverDrawable = null;

		// If the user has taken over the turf:
		if (newDriver.id == accountStore.getCurrentDriver().id) {
			// If it's owned by someone else:
			if (oldDriver.id != 1) {
				drawablePath = "spritesheet/turf_takeover";
			}
			
			// Or it's owned by the neutral driver (neutral):
			else {
				drawablePath = "spritesheet/turf_takeover_neutral_own";
			}
		} 
		
		// Otherwise, someone else has taken over the turf:
		else {
			// If it's owned by someone...
			if (oldDriver.id != 1) {
				drawablePath = "spritesheet/turf_takeover_enemy";
			} 
			
			// Or it's owned by the neutral driver (neutral):
			else {
				drawablePath = "spritesheet/turf_takeover_neutral_enemy";
			}
		}

		try {
			takeoverDrawable = stingrayAssetManager.getSpriteDrawable(drawablePath);
		} catch (AssetNotFoundException e) {
			// A missing sprite is only logged at debug level, and null is returned in its place.
			Log.d(TAG, e.getMessage());
		}

		return takeoverDrawable;
	}
	
	@Override
	protected void updateAnimationVisibility(int visibility) {
		super.updateAnimationVisibility(visibility);
		// Re-hides the boss icon after the superclass applies the visibility, so on an ordinary
		// turf it stays GONE whatever value is passed.
		bossIconView.setVisibility(View.GONE);
	}

	@Override
	@Subscribe
	public void onTutorialStateEvent(TutorialStateEvent event) {
		super.onTutorialStateEvent(event);
	}
}
