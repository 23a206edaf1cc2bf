/*
 * Drives the game's bottom navigation bar. onCreateView binds the views and gives the garage,
 * turf, forums, dealership and listings buttons click handlers that post a navigation event on the
 * bus only when checkAllowedAccess allows it. Bus subscribers keep the shown state current: car
 * and part-count events set the garage badge, bottom-bar events choose the selected button, and
 * tutorial-state events drive the guide arrows. updateTutorialArrows writes highlightedLocations,
 * the set that checkAllowedAccess reads, so the tutorial both points at buttons and locks the
 * rest. The arrow animators live in a four-slot array that onPause empties.
 */
package ata.stingray.app.fragments.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import ata.apekit.base.BaseFragment;
import ata.apekit.clients.PublicChatClient;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.garage.DealershipBaseFragment;
import ata.stingray.app.fragments.garage.GarageBaseFragment;
import ata.stingray.app.fragments.turf.TurfsFragment;
import ata.stingray.core.AccountStore;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.DisplayForumEvent;
import ata.stingray.core.events.client.DisplayListingsEvent;
import ata.stingray.core.events.client.DisplayNPCDialogEvent;
import ata.stingray.core.events.client.NewCarPartCountsEvent;
import ata.stingray.core.events.client.TurfsEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UpdateBottomBarEvent;
import ata.stingray.core.events.client.navigation.DisplayDealershipEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfsEvent;
import ata.stingray.core.forum.ForumFragment;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.services.CarPartManager;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.HashSet;

import javax.inject.Inject;

public class BottomBarFragment extends BaseFragment {

    /**
     * MAP, GARAGE, DEALERSHIP and FORUM have buttons that are selected and highlighted; LISTINGS
     * has a button that is never selected or highlighted, and the other values have none.
     */
    public enum Location {
        MAP,
        GARAGE,
        LISTINGS,
        FORUM,
        SOCIAL,
        DEALERSHIP,
        PROFILE
    }

    /**
     * Assigned by Views.inject in onCreateView and null before that call, so nothing here may
     * touch them earlier.
     */
    @InjectView(R.id.bottombar_turf_button) ImageButton turfButton;
    @InjectView(R.id.bottombar_garage_button) ImageButton garageButton;
    @InjectView(R.id.bottombar_garage_badge) StyledTextView garageBadge;
    @InjectView(R.id.bottombar_dealership_button) ImageButton dealershipButton;
    @InjectView(R.id.bottombar_forums_button) ImageButton forumsButton;

    /**
     * The container holds all four arrows and is shown only while at least one arrow is.
     */
    @InjectView(R.id.bottombar_tutorial_container) ViewGroup tutorialContainer;
    @InjectView(R.id.bottombar_races_tutorial_arrow) ImageView raceTutorialArrow;
    @InjectView(R.id.bottombar_garage_tutorial_arrow) ImageView garageTutorialArrow;
    @InjectView(R.id.bottombar_dealership_tutorial_arrow) ImageView dealershipTutorialArrow;
    @InjectView(R.id.bottombar_forums_tutorial_arrow) ImageView forumsTutorialArrow;

    @Inject StingrayClient stingrayClient;
    @Inject AccountStore accountStore;
    @Inject CarPartManager carPartManager;
    @Inject ConfigManager configManager;
    @Inject PublicChatClient publicChatClient;
    @Inject CallbackCreator cbCreator;

    private String cachedChatInputString;

    private Handler handler = new Handler();

    private long resourceLastUpdateTime;

    /**
     * cars stays null until the first CarsEvent that carries a non-null list, and onCarPartsUpdate
     * does nothing while it is null; currentCarId picks the car whose new-part count the badge
     * shows.
     */
    private SparseArray<Car> cars;
    private int currentCarId;
    private SparseArray<Turf> ownTurfs;

    /**
     * updateTutorialArrows reads this without a null check, so onTutorialStateEvent must have run
     * before any bottom-bar event arrives.
     */
    private TutorialStateEvent lastTutorialStateEvent;
    /**
     * One slot per tutorial arrow, indexed like the arrays in updateTutorialArrows: 0 races, 1
     * garage, 2 dealership, 3 forums. A null slot means no animator exists yet.
     */
    private TutorialArrowAnimator[] tutorialArrowAnimators = new TutorialArrowAnimator[4];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottombar, container, false);

        // Binding must come before the listeners below, since they are set on the injected fields.
        Views.inject(this, view);

        /*
          Set up bottom bar button click handlers
         */
        garageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAllowedAccess(Location.GARAGE)) {
                    bus.post(new DisplayGarageEvent());
                }
            }
        });

        turfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAllowedAccess(Location.MAP)) {
                    bus.post(new DisplayTurfsEvent());
                }
            }
        });

        forumsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAllowedAccess(Location.FORUM)) {
                    bus.post(new DisplayForumEvent());
                }
            }
        });

        dealershipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAllowedAccess(Location.DEALERSHIP)) {
                    // The city id is read at click time, so the event carries whichever city is
                    // current then.
                    bus.post(new DisplayDealershipEvent(configManager.getCurrentCityId()));
                }
            }
        });

        // The listings button has no field and is wired by a direct lookup. LISTINGS is never
        // added to highlightedLocations, so this button passes the check only when no tutorial
        // location is highlighted.
        view.findViewById(R.id.bottombar_listings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAllowedAccess(Location.LISTINGS)) {
                    bus.post(new DisplayListingsEvent());
                }
            }
        });

        accountStore.produceTurfsEvent();

        return view;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each animator is cleaned up and its slot nulled, so the next updateTutorialArrows call
        // that needs that arrow builds a new animator.
        for (int i = 0; i < tutorialArrowAnimators.length; i++) {
            if (tutorialArrowAnimators[i] != null) {
                tutorialArrowAnimators[i].cleanup();
                tutorialArrowAnimators[i] = null;
            }
        }
    }

    @Subscribe
    public void onTurfsUpdate(TurfsEvent event) {
        ownTurfs = event.getOwnTurfs();
    }

    @Subscribe
    public void onCarsUpdate(CarsEvent ev) {
        // Events without a car list are ignored, keeping the previous cars and currentCarId.
        // Passing counts taken straight from carPartManager updates the badge for the new current
        // car without waiting for a NewCarPartCountsEvent.
        if (ev.cars != null) {
            cars = ev.cars;
            currentCarId = ev.currentCarId;

            // Refresh the garage badge with the current part counts
            onCarPartsUpdate(carPartManager.produceNewPartCounts());
        }
    }

    @Subscribe
    public void onCarPartsUpdate(NewCarPartCountsEvent ev) {
        if (cars != null) {
            // For example, a total of 3 for the current car shows "3". A total of 0 or less hides
            // the badge with INVISIBLE, which keeps its layout space.
            int display = ev.getTotalCount(currentCarId);

            if (display > 0) {
                garageBadge.setText(Integer.toString(display));
                garageBadge.setVisibility(View.VISIBLE);
            } else {
                garageBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setGarageButtonEnabled(boolean enabled) {
        garageButton.setEnabled(enabled);
    }

    @Subscribe
    public void onUpdateBottomBarEvent(UpdateBottomBarEvent ev) {
        // All four are cleared first, so at most one stays selected. LISTINGS, SOCIAL and PROFILE
        // match no case and leave every button unselected.
        turfButton.setSelected(false);
        garageButton.setSelected(false);
        dealershipButton.setSelected(false);
        forumsButton.setSelected(false);

        switch (ev.location) {
            case MAP:
                turfButton.setSelected(true);
                break;

            case GARAGE:
                garageButton.setSelected(true);
                break;

            case DEALERSHIP:
                dealershipButton.setSelected(true);
                break;

            case FORUM:
                forumsButton.setSelected(true);
                break;
        }

        // Arrow visibility depends on which of the four tagged fragments the fragment manager
        // holds, so it is recomputed here as well as on tutorial events.
        updateTutorialArrows();
    }

    /*
     * Tutorial stuff
     */
    private HashSet<Location> highlightedLocations = new HashSet<Location>();

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        lastTutorialStateEvent = ev;

        updateTutorialArrows();
    }

    /**
     * Walks five parallel arrays by index i. An arrow is shown when the tutorial flag for i is
     * true and no fragment with that tag is found; otherwise an existing animator is told to hide
     * it. highlightedLocations follows the flag alone. Example: only highlight_garage is true and
     * the garage fragment is present, so no arrow shows, the container is GONE, and
     * highlightedLocations is {GARAGE}.
     */
    private void updateTutorialArrows() {
        String[] dataActions = { "highlight_races", "highlight_garage", "highlight_dealership", "highlight_forums" };
        ImageView[] arrows = { raceTutorialArrow, garageTutorialArrow, dealershipTutorialArrow, forumsTutorialArrow };
        ImageButton[] buttons = { turfButton, garageButton, dealershipButton, forumsButton };
        Location[] locationIds = { Location.MAP, Location.GARAGE, Location.DEALERSHIP, Location.FORUM };
        String[] fragmentTags = { TurfsFragment.TAG, GarageBaseFragment.TAG, DealershipBaseFragment.TAG, ForumFragment.TAG };

        boolean showingArrow = false;
        for (int i = 0; i < dataActions.length; i++) {
            if (lastTutorialStateEvent.getFirstActionBoolData(dataActions[i]) && getActivity().getSupportFragmentManager().findFragmentByTag(fragmentTags[i]) == null) {

                // Create the arrow animator if it doesn't exist
                if (tutorialArrowAnimators[i] == null) {
                    // Created on the first show, with the matching arrow view.
                    tutorialArrowAnimators[i] = new TutorialArrowAnimator(arrows[i], false);
                }

                // Show the animation
                tutorialArrowAnimators[i].showArrow(true);
                showingArrow = true;
            } else {
                if (tutorialArrowAnimators[i] != null) {
                    tutorialArrowAnimators[i].showArrow(false);
                }
            }

            if (lastTutorialStateEvent.getFirstActionBoolData(dataActions[i])) {
                highlightedLocations.add(locationIds[i]);
            } else {
                highlightedLocations.remove(locationIds[i]);
            }
        }

        // Hide the container when no arrows are shown
        if (showingArrow) {
            tutorialContainer.setVisibility(View.VISIBLE);
        } else {
            tutorialContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Check if the current tutorial is allowing access to the requested Location
     * @param locationId the location the user wants to open
     * @return true if the tutorial is allowing access, otherwise false
     */
    private boolean checkAllowedAccess(Location locationId) {
        // An empty set means the tutorial restricts nothing. Example: with {GARAGE} highlighted, a
        // garage tap returns true, while a forums tap posts the locked-message dialog and returns
        // false, so no navigation event is sent.
        if (highlightedLocations.contains(locationId) || highlightedLocations.isEmpty()) {
            return true;
        } else {
            // Locked: show a dialog explaining that this location is not available yet
            bus.post(new DisplayNPCDialogEvent.Builder(getString(R.string.tutorial_locked_title), getString(R.string.tutorial_locked_message), "OK").build());
            return false;
        }
    }
}
