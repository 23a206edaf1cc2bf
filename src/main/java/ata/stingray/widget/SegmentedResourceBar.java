/*
 * Draws a rounded bar with a gradient border, split into segments whose fill shows a resource
 * value against a maximum. Changes to the value or maximum animate the fill and flash a glow.
 * setUp reads sizes and colors from attributes. onSizeChanged derives the segment width, paints
 * and corner bounds, then calls calculateSegments to build the partly filled first and last
 * segment paths and the fractional segmentCompletion that onDraw reads. The setters go through
 * queueFillAnimation and queueFlashAnimation, which post fillRunnable on the view's Handler.
 * fillRunnable moves resourceDisplayed toward resourceCurrent over fillLength ms, then starts
 * flashRunnable, which fades glowPaint in and out over flashLength ms.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import ata.stingray.R;

/**
 * A horizontal bar that contains segments that can be filled based on the
 * currentResource and flash with a highlight glow when currentResource is
 * changed. Also has additional segmentation gaps.
 */
public class SegmentedResourceBar extends View {
    protected int    segmentCount;
    protected float  segmentTop;
    protected float  segmentBottom;
    /**
     * Value actually drawn: it trails resourceCurrent while a fill runs and equals it once the
     * fill ends.
     */
    protected float  resourceDisplayed;
    protected float  resourceMax;
    protected float  resourceCurrent;
    /**
     * Filled segments as a fraction, resourceDisplayed / resourceMax × segmentCount; for example,
     * 34 of 100 across 10 segments is 3.4.
     */
    protected float  segmentCompletion;
    protected int    borderWidth;
    protected int    segmentGap;
    protected int    resourceColorHigh;
    protected int    resourceColorLow;
    protected int    increaseGlowColor;
    protected int    decreaseGlowColor;
    protected int    borderColorTop;
    protected int    borderColorBottom;
    protected int    cornerRadius;
    protected int    shadowColor;
    protected int    shadowSize;
    protected float  segmentWidth;
    protected Paint  backgroundPaint;
    protected Paint  resourcePaint;
    protected Paint  glowPaint;
    protected Paint  highlightPaint;
    protected Paint  shadowPaint;
    protected boolean highlight;
    protected boolean flashing;
    protected long   flashStart;
    protected boolean filling;
    protected long   fillStart;
    /**
     * Integer division gives 33 ms between frames, roughly 30 per second; fillStep uses the same
     * value.
     */
    protected int    flashStep = 1000/30;
    protected int    flashLength = 400;
    protected int    fillStep = 1000/30;
    protected int    fillLength = 250;
    /**
     * Gap between the target and the displayed value when the fill started; the fill closes it
     * linearly.
     */
    protected float  fillResources;
    /**
     * Rebuilt by calculateSegments and drawn as they are by onDraw.
     */
    protected Path   firstSegment;
    protected Path   lastSegment;
    protected RectF  backgroundRect;
    protected RectF  shadowBounds;
	protected RectF  blCornerBounds;
    protected RectF  brCornerBounds;
    protected RectF  tlCornerBounds;
    protected RectF  trCornerBounds;
    /**
     * Created when the view is constructed, so it posts the runnables to the looper of the
     * constructing thread.
     */
    protected Handler handler = new Handler();
    protected boolean animating;


    public SegmentedResourceBar(Context context) {
        super(context);
        setUp(null);
    }

    public SegmentedResourceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(attrs);
    }

    public SegmentedResourceBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(attrs);
    }

    /**
     * Attributes are read by styleable index, with -1 marking an absent value. Colors are tested
     * with hasValue instead, because -1 is a real color. The check is skipped in the layout
     * editor.
     */
    protected void setUp(AttributeSet attrs) {
        // TypedArray parses the attributes.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SegmentedResourceBar);

        segmentCount     =               a.getInteger( 0, -1);
        resourceMax      =                 a.getFloat(1, -1.0f);
        resourceCurrent  =                 a.getFloat(2, -1.0f);
        segmentGap       =      a.getDimensionPixelSize(3, -1);
        borderWidth      =      a.getDimensionPixelSize(4, -1);
        cornerRadius     =      a.getDimensionPixelSize(5, -1);
        shadowSize       =      a.getDimensionPixelSize(6, -1);
        borderColorTop   =               a.getColor(7, -1);
        borderColorBottom=               a.getColor(8, -1);
        shadowColor      =               a.getColor(9, -1);
        resourceColorLow =               a.getColor(10, -1);
        resourceColorHigh=               a.getColor(11, -1);
        increaseGlowColor=               a.getColor(12, -1);
        decreaseGlowColor=               a.getColor(13, -1);
        boolean colorsMissing = !a.hasValue(7) || !a.hasValue(8) || !a.hasValue(9) ||
                !a.hasValue(10) || !a.hasValue(11) || !a.hasValue(12) || !a.hasValue(13);

        a.recycle();

        // The bar starts out showing the current resource value.
        resourceDisplayed = resourceCurrent;

        // Test to see if all required attributes exist.
        if (!isInEditMode() &&
            (segmentCount == -1        || resourceMax == -1.0f || resourceCurrent == -1.0f ||
             segmentGap == -1          || borderWidth == -1    || colorsMissing            ||
             cornerRadius == -1        || shadowSize == -1))
            throw new IllegalArgumentException("Missing attributes.");

        // Initialize class components.
        glowPaint = new Paint();
        glowPaint.setColor(increaseGlowColor);
        shadowPaint = new Paint();
        shadowPaint.setColor(shadowColor);
        // While pressed, the segments are drawn with the increase glow color.
        this.highlightPaint = new Paint();
        this.highlightPaint.setColor(increaseGlowColor);

        // No animations running yet.
        filling = false;
        flashing = false;
        animating = false;

        setFocusable(true);
    }

    // Set bar to display a new maximum for its resource value.
    public void setResourceMaximum(float resourceMaximum) {
        // Changing the maximum queues a fill toward the unchanged resourceCurrent. It moves the
        // bar only if an earlier fill was still under way, because otherwise the displayed value
        // already equals the target. The glow uses the increase color when the maximum grew.
        if (this.resourceMax != resourceMaximum) {
            float oldResourceMax = this.resourceMax;
            this.resourceMax = resourceMaximum;

            // init fill animation.
            this.queueFillAnimation(this.resourceCurrent);

            // init flash animation.
            this.queueFlashAnimation(resourceMaximum > oldResourceMax);
        }
    }

    // Set bar to display change its current resource.
    public void setCurrentResource(float resourceCurrent) {
        // The flash direction compares the new value with the old one before it is overwritten
        // below. The fill runnable is only posted, so when it runs it reads the new
        // resourceCurrent. Example: displayed 40 and new value 70 give fillResources 30, and 125
        // ms into the 250 ms fill the bar shows 70 - 0.5 × 30 = 55.
        if (this.resourceCurrent != resourceCurrent) {
            // Init fill animation.
            this.queueFillAnimation(resourceCurrent);

            // Init flash animation.
            this.queueFlashAnimation(resourceCurrent > this.resourceCurrent);

            this.resourceCurrent = resourceCurrent;
        }
    }

    public void setSegmentCount(int segmentCount) {
        if (this.segmentCount != segmentCount) {
            this.segmentCount = segmentCount;
            // Reuses onSizeChanged at the current size to recompute the segment width, bounds and
            // paths for the new count.
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            invalidate();
        }
    }

    /**
     * onDraw replaces highlight with the pressed state on every draw, so a value set here lasts
     * only until the next draw.
     */
    public void setHighlighted(boolean highlight) {
        if (highlight != this.highlight)
            invalidate();

        this.highlight = highlight;
    }

    // Fades the glow in for the first half of the flash and out for the second half.
    protected Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            // Time elapsed since the flash started.
            float runtime = System.currentTimeMillis() - flashStart;

            // flashLength / 2 is 200 ms, and runtime is a float, so the ratio keeps its fraction.
            // Example: alpha is 127 at 100 ms while rising, and 127 again at 300 ms while falling,
            // since 1 - 100/200 = 0.5.
            if(runtime < flashLength/2) {
                glowPaint.setAlpha(
                        (int)((runtime / (flashLength / 2)) * 255f));
            } else {
                glowPaint.setAlpha(
                        (int)((1.0 - (runtime - (flashLength / 2)) / (flashLength / 2)) * 255.0));
            }

            // Do animation.
            if(runtime < flashLength)   handler.postDelayed(this, flashStep);
            else {
                flashing = false;
                animating = false;
            }

            invalidate();
        }
    };

    // Moves the displayed resource toward the current value, then starts flashing.
    protected Runnable fillRunnable = new Runnable() {
        @Override
        public void run() {
            // Time elapsed since the fill started.
            float runtime = System.currentTimeMillis() - fillStart;

            // Displayed value = current - (remaining share of fillLength × fillResources), which
            // starts at the old displayed value and reaches current at fillLength. Clearing
            // filling ends the fill on the next run.
            if(runtime < fillLength && filling) {
               resourceDisplayed = resourceCurrent - ((fillLength - runtime) / fillLength) * fillResources;
               handler.postDelayed(this, fillStep);
            } else {
               // Reached when time runs out or when the runnable is posted with filling already
               // false, as queueFlashAnimation does. The value then snaps to resourceCurrent and
               // the flash clock starts.
               resourceDisplayed = resourceCurrent;
               filling = false;

               // Start flashing since drawing has stopped.
               flashing = true;
               flashStart = System.currentTimeMillis();
               handler.post(flashRunnable);
            }

            // Paths are rebuilt on every step so they follow resourceDisplayed.
            calculateSegments();
            invalidate();
        }
    };

    // Init fill animation toward a new resource value.
    protected void queueFillAnimation(float newResource) {
        // queue fill animation.
        this.fillResources = newResource - this.resourceDisplayed;
        // Removing both pending runnables leaves a single chain running. Because fillResources is
        // measured from resourceDisplayed, a new target set mid-fill continues from what is on
        // screen without a jump.
        handler.removeCallbacks(fillRunnable);
        handler.removeCallbacks(flashRunnable);
        animating = true;
        filling = true;
        fillStart = System.currentTimeMillis();
        handler.post(fillRunnable);
    }

    // Init flash animation without filling, called to indicate that
    // the resource value itself changed.
    protected void queueFlashAnimation(boolean increase) {
        // init flash animation.
        glowPaint.setColor(increase ? increaseGlowColor : decreaseGlowColor);
        // The glow starts transparent, and flashRunnable fades it in.
        glowPaint.setAlpha(0);
        flashing = true;

        // With no fill running, fillRunnable is posted anyway. Since filling is false it goes
        // straight to its end branch, which snaps the value and starts flashRunnable. During a
        // fill, the flash instead starts when the fill ends.
        if(!filling) {
            handler.removeCallbacks(flashRunnable);
            handler.post(fillRunnable);
            animating = true;
        }
    }

    // Recalculate the displayed segment dimensions based on the resourceDisplayed
    // data (different from resourceCurrent when filling), and start flash animation
    // if a new segment was filled.
    protected void calculateSegments() {
        int viewWidth = getWidth();

        // The paths need a laid-out width, so nothing is built before there is one. A flash is
        // also queued whenever the whole number of filled segments rises, for example from 2.9 to
        // 3.4.
        if(viewWidth > 0) {
            // Init highlight animation if it looks like the new resource adds a segment.
            if((int)((resourceDisplayed / resourceMax) * segmentCount) > (int)segmentCompletion)
                queueFlashAnimation(true); // Increase.

            this.segmentCompletion = (resourceDisplayed / resourceMax) * segmentCount;

            // Partially fill first segment if going to.
            float firstSegmentFill;
            // The first segment's fill is capped at one segment width.
            if(segmentCompletion < 1.0f) firstSegmentFill = (segmentCompletion) * segmentWidth;
            else firstSegmentFill = segmentWidth;

            // Start point at top left corner.
            this.firstSegment = new Path();

            // Form first segment from the corner arcs alone if the fill amount is less than the corner radius.
            if(firstSegmentFill < cornerRadius) {
                // A fill narrower than the corner radius is the slice of the rounded left end that
                // lies left of borderWidth + fill. Example: radius 10 and fill 5 give acos(0.5) =
                // 60°, so the top arc runs from 180° to 240° and the bottom arc from 120° to 180°,
                // both reaching 5 px in. A fill of 0 sweeps nothing.
                float angle = (float)Math.toDegrees(Math.acos(((float)cornerRadius - firstSegmentFill) / (float)cornerRadius));
                firstSegment.arcTo(this.tlCornerBounds, 180, angle);
                firstSegment.arcTo(this.blCornerBounds, 180 - angle, angle);
            } else {
                // A full top-left quarter arc, straight edges at the fill point, then the
                // bottom-left quarter arc.
                firstSegment.arcTo(this.tlCornerBounds, 180, 90);
                firstSegment.lineTo(borderWidth + firstSegmentFill,  segmentTop);
                firstSegment.lineTo(borderWidth + firstSegmentFill,  segmentBottom);
                firstSegment.arcTo(this.blCornerBounds, 90, 90);
            }
            firstSegment.close();

            // Last segment uses the same logic as first.
            this.lastSegment = new Path();

            // Only do last segment logic if resources will occupy it, otherwise leave it
            // invisible.
            if(segmentCompletion > segmentCount - 1) {
                // The path is built only once completion enters the last segment; otherwise it
                // stays empty. The fill is measured from that segment's left edge.
                float lastSegmentFill = (segmentCompletion - (segmentCount -1)) * segmentWidth;

                lastSegment.moveTo(viewWidth - borderWidth - segmentWidth, segmentTop);

                // The edges stay straight until the fill reaches the right corner arc.
                if(lastSegmentFill < segmentWidth - cornerRadius) {
                    lastSegment.lineTo(viewWidth - borderWidth - segmentWidth + lastSegmentFill,
                           segmentTop);
                    lastSegment.lineTo(viewWidth - borderWidth - segmentWidth + lastSegmentFill,
                           segmentBottom);
                } else {
                    // Example: width 40, radius 10 and fill 35 give asin((35 - 30) / 10) = 30°, so
                    // the arcs run from 270° to 300° and from 60° to 90°, each ending 5 px left of
                    // the inner right edge.
                    float angle = (float)Math.toDegrees(Math.asin((lastSegmentFill - (segmentWidth - cornerRadius))
                            / (float)cornerRadius));

                    lastSegment.arcTo(this.trCornerBounds, 270, angle);
                    lastSegment.arcTo(this.brCornerBounds, 90 - angle, angle);
                }

                lastSegment.lineTo(viewWidth - borderWidth - segmentWidth, segmentBottom);
            }
            lastSegment.close();

            invalidate();
        }
    }

    // Called when the view's size changes.
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        this.segmentTop = borderWidth;
        this.segmentBottom = viewHeight - borderWidth;
        // Example: width 300, gap 4, 5 segments and border 6 give (300 - 16 - 12) / 5 = 54.4 px
        // per segment.
        this.segmentWidth =
            (float)(viewWidth - (segmentGap * (segmentCount - 1)) - (borderWidth*2)) / segmentCount;

        // Create gradient for border and apply it.
        Shader borderGradient = new LinearGradient(0, 0, 0, viewHeight,
                                                   borderColorTop, borderColorBottom,
                                                   Shader.TileMode.CLAMP);
        // The border gradient is vertical. The resource gradient runs horizontally from the low to
        // the high color across the inner width, so each fill shows the part of the gradient at
        // its position.
        backgroundPaint = new Paint();
        backgroundPaint.setShader(borderGradient);


        // Create gradient for resource and apply it.
        Shader resourceGradient = new LinearGradient(borderWidth, 0,
                                                     viewWidth - borderWidth,0,
                                                     resourceColorLow, resourceColorHigh,
                                                     Shader.TileMode.CLAMP);
        this.resourcePaint = new Paint();
        resourcePaint.setShader(resourceGradient);

        // Initialize rounded rectangles for corners.
        this.backgroundRect = new RectF(0, 0, viewWidth, viewHeight);
        // The shadow is offset shadowSize below the inner area and extends shadowSize / 2 past the
        // right edge.
        this.shadowBounds = new RectF(borderWidth, borderWidth + shadowSize,
                            viewWidth - borderWidth + (shadowSize/2), viewHeight - borderWidth + shadowSize);
        // Each corner bound is a square of side 2 × cornerRadius at one inner corner; the first
        // and last segment paths take their arcs from these squares.
        this.tlCornerBounds = new RectF(borderWidth, segmentTop, borderWidth +
                (cornerRadius*2), segmentTop + (cornerRadius*2));
        this.blCornerBounds = new RectF(borderWidth, segmentBottom - (cornerRadius*2),
                borderWidth + (cornerRadius*2), segmentBottom);
        this.trCornerBounds = new RectF(viewWidth - borderWidth - (cornerRadius*2),
                segmentTop, viewWidth - borderWidth,segmentTop + (cornerRadius*2));
        this.brCornerBounds = new RectF(viewWidth - borderWidth - (cornerRadius*2),
                segmentBottom - (cornerRadius*2), viewWidth - borderWidth, segmentBottom);

        // Paths are not built in the layout editor, matching onDraw, which skips the segments
        // there.
        if(!isInEditMode()) {
            this.calculateSegments();
        }
    }

    // Called when focus or click events occur.
    @Override
    protected void drawableStateChanged() {
        // Pressed-state changes arrive here; the redraw lets onDraw pick up the pressed state as
        // the highlight.
        super.drawableStateChanged();
        invalidate();
    }

    // Called when view needs to be drawn.
    @Override
    public void onDraw(Canvas canvas) {
        this.highlight = this.isPressed();

        // Draw background.
        canvas.drawRoundRect(this.backgroundRect, cornerRadius, cornerRadius, backgroundPaint);

        // Draw shadow.
        canvas.drawRoundRect(this.shadowBounds, cornerRadius, cornerRadius, this.shadowPaint);


        // The first and last segments use their prebuilt paths. Middle segments are drawn only
        // while segmentCompletion is past their start, and only in part if it ends inside them:
        // 2.5 fills half of segment 2.
        float currentLocation = borderWidth;

        // Segments are not drawn in the layout editor.
        if(!isInEditMode()) {
            for(int i = 0; i < this.segmentCount; i++) {
                if(i == 0) {
                    canvas.drawPath(firstSegment, this.highlight ? this.highlightPaint
                            : this.resourcePaint);
                    if(this.flashing) canvas.drawPath(firstSegment, this.glowPaint);
                }else if(i == segmentCount - 1) {
                    canvas.drawPath(lastSegment, this.highlight ? this.highlightPaint
                            : this.resourcePaint);
                    if(this.flashing) canvas.drawPath(lastSegment, this.glowPaint);
                } else if(this.segmentCompletion > i) {
                    float fillWidth = segmentWidth;
                    if(this.segmentCompletion - i < 1.0f)
                        fillWidth = (this.segmentCompletion - i) * segmentWidth;

                    canvas.drawRect(currentLocation, this.segmentTop, currentLocation + fillWidth,
                            this.segmentBottom, this.highlight ? this.highlightPaint
                            : this.resourcePaint);

                    if(this.flashing) canvas.drawRect(currentLocation, this.segmentTop,
                            currentLocation + fillWidth, this.segmentBottom, this.glowPaint);
                }

                // Gap.
                if(i < segmentCount - 1) {
                    // Each gap is painted with the border paint after its segment, so the gaps
                    // show the frame gradient.
                    canvas.drawRect(currentLocation + segmentWidth, this.segmentTop,
                                    segmentWidth + currentLocation + segmentGap,
                                    this.segmentBottom, this.backgroundPaint);
                }

                currentLocation += segmentWidth + segmentGap;
            }
        }
    }

    // Called when size of elements in view are being measured.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth;
        int viewHeight;

        if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.AT_MOST &&
           MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
        {
            // For an unspecified mode the fallback size is segmentCount² × segmentGap wide and
            // segmentCount × segmentGap high.
            viewWidth = (segmentCount * segmentGap * segmentCount);
        } else {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.AT_MOST &&
           MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
        {
            viewHeight = (segmentCount * segmentGap);
        } else {
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }
}
