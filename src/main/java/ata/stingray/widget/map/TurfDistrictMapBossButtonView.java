/*
 * Configures a map button for a boss turf on top of the shared base button. The constructor moves
 * the inherited header, footer, animation and star views using boss-specific dimensions. The image
 * view gets boss icons, and every takeover plays the same boss sprite. The inherited view fields
 * are used right after super(...), so they must already be set when it returns.
 */
package ata.stingray.widget.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.resources.DriverShallow;

import com.squareup.otto.Subscribe;

public class TurfDistrictMapBossButtonView extends TurfDistrictMapBaseButtonView {

	public TurfDistrictMapBossButtonView(Context context) {
		this(context, null);
	}

	public TurfDistrictMapBossButtonView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TurfDistrictMapBossButtonView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// getDimension returns pixels as a float, and the cast truncates, so 12.7 px becomes a 12
		// px margin.
		headerLayoutParams.bottomMargin = (int) getResources().getDimension(
				R.dimen.turf_district_map_header_boss_margin);
		headerLayoutParams.gravity = Gravity.CENTER;
		headerView.setLayoutParams(headerLayoutParams);

		FrameLayout.LayoutParams footerLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		footerLayoutParams.topMargin = (int) getResources().getDimension(
				R.dimen.turf_district_map_footer_boss_margin);
		footerLayoutParams.gravity = Gravity.CENTER;
		footerView.setLayoutParams(footerLayoutParams);

		// The animation view gets a fixed boss-sized box instead of wrapping its content, centered
		// and raised by a bottom margin.
		FrameLayout.LayoutParams animLP = new FrameLayout.LayoutParams(
				(int) context.getResources().getDimension(
						R.dimen.turf_map_object_container_boss_animation_width),
				(int) context.getResources().getDimension(
						R.dimen.turf_map_object_container_boss_animation_height));
		animLP.gravity = Gravity.CENTER;
		animLP.bottomMargin = (int) context
				.getResources()
				.getDimension(
						R.dimen.turf_map_object_container_boss_animation_margin_bottom);
		animationView.setLayoutParams(animLP);

		// Keeps the star container's existing params and changes only the bottom margin. The cast
		// needs those params to already be FrameLayout.LayoutParams, or it throws
		// ClassCastException.
		FrameLayout.LayoutParams starLayoutParams = (FrameLayout.LayoutParams) starContainer
				.getLayoutParams();
		starLayoutParams.bottomMargin = (int) getResources().getDimension(
				R.dimen.turf_district_map_star_boss_margin);
		starContainer.setLayoutParams(starLayoutParams);
	}

	@Override
	public void setupTurfDistrictMapImageView() {
		Drawable ownedIcon = getResources().getDrawable(
				R.drawable.turf_image_view_boss_locked);
		Drawable eneymIcon = getResources().getDrawable(
				R.drawable.turf_image_view_boss_undefeated);
		Drawable neutralIcon = getResources().getDrawable(
				R.drawable.turf_image_view_boss_defeated);
		// setIconStates takes own, neutral and enemy in that order. So the defeated drawable shows
		// for OWN and BOSS_OWN, the undefeated one for ENEMY and BOSS, and the locked one for
		// every other status.
		turfDistrictMapImageView.setIconStates(neutralIcon, ownedIcon,
				eneymIcon);
	}

	@Override
	public SpriteDrawable resolveTakeoverAnimationDrawable(
			DriverShallow oldDriver, DriverShallow newDriver) {
		// Both drivers are ignored, and every boss takeover uses one sprite. If that asset is
		// missing, the exception is swallowed and null is returned.
		SpriteDrawable takeoverDrawable = null;
		try {
			takeoverDrawable = stingrayAssetManager
					.getSpriteDrawable("spritesheet/turf_takeover_boss");
		} catch (AssetNotFoundException e) {
		}
		return takeoverDrawable;
	}

	@Override
	@Subscribe
	public void onTutorialStateEvent(TutorialStateEvent event) {
		super.onTutorialStateEvent(event);
	}
}
