/*
 * Shows the NOS (N2O) refill screen for one car: how many tank slots it has, which slots are
 * filled, empty or locked, and either a countdown with a premium fill-up button or the centred
 * continue text when the tank is full. The car id arrives through the arguments bundle that
 * newInstance builds. The tank state arrives as a NosStateEvent on the event bus, and
 * updateDisplay redraws everything from it. While the tank is not full, updateDisplay re-posts
 * itself every second through the handler, and onPause stops that loop. Pressing fill-up sends a
 * refill request, and its RefillNosEvent either closes the screen or re-enables the button.
 */
package ata.stingray.app.fragments.common;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.NosStateEvent;
import ata.stingray.core.events.server.user.RefillNosEvent;
import ata.stingray.core.resources.NosState;
import ata.stingray.core.services.DateManager;
import ata.stingray.util.ViewOnTouchSoundEventListener;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class NosRefillFragment extends BaseFragment {

    // Background drawable levels of the NOS bar for an empty and a locked slot
    public static final int EMPTY_NOS_BAR_LEVEL = 0;
    /**
     * 10000 is the highest level a Drawable accepts, which keeps it apart from the levels 1 to 3
     * used for filled slots.
     */
    public static final int LOCKED_NOS_BAR_LEVEL = 10000;

    @InjectView(R.id.nos_refill_slots_available) TextView slotsAvailable;
    @InjectView(R.id.nos_refill_description) TextView description;
    @InjectView(R.id.nos_refill_tank_1) TextView nosTank1;
    @InjectView(R.id.nos_refill_tank_2) TextView nosTank2;
    @InjectView(R.id.nos_refill_tank_3) TextView nosTank3;

    @InjectView(R.id.nos_refill_premium_btn) ImageButton premiumButton;
    @InjectView(R.id.nos_refill_premium_btn_container) FrameLayout premiumContainer;
    @InjectView(R.id.nos_refill_premium_cost) TextView premiumCost;

    @InjectView(R.id.nos_refill_return_btn) ImageButton returnButton;
    @InjectView(R.id.nos_refill_return_btn_container) FrameLayout continueContainer;
    @InjectView(R.id.nos_refill_return_description) TextView continueDescription;
    @InjectView(R.id.nos_refill_return_time) TextView continueTime;
    @InjectView(R.id.nos_refill_return_centered) TextView continueCentered;

    @Inject StingrayClient stingrayClient;
    @Inject DateManager dateManager;
    @Inject CallbackCreator cbCreator;

    public static final String ARG_CAR_ID = "arg_car_id";
    public static final String TAG = NosRefillFragment.class.getCanonicalName();
    /**
     * Tank state for carId from the latest NosStateEvent. It stays null until one arrives, and
     * updateDisplay shows null as no tank installed.
     */
    private NosState nosState;
    private int carId;
    /**
     * Bound to the looper of the thread that creates the fragment, so posted runnables run there
     * and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Drives the once-per-second countdown refresh; updateDisplay posts it while the tank is not
     * full.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateDisplay();
        }
    };

    public NosRefillFragment() {}

    public static NosRefillFragment newInstance(int carId) {
        Bundle args = new Bundle();
        args.putInt(ARG_CAR_ID, carId);
        NosRefillFragment fragment = new NosRefillFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, carId keeps its default of 0.
        if (getArguments() != null)
            carId = getArguments().getInt(ARG_CAR_ID);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nos_refill, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before any listener is attached, because it fills the button and text fields
        // used below.
        Views.inject(this, view);

        // Set the listeners/callbacks for all of the buttons
        returnButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "N2O_Refill_Return_Click"));
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        premiumButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "N2O_Refill_Fill_Up_Click"));
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Blocks repeat presses; onRefillNos re-enables the button only on failure, and on
                // success the screen closes instead.
                premiumButton.setClickable(false);
                stingrayClient.refillNos(carId, 10, cbCreator.forEvent(RefillNosEvent.class));
            }
        });

        // Until a NosStateEvent is received, nosState is null, so this first pass shows the
        // no-tank state.
        updateDisplay();
    }

    @Override public void onPause() {
        super.onPause();
        // A null token removes everything queued on the handler. That stops the countdown loop and
        // any pending delayed close from onRefillNos, so neither touches views or the activity
        // while the fragment is paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Subscribe public void onRefillNos(RefillNosEvent ev) {
        // A null error means success. The close waits one second, and onPause cancels it if the
        // fragment pauses first.
        if(ev.error == null) {
            // Success path
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }, 1000);
        } else {
            // Refill failed, allow the user to try again
            premiumButton.setClickable(true);
        }
    }

    @Subscribe public void onNosState(NosStateEvent ev) {
        if(ev.nosState != null) {
            // Picks this car's entry out of the event's state by carId, then redraws.
            nosState = ev.nosState.get(carId);
            updateDisplay();
        }
    }

    private void updateDisplay() {

        int nosCapacity = 0, nosAvailable = 0;

        if (nosState != null) {
            nosCapacity = nosState.cap;
            // The available count depends on the current server time, so it can rise between the
            // one-second refreshes as the refill proceeds.
            nosAvailable = nosState.getAvailableNos(dateManager.getCurrentServerDate());
        }
        // Come up with the title
        if (nosCapacity == 0) {
            slotsAvailable.setText("You don't have a NOS tank installed");
        } else if (nosCapacity == 1) {
            slotsAvailable.setText("1 N2O slot available for your car");
        } else {
            slotsAvailable.setText(nosCapacity + " N2O slots available for your car");
        }

        // Slots are numbered 1 to 3. For example, cap 2 with 1 available gives slot 1 level 1,
        // slot 2 EMPTY_NOS_BAR_LEVEL, and slot 3 LOCKED_NOS_BAR_LEVEL with the not-applicable
        // text.
        TextView[] nosTankSlots = {nosTank1, nosTank2, nosTank3};

        // Set the background level for all of the NOS slots, as well as what text to display if this
        // slot is disabled
        for (int i = 1; i <= 3; i++) {
            TextView nosTankPart = nosTankSlots[i-1];
            // Clears text left from an earlier pass, because only locked slots set any text.
            nosTankPart.setText("");

            // The level selects which background of the NOS bar drawable is drawn
            if (i <= nosAvailable) {
                // A filled slot's level equals its index, so slots 1, 2 and 3 can each select a
                // different background.
                nosTankPart.getBackground().setLevel(i);
            } else if (i <= nosCapacity) {
                nosTankPart.getBackground().setLevel(EMPTY_NOS_BAR_LEVEL);
            } else {
                nosTankPart.getBackground().setLevel(LOCKED_NOS_BAR_LEVEL);
                nosTankPart.setText(getResources().getString(R.string.not_applicable));
            }
        }

        // Are we totally filled up?
        if (nosAvailable == nosCapacity) {
            // With no state both counts are 0, so equal counts also cover the no-tank case. The
            // else branch is reached only when nosState is non-null.
            premiumButton.setEnabled(false);
            continueDescription.setVisibility(View.INVISIBLE);
            continueTime.setVisibility(View.INVISIBLE);
            continueCentered.setVisibility(View.VISIBLE);
            premiumContainer.setVisibility(View.INVISIBLE);
        } else {
            // No, we are still refilling: show the remaining time and refresh every second
            updateTime(nosState.getMillisecondsToFillup(dateManager.getCurrentServerDate()));
            // Countdown time is read in milliseconds from the same server date used for the
            // available count.
            premiumButton.setEnabled(true);
            continueDescription.setVisibility(View.VISIBLE);
            continueTime.setVisibility(View.VISIBLE);
            continueCentered.setVisibility(View.INVISIBLE);
            premiumContainer.setVisibility(View.VISIBLE);
            // Each pass schedules the next one a second later, so the countdown keeps running
            // until the counts match or onPause clears the handler.
            handler.postDelayed(updateRunnable, 1000);
        }
    }

    /**
     * time is in milliseconds. For example, 3725000 gives 3725 % 60 = 5 s, 62 % 60 = 2 m and 1 h,
     * shown as 01h02m05s.
     */
    private void updateTime(long time) {
        final long second = time / 1000 % 60;
        final long minute = time / (1000 * 60) % 60;
        final long hour = time / (1000 * 60 * 60) % 60;
        continueTime.setText(String.format("%02dh%02dm%02ds", hour, minute, second));
    }
}
