/*
 * Posts a one-shot sound event on the bus when a view is first pressed.
 */
package ata.stingray.util;

import android.view.MotionEvent;
import android.view.View;

import ata.apekit.events.media.StartAudioOneShotEvent;

import com.squareup.otto.Bus;

public class ViewOnTouchSoundEventListener implements View.OnTouchListener {

    private Bus bus;
    private String soundEventName;

    public ViewOnTouchSoundEventListener(Bus bus, String soundEventName) {
        this.bus = bus;
        this.soundEventName = soundEventName;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            bus.post(new StartAudioOneShotEvent(soundEventName));
        }
        // Returning false leaves the touch unconsumed, so the view's own press and click handling
        // still runs.
        return false;
    }
}
