package ata.stingray.widget.map;

import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.TurfState;
import ata.stingray.util.Callback;

/**
 * playTakeOverAnimation takes the new driver before the old one, the reverse of
 * resolveTakeoverAnimationDrawable in the button views.
 */
public interface TurfMapView {

	/**
	 * Bonus kinds passed to setTakeOverBonus.
	 */
	public static enum TakeOverBonusType {  
		CASH,
		XP,
		CRATE,
		PREMIUM;
	}
	
	/**
	 * Updates the map object with new data from the specified TurfState regarding this TurfMapView.
	 */
	public void update(TurfState turf);
	
	/**
	 * Sets the bonus type for the TurfMapView.
	 * @param bonus The TakeOverBonus type to set this TurfMapView to.
	 */
	public void setTakeOverBonus(TakeOverBonusType bonus);
	
	/**
	 * Make visible this TurfMapView's takeover bonus icon.
	 */
	public void showTakeOverBonus(TurfState turf);
	
	/**
	 * Hide this TurfMapView's takeover bonus icon.
	 */
	public void hideTakeOverBonus();
	
	/**
	 * Play the PVP Attack animation.
	 */
	public void playUnderAttackAnimation();
	
	/**
	 * Halt the PVP Attack animation.
	 */
	public void stopUnderAttackAnimation();
	
	/**
	 * Play the takeover animation for this TurfMapView's turf.
	 * @param callback A Callback function to be called after the animation finishes playing.
	 */
	public void playTakeOverAnimation(DriverShallow newDriver, DriverShallow oldDriver, Callback callback);
}
