/*
 * Draws a ring-shaped gauge over arcDegree degrees starting at shiftDegree, with the fraction
 * mValue filled in color and the rest in backgroundColor. setUp reads the widths, angles and
 * colors and builds two bounding rectangles centred on the origin. On each draw the paths are
 * built around the origin and then offset to the view centre. setValue clamps the fill and
 * redraws. onMeasure asks ViewUtils for a size based on circleWidth and falls back to the default
 * measure when it returns null.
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

public class CircleIndicator extends View{
    protected int color;
    protected int backgroundColor;
    protected float circleWidth;
    protected float barWidth;
    protected int shiftDegree;
    protected int arcDegree;
    
    private RectF outerCircleBounds = new RectF();
    private RectF innerCircleBounds = new RectF();
    
    protected float idealSizeInPx;
    
    protected float mValue = .7f;

    public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(attrs);
	}

	public CircleIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUp(attrs);
	}
	
	/**
	 * Any of the six attributes left unset throws outside edit mode.
	 */
	protected void setUp(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
        barWidth = attributes.getDimension(2, -1);
        circleWidth = attributes.getDimension(3, -1);
        color = attributes.getColor(5, -1);
        backgroundColor = attributes.getColor(1, -1);
        shiftDegree = attributes.getInt(4, -1);
        arcDegree = attributes.getInt(0, -1);
        // Because -1 is a valid color, the colors are checked with hasValue rather than against
        // the -1 default. In edit mode, missing values are tolerated.
        if ((barWidth == -1 || circleWidth == -1 || !attributes.hasValue(5) || shiftDegree == -1 || arcDegree == -1 || !attributes.hasValue(1)) && !isInEditMode()) {
            throw new IllegalArgumentException("Missing attributes.");
        }

        float circleWidth = getCircleWidth();
        float barWidth = getBarWidth();

        // The outer bounds are a circle of diameter circleWidth centred on the origin. The inner
        // bounds are inset by barWidth, so the band between the two is the bar thickness.
        outerCircleBounds = new RectF(-circleWidth / 2f, -circleWidth/2f, circleWidth/2f, circleWidth/2f);
        innerCircleBounds = new RectF(-(circleWidth/2f - barWidth),-(circleWidth/2f - barWidth),
                circleWidth/2 - barWidth, circleWidth/2 - barWidth);
        
        idealSizeInPx = this.circleWidth;

        attributes.recycle();
    }

    protected float getCircleWidth() {
        return circleWidth;
    }

    protected float getBarWidth() {
        return barWidth;
    }
    
    /**
     * 
     * @param val 0 - 1
     */
    public void setValue(float val){
    	// The value is clamped away from exactly 0 and 1, so neither arc has a zero sweep. For
    	// example, 1.5 becomes 0.9999.
    	mValue = Math.min(.9999f, Math.max(.0001f, val));
    	invalidate();
    }
    
    private Path getForegroundPath(){
    	Path foreground = new Path();
    	// The outer arc runs forward and the inner arc runs back over the same angles, so closing
    	// the path fills the band. For example, shift 135, arc 270 and value 0.5 span 135 to 270
    	// degrees.
    	foreground.arcTo(outerCircleBounds, shiftDegree, arcDegree*mValue);
    	foreground.arcTo(innerCircleBounds, shiftDegree + arcDegree*mValue, -arcDegree*mValue);
    	
    	foreground.close();
    	
    	foreground.offset(getWidth()/2, getHeight()/2);
    	return foreground;
    }
    private Path getBackgroundPath(){
    	Path background = new Path();
    	// The remaining band runs from where the foreground ends to shiftDegree + arcDegree and is
    	// drawn the same way.
    	background.arcTo(outerCircleBounds, shiftDegree + arcDegree*mValue, arcDegree*(1-mValue));
    	background.arcTo(innerCircleBounds, shiftDegree + arcDegree, -arcDegree*(1-mValue));
    	
    	background.close();
    	
    	background.offset(getWidth()/2, getHeight()/2);
    	return background;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        
        paint.setColor(color);
        canvas.drawPath(getForegroundPath(), paint);
        
        paint.setColor(backgroundColor);
        canvas.drawPath(getBackgroundPath(), paint);
    }
    
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewUtils.Size size = ViewUtils.onMeasurePreferredSize(widthMeasureSpec, heightMeasureSpec, idealSizeInPx);

        if (size != null) {
            setMeasuredDimension((int)size.width, (int)size.height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
