/*
 * Composite rev gauge: inflates a layout with a RevMeter, a needle, an RPM label and a target
 * indicator, and drives them from two runnables that repost on one Handler every 30 ms. revUpdater
 * raises or lowers currentRev by the revving flag set through rev and revStop, updates label and
 * needle, and makes the meter fade its white layer on entering or leaving the target.
 * indicatorUpdater bobs the indicator and points it at the middle of the target. setCarType must
 * come before start because it supplies maxRev.
 */
package ata.stingray.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.core.resources.techtree.CarType;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.view.ViewHelper;

/**
 * View that handles rev activity.
 *
 */
public class RevView extends FrameLayout {
    /**
     * Phase step as a fraction of a full sine cycle per tick, so one bob lasts 1 / 0.0875, about
     * 11.4 ticks or 343 ms.
     */
    private static final float REV_INDICATOR_TRANSLATE_SPEED = 0.0875f;
    private static final float REV_INDICATOR_AMPLITUDE = 15;
    private static final int REV_UPDATE_PERIOD = 30 /* ms */;
    private static final int REV_INDICATOR_FADE_IN_DURATION = 300;
    private static final float DEFAULT_START_ANGLE = -193;
    private static final float DEFAULT_SWEEP_ANGLE = 206;

    @InjectView(R.id.rev_needle) ImageView needle;
    @InjectView(R.id.rev_meter) RevMeter meter;
	@InjectView(R.id.rev_rpm) TextView rpm;
    @InjectView(R.id.rev_indicator) ImageView indicator;

    private float maxRev;
    private float currentRev;
	/**
	 * True while the last tick was inside the target, so the meter fade is triggered only when the
	 * range is crossed, not on every tick.
	 */
	private boolean enteredTargetRev;
    private float startAngle;
    private float sweepAngle;
    private float targetStart;
    private float targetEnd;
    private float indicatorTime;
    private float revDown;
    private float revUp;
    private boolean revving;
    CarType carType;
	Handler handler = new Handler();

	/**
	 * Each tick moves by a fixed fraction of maxRev and then clamps to 0..maxRev. With
	 * setCarType's values maxRev is 9, so revving adds 0.432 per tick and reaches the top in 21
	 * ticks, while releasing drops 0.234 per tick.
	 */
	private Runnable revUpdater = new Runnable() {
		@Override
		public void run() {
            if (isRevving()) {
                currentRev += revUp * maxRev;
            } else {
                currentRev -= revDown * maxRev;
            }
            currentRev = Math.max(currentRev, 0);
            currentRev = Math.min(currentRev, maxRev);

			// Rounds to one decimal: 4.3215 becomes 43.215, rounds to 43 and shows as 4.3 RPM.
			rpm.setText(Float.toString(Math.round(currentRev * 10) / 10.0f) + " RPM");

			if (!enteredTargetRev && isRevInTarget()) {
				meter.whiteFadeIn();
				enteredTargetRev = true;
			} else if (enteredTargetRev && !isRevInTarget()) {
				meter.whiteFadeOut();
				enteredTargetRev = false;
			}

            // The needle turns about a point 12 px in from its left and bottom edges.
            ViewHelper.setPivotX(needle, 12);
            ViewHelper.setPivotY(needle, needle.getHeight() - 12);
            ViewHelper.setRotation(needle, getRotationAngle(currentRev / maxRev));
			invalidate();
			handler.postDelayed(revUpdater, REV_UPDATE_PERIOD);
		}
	};

    private Runnable indicatorUpdater = new Runnable() {
        @Override
        public void run() {
            // val runs from -30 to 0, so the indicator moves between 0 and 15 px below its rest
            // position; the phase is then wrapped to stay within one cycle.
            float val = (float) Math.sin(indicatorTime) * REV_INDICATOR_AMPLITUDE - REV_INDICATOR_AMPLITUDE;
            ViewHelper.setTranslationY(indicator, -0.5f * val);
            indicatorTime += REV_INDICATOR_TRANSLATE_SPEED * 2 * Math.PI;
            indicatorTime %= 2.0f * Math.PI;

            ViewHelper.setPivotX(indicator, 12);
            ViewHelper.setPivotY(indicator, getHeight() - getResources().getDimension(R.dimen.rev_center_bottom_offset));

            // With the default range of 0.78 to 0.85, this points at 0.815 of the scale.
            float target = (targetStart + targetEnd) / 2;
            ViewHelper.setRotation(indicator, getRotationAngle(target));
            handler.postDelayed(indicatorUpdater, REV_UPDATE_PERIOD);
        }
    };

	public RevView(Context context) {
		this(context, null);
	}

	public RevView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RevView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_rev, this);

        Views.inject(this);

        needle.setScaleType(ImageView.ScaleType.MATRIX);

        setStartAngle(DEFAULT_START_ANGLE);
        setSweepAngle(DEFAULT_SWEEP_ANGLE);
        // The green range ends where the red warning range begins, at 0.85.
        setTargetStart(0.78f);
        setTargetEnd(0.85f);
        setWarning(0.85f);
	}

    /**
     * maxRev stays 0 until this runs; the per-tick rates are fractions of maxRev.
     */
    public void setCarType(CarType carType) {
        this.carType = carType;
        maxRev = 9.0f;
        revDown = 0.026f;
        revUp = 0.048f;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        meter.setStartAngle(startAngle);
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        meter.setSweepAngle(sweepAngle);
    }

    public void setTargetStart(float start) {
        this.targetStart = start;
        meter.setTargetStart(start);
    }

    public void setTargetEnd(float end) {
        this.targetEnd = end;
        meter.setTargetEnd(end);
    }

    /**
     * Only forwarded to the meter; this view keeps no copy.
     */
    public void setWarning(float warning) {
        meter.setWarning(warning);
    }

    /**
     * Puts the needle at the start of the scale before the loops begin; the angle divides by
     * maxRev, hence the need for setCarType first.
     */
    public void start() {
        currentRev = 0.0f;

        ViewHelper.setPivotX(needle, 12);
        ViewHelper.setPivotY(needle, needle.getHeight() - 12);
        ViewHelper.setRotation(needle, getRotationAngle(currentRev / maxRev));
        needle.setVisibility(View.VISIBLE);

        invalidate();
        // The update loops reschedule themselves every REV_UPDATE_PERIOD until stop().
        handler.post(revUpdater);
        handler.post(indicatorUpdater);
    }

    /**
     * Also clears revving, so after a later start the revs fall until rev is called.
     */
    public void stop() {
        revStop();
        handler.removeCallbacks(revUpdater);
        handler.removeCallbacks(indicatorUpdater);
    }

    public void rev() {
        revving = true;
    }

    public void revStop() {
        revving = false;
    }

    public boolean isRevving() {
        return revving;
    }

    /**
     * Compared in rev units: with maxRev 9 and the default fractions, the range is 7.02 to 7.65
     * inclusive.
     */
    public boolean isRevInTarget() {
        return currentRev >= targetStart * maxRev && currentRev <= targetEnd * maxRev;
    }

    /**
     * Determine how accurately the user hit the rev.
     *
     * @return a quality score between 0.0 and 1.0.
     */
    public float getQuality() {
        // Outside the range the score drops by the distance from the range centre in scale
        // fractions: 6.3 of 9 is 0.7, giving 1 - |0.815 - 0.7| = 0.885; the lowest result for the
        // default range is 0.185.
        if (isRevInTarget()) {
            return 1.0f;
        } else {
            float target = (targetStart + targetEnd) / 2;
            return 1.0f - Math.abs(target - (currentRev / maxRev));
        }
    }

    /**
     * Same mapping as RevMeter.percentToAngle plus 90 degrees; with the defaults, 0 gives -103 and
     * 1 gives 103.
     */
    private float getRotationAngle(float percent) {
        return startAngle + (sweepAngle * percent) + 90;
    }
}
