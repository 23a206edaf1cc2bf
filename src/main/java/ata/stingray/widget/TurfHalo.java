/*
 * Holds a turf status and, in onDraw, builds an anti-aliased fill paint whose translucent colour
 * (alpha 80 of 255) depends on that status. OWN gives blue-green, ENEMY gives red and NEUTRAL
 * gives white.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ata.stingray.core.resources.Turf;

public class TurfHalo extends View {

    private final int maxRange = 10;
    private int range = 10;

    private Turf.Status haloStatus;

    public TurfHalo(Context context) {
        super(context);
    }
    public TurfHalo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TurfHalo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Paint circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);

        // setHaloStatus must run before the first draw, because a switch on a null enum throws
        // NullPointerException. Setting the status does not invalidate the view, so a new colour
        // waits for the next redraw.
        switch (haloStatus) {
            case OWN:
                circlePaint.setARGB(80,0,163,188);
                break;
            case ENEMY:
                circlePaint.setARGB(80,236,28,35);
                break;
            case NEUTRAL:
                circlePaint.setARGB(80,255,255,255);
                break;
        }
    }

    public void setHaloStatus(Turf.Status status) {
        this.haloStatus = status;
    }
}
