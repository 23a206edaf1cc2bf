/*
 * A button that applies the app's typeface for the requested style and posts a one-shot sound
 * event on the bus when pressed. The attribute constructors call setUp, which injects the bus and
 * reads the enabled and disabled sound names. On each press, onTouchEvent picks one of the two
 * names depending on whether the button is enabled and clickable. In the layout editor there is no
 * injection, and the passed typeface is used as given.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import ata.apekit.app.ApeApp;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;
import ata.stingray.ViewUtils;

import com.squareup.otto.Bus;

import javax.inject.Inject;

public class StyledButton extends Button {

    @Inject
    protected Bus bus;

    protected String touchSoundEventName;

    protected String disabledTouchSoundEventName;

    public StyledButton(Context context) {
        super(context);
    }

    public StyledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context, attrs);
    }

    public StyledButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context, attrs);
    }

    protected void setUp(Context context, AttributeSet attrs) {
        if (! isInEditMode()) {
            ApeApp app = (ApeApp)context.getApplicationContext();
            // Injection is skipped in the layout editor. bus then stays null, as it also does
            // after the single-argument constructor.
            app.objectGraph().inject(this);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledButton);
        if (a != null) {
            // Both names are null when their attributes are absent, and a null name means no
            // sound.
            touchSoundEventName = a.getString(0);
            disabledTouchSoundEventName = a.getString(1);
        }

        a.recycle();
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        if (! isInEditMode()) {
            // Outside the editor the passed typeface is ignored; only the style selects the font
            // from ViewUtils.
            super.setTypeface(ViewUtils.getTypeface(getResources(), style));
        }
        else {
            super.setTypeface(typeface, style);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // An enabled and clickable button posts the normal sound; otherwise the disabled sound
            // is posted, if one is set.
            if (isEnabled() && isClickable() && touchSoundEventName != null) {
                bus.post(new StartAudioOneShotEvent(touchSoundEventName));
            }
            else if ((!isEnabled() || !isClickable()) && disabledTouchSoundEventName != null) {
                bus.post(new StartAudioOneShotEvent(disabledTouchSoundEventName));
            }
        }

        // The touch itself is still handled by Button, and its return value is passed on
        // unchanged.
        return super.onTouchEvent(motionEvent);
    }
}
