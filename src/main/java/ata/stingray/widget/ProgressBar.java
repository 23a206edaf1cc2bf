/*
 * A custom bar that paints a filled rectangle for current out of max and can draw the text
 * "current/max" near its right edge. Colours, text size, offsets, padding, start values and the
 * text flag are read from the ProgressBar styleable at construction. setProgress recomputes the
 * fill share and redraws, and onDraw paints from that share.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ata.stingray.R;

public class ProgressBar extends View {

    protected int max;
    /**
     * The fill share, current divided by max. For example, 1 of 1 gives 1.0, a full bar. It is set
     * only in the constructor and in setProgress, so call setMax before setProgress for the share
     * to use the new max.
     */
    protected float percentage;
    protected int current;
    protected float padding;
    protected Paint progressPaint;
    protected Paint textPaint;
    protected float textBottomOffset;
    protected float textRightOffset;
    protected boolean showTextProgress;

    Rect r = new Rect();
    
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Attributes are read by index: 0 bar colour, 1 text colour, 2 max, 3 current, 4 padding,
        // 5 text flag, 6 text size, 7 and 8 text offsets. Reordering the styleable's declaration
        // changes what each read returns.
        TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressBar);
        int backgroundColor = attr.getColor(0, getResources().getColor(R.color.stingray_light_blue));
        int textColor = attr.getColor(1, getResources().getColor(R.color.white));
        float textSize = attr.getDimension(6, 18.0f);
        
        textBottomOffset = attr.getDimension(7, 10.0F);
        textRightOffset = attr.getDimension(8, 10.0F);
        
        max = attr.getInt(2, 1);
        current = attr.getInt(3, 1);
        // This is float division, so max 4 with current 1 gives 0.25. A max of 0 from the
        // attribute gives infinity or NaN.
        percentage = current/(float) max;
        padding = attr.getDimension(4, 1.0f);
        showTextProgress = attr.getBoolean(5, false);
        attr.recycle();
        
        progressPaint = new Paint();
        progressPaint.setColor(backgroundColor);
        
        textPaint = new Paint();

        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(textSize);
    }

    public void setMax(int max)
    {
        this.max = max;
    }
    
    public void setProgress(int progress)
    {
        this.current = progress;
        this.percentage = current / (float)max; 
        this.invalidate();
    }
    
    public void setShowText(boolean showText)
    {
        showTextProgress = showText;
        this.invalidate();
    }
    
    /**
     * The fill is the given share of the inner width. For width 200,
     * padding 10 and percentage 0.5, right is 190 and the rect spans 10 to 100.
     */
    protected void onDraw(Canvas canvas)
    {
        float right = getWidth()-padding;
        canvas.drawRect(padding, padding, padding + this.percentage * (right - padding), getHeight()-padding, progressPaint);

        if(showTextProgress)
        {
            // The text shows the raw values, for example "3/10", not the share.
            String progressStr = Integer.toString(this.current) + "/" + Integer.toString(this.max);
            // r is a field, so measuring does not allocate a Rect on each draw.
            textPaint.getTextBounds(progressStr, 0, progressStr.length(), r);
            // With Align.RIGHT, x is where the text ends, so the string's right edge sits
            // textRightOffset left of the fill area's right limit. y is the baseline,
            // textBottomOffset above the bottom edge.
            canvas.drawText(progressStr, right - this.textRightOffset, getHeight() - this.textBottomOffset, textPaint);
        }
    }
}
