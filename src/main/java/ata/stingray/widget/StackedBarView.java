package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ata.stingray.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Renders a bar to the canvas, with different segments colored and each
 * given a proportional length. The overall length of the bar is scaled
 * against a maximum value stored in the {@link BarData} object.
 */
public class StackedBarView extends View {

    public static enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /*------[ VIEW STATE ]------*/

    protected Orientation orientation = Orientation.HORIZONTAL;

    protected BarData data;

    private float width, height;

    private Paint paint = new Paint();


    public StackedBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(attrs);
    }

    public StackedBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(attrs);
    }

    protected void setUp(AttributeSet attrs) {
        // parse custom attributes
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StackedBarView);
        try {
            // The first StackedBarView attribute is an index into Orientation: 0 or an absent
            // value gives HORIZONTAL, and 1 gives VERTICAL.
            orientation = Orientation.values()[a.getInt(0, 0)];
        } finally {
            // Recycled in finally so the pooled TypedArray is returned even if the attribute
            // lookup throws.
            a.recycle();
        }
    }

    /*------[ PROPERTY RELATED ]------*/

    public BarData getData() {
        return this.data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /*------[ VIEW RELATED ]------*/

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes are kept as floats so segment lengths below are fractional pixels, not truncated
        // integers.
        this.width = w;
        this.height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (data != null) {
            float lastWidth = 0;

            for (BarSegment segment : data.getSegments()) {
                float segWidth = 0;

                if (orientation == Orientation.HORIZONTAL) {
                    // Length is value/maxValue of the full width. For example, value 25 with
                    // maxValue 100 on a 200 px view gives 50 px. A maxValue of 0 makes any
                    // positive value infinite, and the clamp below turns that into the rest of the
                    // bar.
                    segWidth = (float)(width * (segment.value / data.maxValue));

                    // dont overflow the width
                    if (lastWidth + segWidth > width) {
                        // Once the bar is full, every later segment clamps to 0 and is skipped by
                        // the check below.
                        segWidth = width - lastWidth;
                    }
                }
                else {
                    segWidth = (float)(height * (segment.value / data.maxValue));

                    // dont overflow the height
                    if (lastWidth + segWidth > height) {
                        segWidth = height - lastWidth;
                    }
                }

                // Zero or negative lengths draw nothing and leave the running offset unchanged.
                if (segWidth > 0) {
                    // set segment display width as close to real width as possible
                    segWidth = Math.max(1, segWidth);

                    paint.setColor(segment.color);

                    if (orientation == Orientation.HORIZONTAL) {
                        // draw the rect representing this segment
                        canvas.drawRect(lastWidth, 0, lastWidth + segWidth, height, paint);
                    }
                    else {
                        // vert bars are a little confusing. basically 0 is bottom, height is top.
                        canvas.drawRect(0, height - (lastWidth + segWidth), width, height - lastWidth, paint);
                    }

                    // lastWidth is the running offset: it grows from the left edge when horizontal
                    // and from the bottom edge when vertical.
                    lastWidth += segWidth;
                }
            }
        }
    }


    /**
     * Contains a single stacked bar's data
     */
    public static class BarData {

        /**
         * Segments are drawn in insertion order, so the first one added sits at the left or
         * bottom.
         */
        private List<BarSegment> segments;

        /**
         * The value that fills the whole bar. Each segment's length is its value divided by this.
         */
        public double maxValue;

        public BarData() {
            segments = new LinkedList<BarSegment>();
        }

        public void addSegment(BarSegment segment) {
            segments.add(segment);
        }

        public List<BarSegment> getSegments() {
            return segments;
        }

    }

    public static class BarSegment {

        public int color;

        public double value;
    }

}
