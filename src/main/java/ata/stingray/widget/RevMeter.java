/*
 * Draws an arc-shaped rev gauge as three stacked layers, each cut from a bitmap resource. A red
 * wedge runs from the warning fraction to the end of the scale, a green wedge covers the target
 * range, and a white wedge over the same range fades in and out. percentToAngle turns scale
 * fractions into canvas angles, and createMaskedBitmap clips each bitmap to its wedge. The clipped
 * bitmaps are built once, on the first onDraw, so the angle and range setters must be called
 * before the view is first drawn.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import ata.stingray.R;

/**
 * View that shows a rev meter and target rev range.
 *
 */
public class RevMeter extends View {
    /**
     * Alpha change per fade step; with steps posted 10 ms apart, a full fade between 0 and 255
     * takes three steps.
     */
    private static final int FADE_IN_SPEED = 100;

    private Bitmap whiteMeterBitmap;
    private Bitmap greenMeterBitmap;
    private Bitmap redMeterBitmap;
    private Bitmap whiteMeterMaskedBitmap;
    private Bitmap greenMeterMaskedBitmap;
    private Bitmap redMeterMaskedBitmap;
    Paint bitmapPaint;
    Paint maskPaint;
    private RectF maskBound = new RectF(0, 0, 0, 0);
    private float startAngle;
    private float sweepAngle;
    private float targetStart;
    private float targetEnd;
    private float warning;
    Paint whiteMeterPaint;
    /**
     * Signed alpha step read by whiteFade; whiteFadeIn and whiteFadeOut overwrite it, so a fade
     * already running follows the newest direction.
     */
    int whiteFadeDelta;
    private Handler handler = new Handler();
    /**
     * Adds whiteFadeDelta to the current alpha and reposts itself while the result stays strictly
     * inside 0..255, otherwise clamps to the limit and stops. Fading in from 0 gives 100, 200,
     * then 300 is out of range so alpha becomes 255; fading out from 255 gives 155, 55, then 0.
     */
    private Runnable whiteFade = new Runnable() {
        @Override
        public void run() {
            int currAlpha = whiteMeterPaint.getAlpha();
            if ((whiteFadeDelta > 0 && (whiteFadeDelta + currAlpha < 0xFF)) ||
                    (whiteFadeDelta < 0 && (whiteFadeDelta + currAlpha > 0))) {
                whiteMeterPaint.setAlpha(whiteFadeDelta + currAlpha);
                handler.postDelayed(whiteFade, 10);
            } else {
                if (whiteFadeDelta < 0) {
                    whiteMeterPaint.setAlpha(0);
                } else {
                    whiteMeterPaint.setAlpha(0xFF);
                }
            }
            invalidate();
        }
    };

    public RevMeter(Context context) {
        this(context, null);
    }

    public RevMeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Reads the gauge geometry by index from the RevMeter styleable; an absent warning
        // defaults to -1 and the rest default to 0.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RevMeter);
        setStartAngle(a.getFloat(0, 0));
        setSweepAngle(a.getFloat(1, 0));
        setTargetStart(a.getFloat(2, 0));
        setTargetEnd(a.getFloat(3, 0));
        setWarning(a.getFloat(4, -1));
        a.recycle();

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        maskPaint.setColor(0xFFFFFFFF);

        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setColor(0xFFFFFFFF);
        bitmapPaint.setFilterBitmap(true);
        // SRC_IN keeps the drawn bitmap only where the destination already has pixels, which is
        // the wedge that maskPaint fills in createMaskedBitmap.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        whiteMeterPaint = new Paint();
        whiteMeterPaint.setAlpha(0);

        whiteMeterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rev_white_meter);
        greenMeterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rev_green_meter);
        redMeterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rev_red_meter);
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    public void setTargetStart(float startRev) {
        this.targetStart = startRev;
    }

    public void setTargetEnd(float endRev) {
        this.targetEnd = endRev;
    }

    public void setWarning(float warning) {
        this.warning = warning;
    }

    public void whiteFadeIn() {
        whiteFadeDelta = FADE_IN_SPEED;
        handler.post(whiteFade);
    }

    public void whiteFadeOut() {
        whiteFadeDelta = -FADE_IN_SPEED;
        handler.post(whiteFade);
    }

    /**
     * Returns a copy of bitmap clipped to the pie wedge between scale fractions start and end: the
     * wedge is filled opaque white on a transparent bitmap, then the source is composited over it
     * with SRC_IN. maskBound must already be set, which onDraw does first.
     */
    private Bitmap createMaskedBitmap(Bitmap bitmap, float start, float end) {
        Bitmap maskedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(maskedBitmap);
        float angleStart = percentToAngle(start);
        float angleEnd = percentToAngle(end);
        c.drawArc(maskBound, angleStart, angleEnd - angleStart, true, maskPaint);
        c.drawBitmap(bitmap, 0, 0, bitmapPaint);
        return maskedBitmap;
    }

    /**
     * Maps a scale fraction to a canvas angle in degrees; with startAngle -193 and sweepAngle 206,
     * 0.78 gives -32.32 and 1.0 gives 13.
     */
    private float percentToAngle(float percent) {
        return startAngle + (sweepAngle * percent);
    }

    /**
     * Asks for the white bitmap's natural size, taking the parent's size when it is exact and the
     * smaller of the two when it is a maximum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // meters should be all the same size
        int desiredWidth = whiteMeterBitmap.getWidth();
        int desiredHeight = whiteMeterBitmap.getHeight();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layers are built here because the width is only known after layout; maskBound is a
        // width-by-width square, so every wedge is centred at half the width across and down.
        if (whiteMeterMaskedBitmap == null) {
            maskBound.set(0, 0, getWidth(), getWidth());
            whiteMeterMaskedBitmap = createMaskedBitmap(whiteMeterBitmap, targetStart, targetEnd);
            greenMeterMaskedBitmap = createMaskedBitmap(greenMeterBitmap, targetStart, targetEnd);
            redMeterMaskedBitmap = createMaskedBitmap(redMeterBitmap, warning, 1.0f);
        }

        // Red goes first so that green and then the fading white cover it where the ranges
        // overlap; only the white layer needs a paint, which carries its alpha.
        canvas.drawBitmap(redMeterMaskedBitmap, 0, 0, null);
        canvas.drawBitmap(greenMeterMaskedBitmap, 0, 0, null);
        canvas.drawBitmap(whiteMeterMaskedBitmap, 0, 0, whiteMeterPaint);
    }
}
