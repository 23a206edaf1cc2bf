/*
 * An image button that posts a one-shot sound event on the bus when pressed. It uses one sound
 * name while the button is enabled and clickable, and another while it is not. Both names are read
 * once in setUp from the StyledButton styleable. The single-argument constructor skips setUp,
 * which leaves the bus and both names null, so no sound is posted.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import ata.apekit.app.ApeApp;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;

import com.squareup.otto.Bus;

import javax.inject.Inject;

public class StingrayImageButton extends ImageButton {
    @Inject
    protected Bus bus;

    protected String touchSoundEventName;
    protected String disabledTouchSoundEventName;

    public StingrayImageButton(Context context) {
        super(context);
    }

    public StingrayImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context, attrs);
    }

    public StingrayImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context, attrs);
    }

    protected void setUp(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            ApeApp app = (ApeApp)context.getApplicationContext();
            // Injection is skipped in the layout editor, and bus then stays null.
            app.objectGraph().inject(this);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledButton);
        if (a != null) {
            // Indexes 0 and 1 are the first two attributes of R.styleable.StyledButton. Either one
            // is null when it is not set.
            touchSoundEventName = a.getString(0);
            disabledTouchSoundEventName = a.getString(1);
        }

        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only the initial press triggers a sound; moves and the release do not.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (isEnabled() && isClickable() && touchSoundEventName != null) {
                bus.post(new StartAudioOneShotEvent(touchSoundEventName));
            }
            else if ((!isEnabled() || !isClickable()) && disabledTouchSoundEventName != null) {
                bus.post(new StartAudioOneShotEvent(disabledTouchSoundEventName));
            }
        }

        // Normal touch handling and its return value are left to ImageButton unchanged.
        return super.onTouchEvent(motionEvent);
    }
}
