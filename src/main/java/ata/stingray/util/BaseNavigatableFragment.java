package ata.stingray.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.stingray.core.events.client.navigation.NavigationEvent;

/**
 * Note, if you want your fragment to navigate to something after the first resume, you should set an argument in
 * the creator for ARG_FIRST_RESUME_EVENT
 */
public class BaseNavigatableFragment extends BaseFragment {

    public static final String ARG_FIRST_RESUME_EVENT = "arg_next_event_on_first_resume";
    public static final String STATE_SENT_FIRST_RESUME_EVENT = "state_sent_first_resume_event";

    protected Parcelable firstResumeEvent;
    protected boolean hasSentFirstResumeEvent = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            firstResumeEvent = getArguments().getParcelable(ARG_FIRST_RESUME_EVENT);
        }

        // The saved flag stops the event from being sent again when the fragment is recreated.
        if (savedInstanceState != null) {
            hasSentFirstResumeEvent = savedInstanceState.getBoolean(STATE_SENT_FIRST_RESUME_EVENT);
        }

        // Shows the loading indicator as early as possible. It is hidden once the event has been
        // handled.
        if (firstResumeEvent != null && !hasSentFirstResumeEvent) {
            // Start loading before the first resume.
            bus.post(new DisplayLoadingEvent(0));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResumeEvent != null && !hasSentFirstResumeEvent) {
            // Posting to the handler sends the event after the current resume has finished, not
            // during it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    bus.post(firstResumeEvent);
                    if (!(firstResumeEvent instanceof NavigationEvent) || ((NavigationEvent)firstResumeEvent).nextEvent == null) {
                        // A navigation event with a nextEvent leaves hiding the loading spinner to that event.
                        // Otherwise the hide event is sent here automatically.
                        bus.post(new DisplayLoadingEvent(1));
                    }
                }
            });
            // Set right away, not inside the runnable, so that a second resume before the runnable
            // runs cannot queue the event twice.
            hasSentFirstResumeEvent = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SENT_FIRST_RESUME_EVENT, hasSentFirstResumeEvent);
    }
}
