/*
 * Hosts a car's upgrade screen for one part category as a swipeable pager that holds a single
 * pieces tab. onCreate reads the car id, category and default screen from the arguments, and
 * onViewCreated binds the views and builds the pager adapter. While resumed, the fragment asks the
 * bus to show the upgrade car and a category title, and it undoes both on pause. Bus events drive
 * the ready-parts badge, the loading indicator and the tutorial arrows. The last tutorial state is
 * cached so that page changes can re-check the arrows.
 */
package ata.stingray.app.fragments.garage;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.ZoomOutPageTransformer;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.DisplayGarageUpgradeCarEvent;
import ata.stingray.core.events.client.GarageUpgradePartsLoadedEvent;
import ata.stingray.core.events.client.NewCarPartCountsEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.util.BaseNavigatableFragment;
import ata.stingray.util.FragmentTabPagerAdapter;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class GarageUpgradePartsFragment extends BaseNavigatableFragment {
	public static final String TAG = GarageUpgradePartsFragment.class.getCanonicalName();	
	
	public static final String ARG_CAR_ID = "arg_car_id";	
	public static final String ARG_CATEGORY = "arg_category";	
	public static final String ARG_DEFAULT_SCREEN = "arg_default_screen";
	public static final String STATE_CURRENT_TAB = "state_current_tab";
	
	public enum Screen {PARTS};

	@Inject StingrayTechTree techTree;
	@Inject StingrayAssetManager stingrayAssetManager;
	@Inject DateManager dateManager;
	
	@InjectView(R.id.garage_upgrade_parts_pager) ViewPager viewPager;
	protected FragmentTabPagerAdapter tabsAdapter;
	
	@InjectView(R.id.garage_upgrade_tab_pieces) FrameLayout piecesTabButton;
	@InjectView(R.id.garage_upgrade_tab_pieces_badge) TextView piecesTabBadge;
	@InjectView(R.id.garage_upgrade_parts_tutorial_arrow) ImageView partsTutorialArrow;
	@InjectView(R.id.garage_upgrade_inventory_tutorial_arrow) ImageView inventoryTutorialArrow;
	private TutorialArrowAnimator partsTutorialArrowAnimator;
	private TutorialArrowAnimator inventoryTutorialArrowAnimator;
	private TutorialStateEvent lastTutorialStateEvent;

	protected String category;
	protected int currentCarId;
	protected Screen defaultScreen;
	
	protected boolean piecesFragmentLoaded = false;
	private Bundle savedInstanceState;
	
	protected boolean initialLoad = true;
	
	/**
	 * The default screen is stored by enum name and parsed back with valueOf in onCreate; a null
	 * defaultScreen here throws when name() is called.
	 */
	public static GarageUpgradePartsFragment newInstance(int currentCarId, String category, Screen defaultScreen, Parcelable nextEventOnFirstResume) {
		Bundle args = new Bundle();
		
		args.putString(ARG_CATEGORY, category);
		args.putInt(ARG_CAR_ID, currentCarId);
		args.putString(ARG_DEFAULT_SCREEN, defaultScreen.name());
		args.putParcelable("arg_next_event_on_first_resume", nextEventOnFirstResume);
		
		GarageUpgradePartsFragment fragment = new GarageUpgradePartsFragment();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			category = getArguments().getString(ARG_CATEGORY);
			currentCarId = getArguments().getInt(ARG_CAR_ID);
			
			String defaultScreenString = getArguments().getString(ARG_DEFAULT_SCREEN);
			// If no name was stored, defaultScreen stays null; an unknown name makes valueOf throw
			// IllegalArgumentException.
			if (defaultScreenString != null) {
				defaultScreen = Screen.valueOf(defaultScreenString);
			}
		}
	}
	
	// Inflate our layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_garage_upgrade_parts, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Views.inject(this, view);
		
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		
		// Create our viewpager for each of the tabs
		tabsAdapter = new FragmentTabPagerAdapter(getActivity(), getChildFragmentManager(), viewPager) {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// The tab click sound plays only while resumed, so page selections made before the
				// fragment is on screen stay silent.
				if (GarageUpgradePartsFragment.this.isResumed()) {
					GarageUpgradePartsFragment.this.bus.post(new StartAudioOneShotEvent("Secondary_Tab_Button_Click"));
				}

                // A page change can alter whether the Parts arrow is needed, so the arrows are
                // rechecked against the cached tutorial state.
                updateTutorialArrows();
			}
		};
		
		tabsAdapter.addTab(piecesTabButton, GarageUpgradePiecesFragment.newInstance(currentCarId, category));
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_CURRENT_TAB, viewPager.getCurrentItem());
	}	
	
	@Override
	public void onPause() {
		// Hides the upgrade car and restores the previous status bar title before the base pause
		// runs, mirroring what onResume posts.
		bus.post(new DisplayGarageUpgradeCarEvent(false));
		bus.post(new RestoreStatusBarTitleEvent());		
		
		super.onPause();

        // Animators are dropped on pause; updateTutorialArrows recreates the parts animator when
        // it is next needed.
        if (partsTutorialArrowAnimator != null) {
            partsTutorialArrowAnimator.cleanup();
            partsTutorialArrowAnimator = null;
        }

        if (inventoryTutorialArrowAnimator != null) {
            inventoryTutorialArrowAnimator.cleanup();
            inventoryTutorialArrowAnimator = null;
        }
	}
	
	@Override
	public void onResume() {
		bus.post(new DisplayGarageUpgradeCarEvent(true));
		// The title is the category in upper case, so "engine" shows as "ENGINE".
		bus.post(new UpdateStatusBarTitleEvent(category.toUpperCase()));			
		
		super.onResume();
	}

	@Subscribe
	public void onNewCarPartCountsEvent(NewCarPartCountsEvent ev) {
		int readyCount = ev.getPartsReadyCount(currentCarId, category);
		// A count of 3 shows "3". Zero or less hides the badge with INVISIBLE, which keeps its
		// layout space.
		if (readyCount > 0) {
			piecesTabBadge.setText(Integer.toString(readyCount));
			piecesTabBadge.setVisibility(View.VISIBLE);
		} else {
			piecesTabBadge.setVisibility(View.INVISIBLE);
		}
	}
	
	@Subscribe
	public void onGarageUpgradePartsLoadedEvent(GarageUpgradePartsLoadedEvent ev) {
		// Type 1 marks the pieces tab as loaded; from then on every parts-loaded event, of any
		// type, posts DisplayLoadingEvent(1).
		if (ev.type == 1) {
			piecesFragmentLoaded = true;
		}
		
		if (piecesFragmentLoaded) {
			bus.post(new DisplayLoadingEvent(1));
		}
	}

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        // Cached so that later page changes can re-evaluate the arrows without a new tutorial
        // event.
        lastTutorialStateEvent = ev;
        updateTutorialArrows();
    }

    private void updateTutorialArrows() {
        // Nothing happens until a tutorial state has been received.
        if (lastTutorialStateEvent != null) {
            // The Parts arrow shows only when the tutorial highlights the "Parts" tab and the
            // pager is not already on PARTS, whose ordinal is 0. Otherwise the parts arrow is
            // hidden if its animator exists, and the inventory arrow is hidden only when no parts
            // animator exists.
            if ("Parts".equals(lastTutorialStateEvent.getFirstActionStringData("highlight_garage_upgrade_tab"))
                    && viewPager.getCurrentItem() != Screen.PARTS.ordinal()) {
                if (partsTutorialArrowAnimator == null) {
                    partsTutorialArrowAnimator = new TutorialArrowAnimator(partsTutorialArrow);
                }
                partsTutorialArrowAnimator.showArrow(true);
            } else {
                if (partsTutorialArrowAnimator != null) {
                    partsTutorialArrowAnimator.showArrow(false);
                } else if (inventoryTutorialArrowAnimator != null) {
                    inventoryTutorialArrowAnimator.showArrow(false);
                }
            }
        }
    }
}
