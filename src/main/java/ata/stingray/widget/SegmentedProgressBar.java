/*
 * Draws a horizontal progress bar as a row of equal segments inside an optional border. It fills
 * the first currentProgress segments, and the filled segments and the border switch to a warning
 * color when progress is at or below a threshold. setUp reads sizes and colors once into fields
 * and paints, loading them from a bundled XML resource when no layout attributes exist. Most
 * setters only change fields without invalidating, so their changes appear on the next onDraw.
 * onMeasure derives a size from segmentCount and segmentGap when the parent leaves a dimension
 * unspecified.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ata.stingray.R;
import ata.stingray.ViewUtils;

/**
 * A progress bar drawn as a row of segments, with an optional border.
 */
public class SegmentedProgressBar extends View {
    protected int segmentCount;
    protected int currentProgress;
    /**
     * Progress at or below this value is drawn in progressColorWarning, and progress above it in
     * progressColorSafe.
     */
    protected int progressWarningThreshold;
    protected float segmentGap;
    protected float boundaryTop;
    protected float boundaryBottom;
    protected float boundaryLeft;
    protected float boundaryRight;
    protected float borderThickness;
    /**
     * Inset between the inner edge of the border and the segments, on every side.
     */
    protected float padding;
    protected boolean drawBorder;
    protected Paint backgroundPaint;
    protected Paint emptyPaint;
    protected Paint segmentPaint;
    protected int progressColorSafe;
    protected int progressColorWarning;
    /**
     * Range 0 to 255, applied to all three paints at the start of each onDraw.
     */
    protected int alpha = 255;

    public SegmentedProgressBar(Context context) {
        super(context);
        // With no layout XML, the attributes come from a bundled XML resource via ViewUtils, so
        // setUp still receives every value it requires.
        AttributeSet as = ViewUtils.getAttributeSet(context, "SegmentedProgressBar", R.xml.segmented_progress_bar);
        setUp(as);
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(attrs);
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(attrs);
    }

    /**
     * Converts a 0 to 1 fraction to the paint range with truncation, so 0.5 gives 127. No redraw
     * is requested; the value takes effect on the next draw.
     */
    public void setAlphaPre10(float alpha) {
        this.alpha = (int)(255.0f * alpha);
    }
    /**
     * Setting safe and warning to one color makes the threshold have no visible effect.
     */
    public void setAllColors(int color) {
        progressColorSafe = color;
        progressColorWarning = color;
        invalidate();
    }

    /**
     * Attributes are read by index in styleable order, and -1 marks one as absent; colors are
     * checked for presence instead, since -1 is opaque white. The check is
     * skipped in the layout editor, so previews still render.
     */
    protected void setUp(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SegmentedProgressBar);

        segmentCount              =          a.getInteger(0,     -1);
        currentProgress           =          a.getInt(1,         -1);
        progressWarningThreshold  =          a.getInt(2,         -1);
        int backgroundColor       =        a.getColor(3,         -1);
        int emptyColor            =        a.getColor(4,         -1);
        progressColorSafe         =        a.getColor(5,         -1);
        progressColorWarning      =        a.getColor(6,         -1);
        segmentGap                =    a.getDimension(7,       -1.0f);
        borderThickness           =    a.getDimension(8,       -1.0f);
        padding                   =    a.getDimension(9,       -1.0f);
        drawBorder                = a.getBoolean(10,         true);
        boolean hasColors = a.hasValue(3) && a.hasValue(4) && a.hasValue(5);

        a.recycle();

        if (!isInEditMode() &&
            (segmentCount == -1 || segmentGap == -1.0f || progressWarningThreshold == -1 ||
            !hasColors ||
            boundaryTop == -1.0f ||
            boundaryBottom == -1.0f || boundaryLeft == -1.0f || boundaryRight == -1.0f ||
            borderThickness == -1.0f || padding == -1.0f))
        {
            throw new IllegalArgumentException("Missing attributes.");
        }

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        segmentPaint = new Paint();
        emptyPaint = new Paint();
        emptyPaint.setColor(emptyColor);
    }

    /**
     * Writes the same field as setSegmentCount. Neither this setter nor setCurrentProgress
     * invalidates, so the caller must request a redraw.
     */
    public void setProgressMaximum(int progressMaximum) {
        this.segmentCount = progressMaximum;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }

    /**
     * Only the background paint changes: super is not called and no redraw is requested.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Width/height of canvas.
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();

        // Example: with a threshold of 2, progress 2 draws in the warning color and progress 3 in
        // the safe color.
        if(currentProgress <= progressWarningThreshold)
             segmentPaint.setColor(progressColorWarning);
        else segmentPaint.setColor(progressColorSafe);

        segmentPaint.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
        emptyPaint.setAlpha(alpha);

        // Draw background.
        if (drawBorder)
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, segmentPaint);
        // The border is a full rectangle in the segment color, overdrawn by the background inset
        // by borderThickness, which leaves a ring of that thickness. Without the border the inset
        // still applies.
        canvas.drawRect(borderThickness, borderThickness, canvasWidth-borderThickness,
                canvasHeight-borderThickness, backgroundPaint);

        float segmentTop = borderThickness + padding;
        float segmentBottom = canvasHeight - borderThickness - padding;

        // Example: width 200, gap 4, 5 segments, border 2 and padding 3 give (200 - 16 - 4 - 6) /
        // 5 = 34.8 per segment. With segmentCount 0 the loop below draws nothing.
        float segmentWidth =
                (canvasWidth - (segmentGap * (segmentCount - 1)) - (borderThickness*2) - (padding*2)) / segmentCount;

        float currentLocation = borderThickness + padding;
        for (int i = 0; i < segmentCount; i++) {
            // Each segment is drawn empty and then overdrawn with segmentPaint when i <
            // currentProgress. Progress above segmentCount fills them all, and zero or negative
            // progress fills none.
            canvas.drawRect(currentLocation, segmentTop, currentLocation + segmentWidth,
                    segmentBottom, emptyPaint);

            if(i < currentProgress)
                canvas.drawRect(currentLocation, segmentTop, currentLocation + segmentWidth,
                        segmentBottom, segmentPaint);

            currentLocation += segmentGap + segmentWidth;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int canvasWidth;
        int canvasHeight;

        // Any mode other than AT_MOST or EXACTLY is unspecified. The fallback width is
        // segmentCount × segmentGap × segmentCount and the height is segmentCount × segmentGap, so
        // 5 segments with a 4 px gap give 100 by 20, truncated to int.
        if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.AT_MOST &&
           MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
        {
            canvasWidth = (int)(segmentCount * segmentGap * segmentCount);
        } else {
            canvasWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.AT_MOST &&
           MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
        {
            canvasHeight = (int)(segmentCount * segmentGap);
        } else {
            canvasHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(canvasWidth, canvasHeight);
    }
}
