/*
 * Shows, hides and animates a tutorial pointer arrow held in an ImageView. While shown, the arrow
 * bobs endlessly along the axis of its direction; hiding drops the image, stops the animator and
 * sets GONE or INVISIBLE according to the gone flag. The direction sets the rotation and, together
 * with showArrow, picks one of two drawables. cleanup stops the animator, clears pending handler
 * callbacks and hides the arrow.
 */
package ata.stingray.core.tutorial;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.util.ViewClippingUtil;

public class TutorialArrowAnimator {
	public static enum Direction {NORTH, SOUTH, EAST, WEST};
	
	private ImageView arrowView;
	private ObjectAnimator currentAnimator;
	private boolean showArrow = false;
	private Direction direction = Direction.SOUTH;
	/**
	 * Bob amplitude in translation units; it is read only when an animation starts, so a change
	 * takes effect on the next showArrow(true).
	 */
	private float distance = 30;
	private boolean gone = true;
	private Handler handler = new Handler();
	
	public TutorialArrowAnimator(ImageView arrowView) {
		this(arrowView, true);
	}

	/**
	 * gone decides whether hiding uses GONE or INVISIBLE; parent clipping is turned off so the
	 * translated arrow can draw beyond its parents' bounds.
	 */
	public TutorialArrowAnimator(ImageView arrowView, boolean gone) {
		this.arrowView = arrowView;
		this.gone = gone;
		hideArrow();
		ViewClippingUtil.disableParentClipping(arrowView);
	}
	
	public void cleanup() {
		stopAnimation();
		handler.removeCallbacksAndMessages(null);
		arrowView.setImageBitmap(null);
		hideArrow();
	}

	public void showArrow(boolean show) {
		if (showArrow == show) {
			// No change
			return;
		}
		showArrow = show;
		
		if (showArrow) {
			if (direction == Direction.NORTH || direction == Direction.SOUTH) {
				arrowView.setImageResource(R.drawable.arrow);
			} else {
				arrowView.setImageResource(R.drawable.arrow_side);
			}
			arrowView.setVisibility(View.VISIBLE);
			startAnimation();
		} else {
			arrowView.setImageBitmap(null);
			hideArrow();
			stopAnimation();
		}
	}

	/**
	 * NORTH and WEST are the SOUTH and EAST images turned 180 degrees; the drawable is swapped
	 * only while shown, because showArrow chooses it when revealing.
	 */
	public void setDirection(Direction direction) {
		this.direction = direction;
		switch (direction) {
			case NORTH:
				arrowView.setRotation(180);
				break;
			case SOUTH:
				arrowView.setRotation(0);
				break;
			case EAST:
				arrowView.setRotation(0);
				break;
			case WEST:
				arrowView.setRotation(180);
				break;
		}
		

		if (showArrow) {
			if (direction == Direction.NORTH || direction == Direction.SOUTH) {
				arrowView.setImageResource(R.drawable.arrow);
			} else {
				arrowView.setImageResource(R.drawable.arrow_side);
			}
		}
	}
	
	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setGone(boolean gone) {
		this.gone = gone;
		
		// Only moves between the two hidden states, so a VISIBLE arrow stays visible.
		if (arrowView.getVisibility() == View.INVISIBLE && gone) {
			arrowView.setVisibility(View.GONE);
		}
		
		if (arrowView.getVisibility() == View.GONE && !gone) {
			arrowView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void startAnimation() {
		stopAnimation();
		
		// Example: SOUTH with distance 30 animates translationY through -30, 0, -30 each second;
		// NORTH uses +30, and EAST or WEST do the same on translationX.
		float realDistance = (direction == Direction.NORTH || direction == Direction.WEST) ? distance : -distance;
		String propertyName = (direction == Direction.NORTH || direction == Direction.SOUTH) ? "translationY" : "translationX";
		
		currentAnimator = ObjectAnimator.ofFloat(arrowView, propertyName, realDistance, 0, realDistance);
		currentAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		currentAnimator.setDuration(1000);
		// -1 repeats indefinitely, so the loop runs until stopAnimation ends it.
		currentAnimator.setRepeatCount(-1);
		currentAnimator.start();
	}
	
	private void stopAnimation() {
		if (currentAnimator != null) {
			currentAnimator.end();
			currentAnimator = null;
		}
	}

	private void hideArrow() {
		if (gone) {
			arrowView.setVisibility(View.GONE);
		} else {
			arrowView.setVisibility(View.INVISIBLE);
		}
	}
}
