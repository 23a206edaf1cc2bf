/*
 * Draws a gray disc with a dark outline in the top-left square of the view, with a score string
 * centred on it and a half-size label from resources beneath. The constructors call setup, which
 * configures the four paints once. onDraw works out both text sizes again from scoreFontScale on
 * every pass, so setScoreFontScale takes effect on the invalidate it triggers. setHighScore only
 * stores the text, which appears at the next redraw. It must be set before the first draw, because
 * onDraw passes it straight to drawText.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import ata.stingray.R;
import ata.stingray.ViewUtils;

public class TimeVisualView extends View {

    /**
     * These sizes are in density-independent pixels and are converted with
     * TypedValue.applyDimension where they are used. 150 is the preferred side length offered to
     * the measure helper.
     */
    protected static final int STROKE_DP = 5;
    protected static final int SCORE_DP = 20;
    protected static final int IDEAL_SIZE_DP = 150;

    protected String highScore;
    protected Paint circleFillPaint = new Paint();
    protected Paint circleStrokePaint = new Paint();
    protected Paint textScorePaint = new Paint();
    protected Paint textLabelPaint = new Paint();
    protected float scoreFontScale=1.0f;

    public TimeVisualView(Context context) {
        super(context);
        setup();
    }

    public TimeVisualView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TimeVisualView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    protected void setup() {
        circleFillPaint.setStyle(Paint.Style.FILL);
        circleFillPaint.setColor(Color.rgb(170,170,170));

        circleStrokePaint.setAntiAlias(true);
        circleStrokePaint.setStyle(Paint.Style.STROKE);
        circleStrokePaint.setColor(Color.rgb(51, 51, 51));
        circleStrokePaint.setStrokeWidth(getStrokeWidth());


        Typeface typeface = ViewUtils.getTypeface(getResources());
        textScorePaint.setTextAlign(Paint.Align.CENTER);
        // These sizes are only initial values, because onDraw sets both text sizes again before
        // drawing.
        textScorePaint.setTextSize(getScoreTextSize());
        textScorePaint.setTypeface(typeface);
        textLabelPaint.setTextAlign(Paint.Align.CENTER);
        textLabelPaint.setTextSize(getScoreTextSize() / 2);
        textLabelPaint.setTypeface(typeface);
    }

    public void setHighScore(String highScore) {
        this.highScore = highScore;
    }

    public void setScoreFontScale(float scoreWeight){
        this.scoreFontScale = scoreWeight;
        invalidate();
    }

    public float getScoreFontScale(){
        return scoreFontScale;
    }

    protected float getScoreTextSize() {
        // Scales the 20dp base before converting it. For example, scale 1.5 on a density-2.0
        // screen gives 30dp, which is 60px, and the label becomes 30px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SCORE_DP * getScoreFontScale(),
                getResources().getDisplayMetrics());
    }

    protected float getStrokeWidth() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_DP,
                getResources().getDisplayMetrics());


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float idealSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, IDEAL_SIZE_DP,
                getResources().getDisplayMetrics());
        // A null result means the helper chose no size, and View's default measuring is used
        // instead.
        ViewUtils.Size suggestedSize = ViewUtils.onMeasurePreferredSize(widthMeasureSpec, heightMeasureSpec, idealSizeInPx);

        if(suggestedSize != null) {
            setMeasuredDimension((int)suggestedSize.width, (int)suggestedSize.height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Integer division happens before the float conversion, so a 301px side gives radius 150.
        // The circle is centred at (radius, radius), so it hugs the top-left corner when the view
        // is not square.
        float radius = Math.min(getMeasuredHeight(), getMeasuredWidth())/2;
        // A stroke is drawn centred on its path, so shrinking the outline radius by half the
        // stroke width keeps the whole 5dp ring inside the filled disc.
        float strokeModifier = getStrokeWidth() / 2;


        canvas.drawCircle(radius, radius, radius, circleFillPaint);
        canvas.drawCircle(radius, radius, radius - strokeModifier, circleStrokePaint);

        textScorePaint.setTextSize(getScoreTextSize());
        textLabelPaint.setTextSize(getScoreTextSize()/2);
        canvas.drawText(highScore, radius, radius, textScorePaint);
        // The label baseline sits half a score size plus 5px below the centre. With 60px score
        // text, it lands 35px below the score's baseline.
        canvas.drawText(getResources().getString(R.string.timevisual_time_to_beat), radius, radius + (getScoreTextSize() / 2) + 5, textLabelPaint);
    }
}
