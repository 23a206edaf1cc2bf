/*
 * Fills the view's bounds with an oval in circleColor and a pie sector in sectorColor. The
 * constructor reads the angles, the colors and the drawSectorOnTop flag from attributes, and
 * throws if either color is missing. The setters change only the stored angles or paint colors and
 * do not call invalidate.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ata.stingray.R;

public class CircleSector extends View{
	protected float startAngle;
	protected float sweepAngle;
	
	protected Paint circlePaint;
	protected Paint sectorPaint;
	protected RectF rect;

	protected boolean drawSectorOnTop;
	
	/**
	 * 
	 * @param context
	 * @param attrs must include attributes circleColor and sectorColor
	 */
	public CircleSector(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.CircleSector);

		startAngle = attributes.getFloat(0, 0);
		sweepAngle = attributes.getFloat(1, 0);
		int circleColor = attributes.getColor(2, -1);
		int sectorColor = attributes.getColor(3, -1);
		drawSectorOnTop = attributes.getBoolean(4, false);
		// hasValue is checked before recycle, because a recycled TypedArray must not be queried.
		boolean colorsMissing = !attributes.hasValue(2) || !attributes.hasValue(3);
		attributes.recycle();

		if(colorsMissing){
			throw new IllegalArgumentException("Missing attributes");
		}

		circlePaint = new Paint();
		circlePaint.setColor(circleColor);
		sectorPaint = new Paint();
		sectorPaint.setColor(sectorColor);
		
		rect = new RectF();
	}
	
	public void setStartAngle(float startAngle){
		this.startAngle = startAngle;
	}
	
	public void setSweepAngle(float sweepAngle){
		this.sweepAngle = sweepAngle;
	}
	
	public void setCircleColor(int circleColor){
		circlePaint.setColor(circleColor);
	}
	
	public void setSectorColor(int sectorColor){
		sectorPaint.setColor(sectorColor);
	}
	
	public float getStartAngle(){
		return startAngle;
	}
	
	public float getSweepAngle(){
		return sweepAngle;
	}
	
	public int getCircleColor(){
		return circlePaint.getColor();
	}
	
	public int getSectorColor(){
		return sectorPaint.getColor();
	}

	@Override protected void onDraw(Canvas canvas) {
        // Only right and bottom are set. Left and top stay 0 from the new RectF, so the oval fills
        // the whole view.
        rect.right = getWidth();
        rect.bottom = getHeight();
        if(drawSectorOnTop) {
            canvas.drawArc(rect, 0, 360, true, circlePaint);
        } else {
            // Otherwise the circle covers only the part the sector leaves, starting where the
            // sector ends. Angles are negated so that startAngle runs counterclockwise, since
            // drawArc sweeps clockwise.
            canvas.drawArc(rect, -startAngle+sweepAngle, 360 - sweepAngle, true, circlePaint);
        }
        canvas.drawArc(rect, -startAngle, sweepAngle, true, sectorPaint);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used directly, so the view takes whatever size the parent offers,
        // whatever the spec mode.
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }
}
