/*
 * Shows a paged grid of achievements with a header that describes the currently selected one.
 * onViewCreated binds the views and builds the adapter, which splits the list into grid fragments
 * of fifteen items each. It then restores or chooses the starting page and builds one indicator
 * dot per page. A bus event carries each selection; the handler clears the selection on every page
 * and redraws the header from the chosen achievement's status. currentAchievement and the pager
 * position survive recreation through the saved-state bundle. onResume and onPause post matching
 * hide/restore events for the status bar.
 */
package ata.stingray.app.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.util.ZoomOutPageTransformer;
import ata.stingray.R;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.ProfileAchievementSelectionEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.widget.ProgressBar;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ProfileAchievementsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	public static final String TAG = ProfileAchievementsFragment.class.getCanonicalName();
	/**
	 * Bundle keys for saved state; ARG_TARGET_TAB is an argument key read only when there is no
	 * saved state, and newInstance never sets it.
	 */
	public static final String STATE_CURRENT_TAB = "state_current_tab";
	public static final String CURRENT_ACHIEVEMENT = "current_achievement";
	public static final String ARG_TARGET_TAB = "arg_target_tab";

	/**
	 * Filled by Views.inject in onViewCreated and nulled by the injector's reset, so these fields
	 * are unusable outside the view's lifetime.
	 */
	@InjectView(R.id.profile_achievement_pager) ViewPager viewPager;
	@InjectView(R.id.profile_achievement_view_indicator) LinearLayout pageIndicator;

	@InjectView(R.id.profile_achievement_header) ViewGroup achievementHeader;
	@InjectView(R.id.profile_achievement_header_none) View achievementHeaderNone;
	@InjectView(R.id.profile_achievement_header_locked) TextView achievementHeaderLocked;

	/**
	 * Header state views that updateHeader shows or hides according to the achievement's status.
	 */
	@InjectView(R.id.profile_achievement_header_available) View achievementHeaderAvailable;
	@InjectView(R.id.profile_achievement_header_unlocked) View achievementHeaderUnlocked;
	@InjectView(R.id.profile_achievement_header_complete) View achievementHeaderComplete;
	@InjectView(R.id.profile_achievement_header_collect) View achievementHeaderCollect;

	@InjectView(R.id.profile_achievement_header_image) ImageView achievementHeaderImage;
	@InjectView(R.id.profile_achievement_header_title) TextView achievementHeaderTitle;
	@InjectView(R.id.profile_achievement_header_description) TextView achievementHeaderDescription;
	@InjectView(R.id.profile_achievement_header_progress) ProgressBar achievementHeaderProgress;

	@InjectView(R.id.profile_achievement_header_collect_crate) ImageView achievementHeaderCollectCrate;
	@InjectView(R.id.profile_achievement_header_collect_button) ImageButton achievementHeaderCollectButton;

	@InjectView(R.id.profile_achievement_header_unlocked_crate) ImageView achievementHeaderUnlockedCrate;

	/**
	 * Attaches an empty arguments bundle so that getArguments() in onViewCreated is non-null and
	 * containsKey can be called on it.
	 */
	public static ProfileAchievementsFragment newInstance() {
		final Bundle args = new Bundle();
		final ProfileAchievementsFragment fragment = new ProfileAchievementsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_achievements, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must run before the headers array is built, otherwise the array holds nulls and
		// updateHeader fails.
		Views.inject(this, view);

		// Every view updateHeader hides before it shows the ones for the current state; the title,
		// image and progress views are not in this array and always stay visible.
		headers = new View[]{achievementHeaderCollect, achievementHeaderComplete, achievementHeaderLocked,
				achievementHeaderUnlocked, achievementHeaderNone, achievementHeaderAvailable};

		// Uses the child fragment manager because the pages are fragments nested inside this one.
		adapter = new AchievementAdapater(getChildFragmentManager());
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		viewPager.setOnPageChangeListener(this);

		// Saved state wins over the argument, and the argument wins over 0; after a rotation on
		// page 1, page 1 is restored even if the argument named another page.
		int targetTab = 0;
		if (savedInstanceState != null) {
			targetTab = savedInstanceState.getInt(STATE_CURRENT_TAB, 0);
			// Only restored here; the header is drawn from it later, in onResume.
			currentAchievement = savedInstanceState.getParcelable(CURRENT_ACHIEVEMENT);
		} else if (getArguments().containsKey(ARG_TARGET_TAB)) {
			targetTab = getArguments().getInt(ARG_TARGET_TAB);
		} else {
			targetTab = 0;
		}

		// The adapter has no items yet and reports 0 pages until setAchievements calls
		// notifyDataSetChanged.
		viewPager.setAdapter(adapter);

		// Placeholder achievements with random progress
		final ArrayList<ProfileAchievement> achievements = new ArrayList<ProfileAchievement>();
		// Sample data: the first four entries cover statuses 0 to 3, and the rest are random.
		// Progress is 0 to 9 out of 10, so it never reaches the maximum. The 21 entries give
		// ceil(21/15) = 2 pages holding 15 and 6 items.
		achievements.add(new ProfileAchievement(0, (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement(1, (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement(2, (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement(3, (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		achievements.add(new ProfileAchievement((int) (Math.random() * 4), (int) (Math.random() * 10), 10));
		adapter.setAchievements(achievements);
		// Called after the items are set, so that the target page exists in the adapter.
		viewPager.setCurrentItem(targetTab);

		updateIndicatorCircles(adapter.getCount());
		// Called by hand because the dots are created after setCurrentItem; without it, no dot
		// would be colored for the starting page.
		onPageSelected(viewPager.getCurrentItem());
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_CURRENT_TAB, viewPager.getCurrentItem());
		// currentAchievement may be null, meaning nothing is selected.
		outState.putParcelable(CURRENT_ACHIEVEMENT, currentAchievement);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the header on every resume, including after restore; a null achievement shows
		// only the none view.
		updateHeader(currentAchievement);

		// Hides the status bar and sets its title while this fragment is active; onPause posts the
		// matching restore events.
		bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 1));
		bus.post(new UpdateStatusBarTitleEvent("ACHIEVEMENTS"));
	}

	@Override
	public void onPause() {
		super.onPause();

		bus.post(new RestoreStatusBarStateEvent());
		bus.post(new RestoreStatusBarTitleEvent());
	}

	@Subscribe
	public void onProfileAchievementSelectionEvent(final ProfileAchievementSelectionEvent ev) {
		// Clears the highlight on every page before storing the new selection, so at most one grid
		// shows a selection.
		adapter.deselectAll();
		currentAchievement = ev.achievement;
		updateHeader(currentAchievement);
	}

	/**
	 * Clears both the view list and the layout first, so repeated calls rebuild the dots rather
	 * than add more; this gives one dot per page.
	 */
	protected void updateIndicatorCircles(final int pages) {
		indicatorViews.clear();
		pageIndicator.removeAllViews();
		for (int i = 0; i < pages; ++i) {
			addPageIndicatorCircle();
		}
	}

	/**
	 * A square dot sized and evenly margined from the skills indicator dimensions. It starts white
	 * and onPageSelected recolors it.
	 */
	protected void addPageIndicatorCircle() {
		final LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(getResources()
				.getDimensionPixelSize(R.dimen.profile_skills_indicator_entry_size), getResources()
				.getDimensionPixelSize(R.dimen.profile_skills_indicator_entry_size));
		final int margin = getResources().getDimensionPixelSize(R.dimen.profile_skills_indicator_entry_margin);
		indicatorParams.rightMargin = margin;
		indicatorParams.leftMargin = margin;
		indicatorParams.topMargin = margin;
		indicatorParams.bottomMargin = margin;

		final ImageView indicator = new ImageView(getActivity());
		indicator.setImageDrawable(getResources().getDrawable(R.drawable.circle_white));
		indicatorViews.add(indicator);

		pageIndicator.addView(indicator, indicatorParams);
	}

	/**
	 * Hides every state view, then shows a subset by status. 0 shows locked. 1 shows available,
	 * unlocked and progress text. 2 shows available and complete. 3 shows available and collect.
	 * Any other status shows none of these, but the progress is still set.
	 */
	protected void updateHeader(final ProfileAchievement achievement) {
		for (View view : headers) {
			view.setVisibility(View.GONE);
		}

		if (achievement == null) {
			achievementHeaderNone.setVisibility(View.VISIBLE);
		} else {
			// Reset on each call, so the progress text appears only for status 1. With status 1,
			// current 4 and max 10, the bar shows 4 of 10 with text.
			achievementHeaderProgress.setShowText(false);
			switch (achievement.status) {
				case 0:
					achievementHeaderLocked.setVisibility(View.VISIBLE);
					break;
				case 1:
					achievementHeaderAvailable.setVisibility(View.VISIBLE);
					achievementHeaderUnlocked.setVisibility(View.VISIBLE);
					achievementHeaderProgress.setShowText(true);
					break;
				case 2:
					achievementHeaderAvailable.setVisibility(View.VISIBLE);
					achievementHeaderComplete.setVisibility(View.VISIBLE);
					break;
				case 3:
					achievementHeaderAvailable.setVisibility(View.VISIBLE);
					achievementHeaderCollect.setVisibility(View.VISIBLE);
					achievementHeaderCollectButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					break;
			}

			achievementHeaderProgress.setMax(achievement.max);
			achievementHeaderProgress.setProgress(achievement.current);
		}
	}

	/*
		Adapter
	 */
	static class AchievementAdapater extends FragmentStatePagerAdapter {

		/**
		 * Page size: 15 achievements per grid fragment.
		 */
		public static final int NUM_ITEMS_PER_PAGE = 15;
		/**
		 * One grid fragment per page, indexed by page number; instantiateItem swaps in the
		 * instance the fragment manager actually uses.
		 */
		private ArrayList<ProfileAchievementGridFragment> fragments = new ArrayList<ProfileAchievementGridFragment>();
		private ArrayList<ProfileAchievement> items = new ArrayList<ProfileAchievement>();

		public AchievementAdapater(final FragmentManager fm) {
			super(fm);
		}

		public void deselectAll() {
			for (ProfileAchievementGridFragment fragment : fragments) {
				fragment.deselectAll();
			}
		}

		/**
		 * Keeps the caller's list by reference and rebuilds the pages from it. Each page gets a
		 * copied slice: for 21 items, page 0 gets [0,15) and page 1 gets [15,21), since endIdx is
		 * capped at the list size.
		 */
		public void setAchievements(final ArrayList<ProfileAchievement> items) {
			this.items = items;
			fragments.clear();
			for (int i = 0; i < getCount(); i++) {
				final int startIdx = i * NUM_ITEMS_PER_PAGE;
				final int endIdx = Math.min(startIdx + NUM_ITEMS_PER_PAGE, items.size());
				final ArrayList<ProfileAchievement> pageItems
						= new ArrayList<ProfileAchievement>(items.subList(startIdx, endIdx));
				final ProfileAchievementGridFragment page = ProfileAchievementGridFragment.newInstance(pageItems);
				fragments.add(page);
			}
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int i) {
			// Returns the prebuilt fragment for that page, which was created with its slice of
			// items in setAchievements.
			return fragments.get(i);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final Object item = super.instantiateItem(container, position);
			// Stores the instance the manager returned, which may be a restored fragment rather
			// than the prebuilt one, so that deselectAll reaches the fragments actually on screen.
			fragments.set(position, (ProfileAchievementGridFragment) item);
			return item;
		}

		@Override
		public int getCount() {
			// Ceiling division: 0 items give 0 pages, 15 give 1, and 16 give 2.
			return (int) Math.ceil(items.size() / (double) NUM_ITEMS_PER_PAGE);
		}
	}

	/*
		Page Indicatior Code
	 */
	ArrayList<ImageView> indicatorViews = new ArrayList<ImageView>();

	/**
	 * Required by OnPageChangeListener; only onPageSelected does any work.
	 */
	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

	@Override
	public void onPageSelected(final int pos) {
		for (int i = 0; i < indicatorViews.size(); ++i) {
			if (pos == i) {
				indicatorViews.get(i).setImageDrawable(getResources().getDrawable(R.drawable.circle_white));
			} else {
				indicatorViews.get(i).setImageDrawable(getResources().getDrawable(R.drawable.circle_gray));
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state) {}

	/*
		Local Vars
	 */
	AchievementAdapater adapter;
	/**
	 * Built in onViewCreated from the injected state views; null until then.
	 */
	public View[] headers;
	/**
	 * Null means no achievement is selected, which makes updateHeader show the none view.
	 */
	ProfileAchievement currentAchievement;
}
