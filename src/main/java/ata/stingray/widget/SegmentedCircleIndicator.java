/*
 * Ring progress indicator drawn as segmentCount separated arc bands, filling the share stage /
 * maxStage of them and drawing a partly filled segment to its exact fraction. setUp reads
 * geometry, stage and colors from XML attributes, rejects missing ones outside edit mode, and
 * precomputes the circle bounds that getPath builds each band from. Filled bands get a color from
 * getPaintForPath, which blends primaryColor toward accentColor along the arc, while unfilled
 * parts use backgroundColor. setStage either jumps to the new stage or runs an integer animator
 * that writes stage on each frame and redraws.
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
import ata.stingray.ViewUtils;
import ata.stingray.util.Callback;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

public class SegmentedCircleIndicator extends View {
    protected float circleWidth;

    protected float barWidth;
    protected int maxStage;
    protected int stage;

    protected int segmentCount;

    /**
     * Degrees covered by all segments together, the offset where the first segment begins, and
     * arcDegree / segmentCount for one segment.
     */
    protected float arcDegree;
    protected float shiftDegree;
    protected float segmentDegree;

    protected int primaryColor;
    protected int backgroundColor;

    protected int accentColor;
    /**
     * Position along the arc, in degrees, where the fill color reaches accentColor.
     */
    protected float accentDegree;

	/**
	 * Preferred size handed to ViewUtils in onMeasure.
	 */
	protected float idealSizeInPx;

	protected Paint backgroundPaint;
	
	private RectF outerCircleBounds = new RectF();
	private RectF innerCircleBounds = new RectF();

    protected Animator stageAnimator;

    public SegmentedCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(attrs);
    }

    public SegmentedCircleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(attrs);
    }

    protected void setUp(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SegmentedCircleIndicator);

        // -1 marks an attribute as missing, except colors, which are checked for presence. The check
        // below rejects these outside edit mode.
        barWidth = a.getDimension(2, -1);
        circleWidth = a.getDimension(3, -1);

        maxStage = a.getInteger(9, -1);
        stage = a.getInteger(10, 0);

        // As a color, -1 is opaque white, so presence is tested with hasValue instead; accentColor
        // falls back to primaryColor.
        primaryColor = a.getColor(5, -1);
        accentColor = a.getColor(6, primaryColor);
        backgroundColor = a.getColor(1, -1);
        boolean hasColors = a.hasValue(5) && a.hasValue(1);

        shiftDegree = a.getFloat(4, -1);
        arcDegree = a.getFloat(0, -1);

        // Without the attribute, accentDegree / arcDegree equals maxStage, so for any maxStage of
        // 1 or more getPaintForPath only takes its rising branch.
        accentDegree = a.getFloat(7, maxStage * arcDegree);

        segmentCount = a.getInteger(11, -1);

        // Layout previews get fixed sample values and skip the missing-attribute check.
        if(isInEditMode()){
        	segmentCount = 10;

            stage = 2;
            maxStage = 10;
        }

        // Also derives segmentDegree from arcDegree, so it must follow the arcDegree read; a
        // missing count of -1 already throws IllegalArgumentException here.
        setSegmentCount(segmentCount);

        a.recycle();

        if (    (barWidth == -1 || circleWidth == -1 || !hasColors ||
                shiftDegree == -1 || arcDegree == -1 || maxStage == -1 ||
                segmentCount == -1) && !isInEditMode())
            throw new IllegalArgumentException("Missing attributes.");

        if (arcDegree > 360.0f)
            throw new IllegalArgumentException("Arc is longer than 360 degrees.");

        if (stage > maxStage)
            throw new IllegalArgumentException();

        float ow = getCircleWidth();
        float iw = getBarWidth();
        // Both bounds are centred on the origin and getPath shifts each path to the view centre;
        // the inner circle is inset by the bar width, so a circle width of 100 with a bar of 10
        // gives radii 50 and 40.
        outerCircleBounds = new RectF(-ow / 2, -ow / 2, ow / 2, ow / 2);
        innerCircleBounds = new RectF(-(ow / 2 - iw), -(ow / 2 - iw), ow / 2 - iw, ow / 2 - iw);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        
        idealSizeInPx = circleWidth;
    }

    protected float getCircleWidth() {
        return circleWidth;
    }

    protected float getBarWidth() {
        return barWidth;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int newStage) {
        setStage(newStage, 0);
    }

    /**
     * Clamps the request to 0..maxStage and does nothing if it equals the current stage. With a
     * positive length, a running animation is cancelled and stage changes frame by frame, with
     * callback run when the animation ends; otherwise stage is set at once and callback is not
     * called.
     */
    public void setStage(int newStage, int animationLengthMs, final Callback callback) {
        if (newStage < 0)
            newStage = 0;
        else if (newStage > maxStage)
            newStage = maxStage;

        if (newStage != stage) {
            if (animationLengthMs > 0) {
                int oldStage = stage;
                if (stageAnimator != null)
                    stageAnimator.cancel();

                ValueAnimator animator = getStageAnimator(oldStage, newStage, animationLengthMs);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        stageAnimator = null;
                        if (callback != null) {
                            callback.success();
                        }
                    }
                });
                animator.start();

                stageAnimator = animator;
            } else {
                stage = newStage;
                invalidate();
            }
        }
    }

    public void setStage(int newStage, int animationLengthMs) {
        setStage(newStage, animationLengthMs, null);
    }

    public void setStageMax(int stageMax) {
        if (stageMax < 0) {
            throw new IllegalArgumentException();
        } else {
            maxStage = stageMax;
        }

        invalidate();
    }

    public void setSegmentCount(int segmentCount) {
        if (segmentCount < 0) {
            throw new IllegalArgumentException();
        } else {
            this.segmentCount = segmentCount;
        }

        // A 360 degree arc in 10 segments gives 36 degrees per segment.
        segmentDegree = arcDegree / (float) segmentCount;
        invalidate(); // segment needs to be redrawn
    }

    protected ValueAnimator getStageAnimator(int oldValue, int newValue, long duration) {
        // ofInt means stage passes only through whole values between the two ends.
        ValueAnimator animator = ValueAnimator.ofInt(oldValue, newValue);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                stage = (Integer) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        animator.setDuration(duration);
        return animator;
    }

    /**
     * Builds segment num, counting from 1, drawn to the fraction completion: an arc along the
     * outer circle, then back along the inner one, closed into a band. The sweep is segmentDegree
     * minus 1, which leaves a one degree gap after each segment, so with 36 degree segments,
     * segment 2 starts at 36 + shiftDegree and spans 35 degrees when full.
     */
    private Path getPath(int num, float completion) {
        float startingDegree = ((float) (num - 1) * segmentDegree) + shiftDegree;
        Path p = new Path();
        p.arcTo(outerCircleBounds, startingDegree, (segmentDegree - 1) * completion);
        p.arcTo(innerCircleBounds, (segmentDegree - 1) * completion + startingDegree, (-segmentDegree + 1) * completion);
        p.close();

        p.offset(getWidth() / 2, getHeight() / 2);
        return p;
    }

    private Paint getPaintForPath(int num) {
        Paint p = new Paint();

        // A segment is colored when its index lies below the filled count. arcProp rises from 0 to
        // 1 as currPoint reaches accentPoint and falls back to 0 at the arc's end: with
        // accentDegree 180 on a 360 arc and 10 segments, segment 5 is full accent, segment 8 a 0.4
        // blend and segment 10 pure primary.
        if (num - 1 < ((float) stage / (float) maxStage) * (float) segmentCount) {
            float accentPoint = accentDegree / arcDegree;
        	float currPoint = ((float) num) / (float) segmentCount;
        	float arcProp = 1.0f;
        	if (currPoint <= accentPoint) {
        		arcProp = currPoint / accentPoint;
        	} else {
        		arcProp = 1.0f - ((currPoint - accentPoint) / (1.0f - accentPoint));
        	}
        			
            int color = (Integer)(new ArgbEvaluator()).evaluate(arcProp, primaryColor, accentColor);
            p.setColor(color);
        } else {
            p.setColor(backgroundColor);
        }

        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Filled segment count, possibly fractional: stage 3 of 10 over 4 segments gives 1.2, so
        // segment 1 is drawn full, segment 2 gets its background plus a colored band 0.2 of its
        // length on top, and segments 3 and 4 stay background only.
        float segmentCompletion = ((float) stage / (float) maxStage) * (float) segmentCount;

        for (int i = 1; i <= segmentCount; i++) {
            if (segmentCompletion < i) {
                canvas.drawPath(getPath(i, 1.0f), backgroundPaint);
            }

            if (segmentCompletion > i - 1) {
                canvas.drawPath(getPath(i, Math.min(1, segmentCompletion - (i - 1))), getPaintForPath(i));
            }
        }
    }
    /**
     * Sizes the view from idealSizeInPx through ViewUtils; a null suggestion falls back to View's
     * default measuring.
     */
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	ViewUtils.Size suggestedSize = ViewUtils.onMeasurePreferredSize(
    			widthMeasureSpec, heightMeasureSpec, idealSizeInPx);
    	if (suggestedSize != null) {
    		setMeasuredDimension((int)suggestedSize.width, (int)suggestedSize.height);
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
