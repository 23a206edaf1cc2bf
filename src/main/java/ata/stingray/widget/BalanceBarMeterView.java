/*
 * Draws a half-ring meter across the top half of a circle whose diameter is the view width. The
 * meter has a translucent background band and two coloured zones, warning and safe, each placed by
 * start and stop fractions of the arc. The constructor reads colours, zone fractions and band
 * thickness from XML attributes. The setters and reset() change the fractions, and the change
 * shows on the next draw because none of them invalidates. glowSafeZone and glowWarningZone tween
 * the zone paints toward highlight or normal colours and invalidate on every frame, while onDraw
 * rebuilds the three reused paths from the current fractions each time.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ata.stingray.R;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

public class BalanceBarMeterView extends View
{
	/**
	 * Length in milliseconds of each glow animation.
	 */
	private static final int GLOW_ANIMATION_DURATION = 200;

	private Paint backgroundPaint;
	private Paint safePaint;
	/**
	 * Stroke paint with a shadow layer drawn under the safe zone; glowSafeZone animates its alpha
	 * to make the glow appear or fade.
	 */
	private Paint safeGlowPaint;
	private Paint warningPaint;

	/**
	 * Reused on every draw: getSegmentPath resets and refills them, so onDraw allocates no paths.
	 */
	private Path backgroundPath;
	private Path warningPath;
	private Path safePath;

	/**
	 *  as fraction of bar, 0f to 1f
	 */
	private float warningStart;
	private float warningStop;
	/**
	 * Same fractions as the warning zone: 0 is the left end of the arc, 0.5 the top and 1 the
	 * right end. A zone with both ends at 0 is not drawn.
	 */
	private float safeStart;
	private float safeStop;

	/**
	 * Radial width of the band in pixels; the inner arc sits this far inside the outer one.
	 */
	private float backgroundThickness;

	/**
	 * Derived on the first draw from the view width alone and kept afterwards, so a later size
	 * change does not move the arcs.
	 */
	private RectF outerBound;
	private RectF innerBound;
	private float radius;
	private float innerRadius;

	/**
	 * Normal and highlight colour pairs; the glow animations tween the paints between them and
	 * reset() restores the normal ones.
	 */
	private int safeColor;
	private int warningColor;
	private int safeHighlightColor;
	private int warningHighlightColor;

	private AnimatorSet safeAnimatorSet = new AnimatorSet();
	private ValueAnimator safeAnimator = new ValueAnimator();
	private ValueAnimator safeGlowAnimator = new ValueAnimator(); //safe zone alpha animator
	private ValueAnimator warningAnimator = new ValueAnimator();

	private ArgbEvaluator argbEvaluator = new ArgbEvaluator();

	public BalanceBarMeterView(Context context)
	{
		this(context, null);
	}

	public BalanceBarMeterView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BalanceBarMeterView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		// Attributes are read by position in the BalanceBarMeterView styleable array, so these
		// indices follow that declaration's order; a missing attribute falls back to 0 or the
		// resource colour.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.BalanceBarMeterView);
		warningStart = attributes.getFloat(0, 0f);
		warningStop = attributes.getFloat(1, 0f);
		safeStart = attributes.getFloat(2, 0f);
		safeStop = attributes.getFloat(3, 0f);
		backgroundThickness = attributes.getDimension(7, 0f);
		int warningColor = attributes.getColor(4, getResources().getColor(R.color.balance_meter_warning));
		int safeColor = attributes.getColor(5, getResources().getColor(R.color.balance_meter_safe));
		int backgroundColor = attributes.getColor(6, getResources().getColor(R.color.white));
		attributes.recycle();

		warningPaint = new Paint();
		warningPaint.setColor(warningColor);
		this.warningColor = warningColor;
		warningHighlightColor = getResources().getColor(R.color.balance_meter_warning_highlight);
		safePaint = new Paint();
		safePaint.setColor(safeColor);
		this.safeColor = safeColor;
		safeHighlightColor = getResources().getColor(R.color.balance_meter_safe_highlight);

		safeGlowPaint = new Paint();
		safeGlowPaint.setStyle(Paint.Style.STROKE);
		safeGlowPaint.setStrokeJoin(Paint.Join.ROUND);
		safeGlowPaint.setStrokeCap(Paint.Cap.ROUND);
		safeGlowPaint.setStrokeWidth(1f);
		safeGlowPaint.setColor(safeHighlightColor);
		safeGlowPaint.setShadowLayer(10f, 0f, 0f, safeHighlightColor);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Paint.Style.FILL);
		// Set after setColor because setColor also replaces alpha; this leaves the band at 140 of
		// 255 opacity, whatever alpha the colour had.
		backgroundPaint.setAlpha(140);
		backgroundPath = new Path();
		warningPath = new Path();
		safePath = new Path();
	}

	public void setWarningStart(float newValue)
	{
		warningStart = newValue;
	}

	public void setWarningStop(float newValue)
	{
		warningStop = newValue;
	}

	public void setSafeStart(float newValue)
	{
		safeStart = newValue;
	}

	public void setSafeStop(float newValue)
	{
		safeStop = newValue;
	}

	/**
	 * Tweens the safe paint from its current colour to the target while fading the glow stroke in
	 * or out, both over 200 ms. Starting from the current colour lets a reversed call continue
	 * smoothly, but the glow alpha always restarts from 0 or 255.
	 */
	public void glowSafeZone(boolean glow)
	{
		// Animate the safe zone color
		int toColor;
		if (glow)
		{
			toColor = safeHighlightColor;
		}
		else
		{
			toColor = safeColor;
		}

		// Cancelling the running set first stops an older animation from writing to the same
		// paints after the new one starts.
		safeAnimatorSet.cancel();
		safeAnimatorSet = new AnimatorSet();
		safeAnimator = ValueAnimator.ofObject(argbEvaluator, safePaint.getColor(), toColor);
		safeAnimator.setDuration(GLOW_ANIMATION_DURATION);
		safeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				safePaint.setColor((Integer) animation.getAnimatedValue());
				invalidate();
			}
		});
		safeAnimator.start();

		// Animate the safe zone alpha
		if (glow)
		{
			safeGlowAnimator = ValueAnimator.ofInt(0, 255);
		}
		else
		{
			safeGlowAnimator = ValueAnimator.ofInt(255, 0);
		}
		safeGlowAnimator.setDuration(GLOW_ANIMATION_DURATION);
		safeGlowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				safeGlowPaint.setAlpha((Integer) animation.getAnimatedValue());
				invalidate();
			}
		});
		safeAnimatorSet.playTogether(safeAnimator, safeGlowAnimator);
		safeAnimatorSet.start();
	}

	/**
	 * Same colour tween as glowSafeZone, but for the warning paint and with no glow stroke; the
	 * previous animator is cancelled so only one drives warningPaint.
	 */
	public void glowWarningZone(boolean glow)
	{
		// Pick the target warning zone color
		int toColor;
		if (glow)
		{
			toColor = warningHighlightColor;
		}
		else
		{
			toColor = warningColor;
		}

		// Animate the warning zone color
		warningAnimator.cancel();
		warningAnimator = ValueAnimator.ofObject(argbEvaluator, warningPaint.getColor(), toColor);
		warningAnimator.setDuration(GLOW_ANIMATION_DURATION);
		warningAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				warningPaint.setColor((Integer) animation.getAnimatedValue());
				invalidate();
			}
		});
		warningAnimator.start();
	}

	/**
	 * Restores the normal colours and hides both zones by zeroing their fractions; nothing is
	 * invalidated, so the view changes on its next draw.
	 */
	public void reset()
	{
		safePaint.setColor(safeColor);
		warningPaint.setColor(warningColor);

		warningStart = 0f;
		warningStop = 0f;
		safeStart = 0f;
		safeStop = 0f;
	}

	/**
	 * Fills path with one band segment between two fractions: an arc along the outer bound, a line
	 * inward at the stop angle, an arc back along the inner bound, then a line out at the start
	 * angle. For 0.25 to 0.5 the outer arc starts at -135 degrees and sweeps 45 degrees to the
	 * top, and the inner stop point is (radius, backgroundThickness). Both fractions at 0 leave
	 * the path empty.
	 */
	private Path getSegmentPath(Path path, float segmentStart, float segmentStop)
	{
		path.reset();
		if (segmentStart != 0 || segmentStop != 0)
		{
			float startRadians = (float) Math.toRadians(segmentStart * 180);
			float stopRadians = (float) Math.toRadians(segmentStop * 180);

			// Arcs start at the left edge and sweep clockwise over the top half
			float angleOffset = -180;

			path.addArc(outerBound, angleOffset + segmentStart * 180, (segmentStop - segmentStart) * 180);
			// Subtracting the cosine puts fraction 0 on the left, and subtracting the sine puts
			// points above the centre line, matching the arcs' direction.
			path.lineTo((float) (radius - innerRadius * Math.cos(stopRadians)), (float) (radius - innerRadius * Math.sin(stopRadians)));
			path.addArc(innerBound, angleOffset + segmentStop * 180, (segmentStop - segmentStart) * -180);
			path.lineTo((float) (radius - radius * Math.cos(startRadians)), (float) (radius - radius * Math.sin(startRadians)));
		}
		return path;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Bounds are set up once, on the first draw, when the view already has a width.
		if (outerBound == null || innerBound == null)
		{
			outerBound = new RectF(0, 0, getWidth(), getWidth());
			innerBound = new RectF(backgroundThickness, backgroundThickness, getWidth() - backgroundThickness, getWidth() - backgroundThickness);
			radius = getWidth() / 2.0f;
			innerRadius = (radius - backgroundThickness);
		}

		// Background goes first, then warning, then the safe glow stroke and the safe fill over
		// it, so the safe zone covers the warning zone where they overlap.
		canvas.drawPath(getSegmentPath(backgroundPath, 0f, 1f), backgroundPaint);
		canvas.drawPath(getSegmentPath(warningPath, warningStart, warningStop), warningPaint);
		canvas.drawPath(getSegmentPath(safePath, safeStart, safeStop), safeGlowPaint);
		// Reuses safePath as rebuilt on the line above, so these two calls must stay in this
		// order.
		canvas.drawPath(safePath, safePaint);
	}
}
