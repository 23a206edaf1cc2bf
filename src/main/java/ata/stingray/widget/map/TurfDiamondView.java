/*
 * Draws a diamond above a black shadow, filled with a colour chosen by the turf's ownership
 * status. setup reads the required size attribute and the three status colours, then sets neutral
 * status; update switches the status and repaints. The two paths are built once, on the first
 * draw, from the view's size at that time.
 */
package ata.stingray.widget.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ata.stingray.R;
import ata.stingray.core.resources.Turf;
import ata.stingray.util.AttributeValidator;

public class TurfDiamondView extends View {

    private static final String TAG = TurfDiamondView.class.getCanonicalName();

    /**
     * Set on the first onDraw; because the paths are built only once, a later size change keeps
     * the first shape.
     */
    protected boolean diamondGenerated = false;
    protected int alpha;

    protected Paint diamondPaint;
    protected Paint shadowPaint;
    protected Path diamondPath;
    protected Path shadowPath;
    protected Turf.Status status;

    protected int diamondColor;
    protected int diamondOwnColor;
    protected int diamondEnemyColor;
    protected int diamondNeutralColor;

    /**
     * Preferred side length from the size attribute, read as -1 when absent. Outside edit mode
     * setup throws when AttributeValidator rejects it.
     */
    protected int idealSize;

    public TurfDiamondView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup(context, attributeSet);
    }

    protected void setup(Context context, AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TurfDiamondView);
        idealSize = (int) typedArray.getDimension(R.styleable.TurfDiamondView_size, -1);
        typedArray.recycle();

        if (!isInEditMode() && !AttributeValidator.noneNegOne(idealSize)) {
            throw new IllegalArgumentException("Missing one or more attributes");
        }

        diamondOwnColor = getResources().getColor(R.color.diamond_own);
        diamondEnemyColor = getResources().getColor(R.color.diamond_enemy);
        diamondNeutralColor = getResources().getColor(R.color.diamond_neutral);

        status = Turf.Status.NEUTRAL;

        diamondPaint = new Paint();
        diamondPaint.setAntiAlias(true);
        diamondPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(getResources().getColor(R.color.black));

        updateAssets();
    }

    /**
     * Only the fill colour changes; the shape is untouched.
     */
    public void update(Turf.Status ownershipStatus) {
        this.status = ownershipStatus;
        updateAssets();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(!diamondGenerated) {
            generateDiamond();
        }

        // The shadow is drawn first, so the diamond covers it and only the offset lower edge
        // shows.
        canvas.drawPath(shadowPath, shadowPaint);
        canvas.drawPath(diamondPath, diamondPaint);
    }

    /**
     * EXACTLY takes the spec size, AT_MOST the smaller of idealSize and the spec, and anything
     * else idealSize. Example: idealSize 80 with AT_MOST 60 gives 60.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(idealSize, widthSize);
        } else {
            width = idealSize;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(idealSize, heightSize);
        } else {
            height = idealSize;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Vertices depend only on width: top (w/2, w/5), right (w, w/2), bottom (w/2, 4w/5), left (0,
     * w/2). For w 100 these are (50,20), (100,50), (50,80) and (0,50). The shadow is the same
     * shape moved down by getHeight()/6, with integer division, so a height of 100 gives 16.
     */
    private void generateDiamond() {
        diamondGenerated = true;
        float width = getWidth();
        diamondPath = new Path();
        diamondPath.moveTo(width / 2, width / 5);
        diamondPath.lineTo(width, width / 2);
        diamondPath.lineTo(width / 2, (4 * width) / 5);
        diamondPath.lineTo(0, width / 2);
        diamondPath.lineTo(width / 2, width / 5);
        diamondPath.close();

        shadowPath = new Path();
        float offset = getHeight() / 6;
        shadowPath.moveTo(width / 2, (width / 5) + offset);
        shadowPath.lineTo(width, (width / 2) + offset);
        shadowPath.lineTo(width / 2, ((4 * width) / 5) + offset);
        shadowPath.lineTo(0, (width / 2) + offset);
        shadowPath.lineTo(width / 2, (width / 5) + offset);
        shadowPath.close();

    }

    /**
     * A status outside these three cases keeps the previous colour.
     */
    private void updateAssets() {
        switch (status) {
            case NEUTRAL:
                diamondColor = diamondNeutralColor;
                break;
            case OWN:
                diamondColor = diamondOwnColor;
                break;
            case ENEMY:
                diamondColor = diamondEnemyColor;
                break;
        }
        diamondPaint.setColor(diamondColor);
    }

}
