/*
 * Shows three city pages in a pager, with a row of dot indicators and a city name label kept in
 * step with the visible page. onViewCreated creates the adapter, which attaches itself to the
 * pager, then calls addTab three times. Each call adds a dot and a page whose arguments carry the
 * city name and index. onPageSelected, fired by the pager and after each addTab, highlights the
 * current dot, grays the rest and shows that page's name. The current position is saved and
 * restored across recreation.
 */
package ata.stingray.app.fragments.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.apekit.util.ZoomOutPageTransformer;
import ata.stingray.R;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;

import butterknife.InjectView;
import butterknife.Views;

import java.util.ArrayList;

import javax.inject.Inject;

public class ProfileSkillsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    public static final String TAG = ProfileSkillsFragment.class.getCanonicalName();

    @Inject CallbackCreator cbCreator;
    @Inject StingrayClient stingrayClient;
    @Inject AccountStore accountStore;
    @Inject StingrayAssetManager stingrayAssetManager;

    @InjectView(R.id.profile_skills_view_name) TextView cityName;
    @InjectView(R.id.profile_skills_view_indicator) LinearLayout pageIndicator;
    @InjectView(R.id.profile_skills_view_pager) ViewPager viewPager;
    @InjectView(R.id.profile_skills_container) LinearLayout fragmentContainer;

    TabsAdapter tabsAdapter;
    /**
     * One dot per tab, in tab order. Its size numbers the next city, so the list must be emptied
     * before tabs are rebuilt.
     */
    ArrayList<ImageView> indicatorViews = new ArrayList<ImageView>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_skills, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);

        // Returning true consumes every touch that reaches the container itself, so those touches
        // never fall through to views behind it.
        fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setOnPageChangeListener(this);
        // The adapter sets itself on the pager in its constructor, so each addTab below updates a
        // pager that already uses it.
        tabsAdapter = new TabsAdapter(getActivity(), getChildFragmentManager(), viewPager);
        // Cleared because a re-created view starts with an empty indicator row, while this list
        // lives as long as the fragment.
        indicatorViews.clear();
        addTab();
        addTab();
        addTab();
        if (savedInstanceState != null) {
            // Restores the position that onSaveInstanceState stores under "currentTab".
            viewPager.setCurrentItem(savedInstanceState.getInt("currentTab", 0));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentTab", viewPager.getCurrentItem());
    }

    @Override
    public void onResume() {
        super.onResume();
        tabsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void addTab() {
        // Layout params for indicator views in circular city indicator
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.profile_skills_indicator_entry_size),
                getResources().getDimensionPixelSize(R.dimen.profile_skills_indicator_entry_size)
        );
        int margin = getResources().getDimensionPixelSize(R.dimen.profile_skills_indicator_entry_margin);
        indicatorParams.leftMargin = margin;
        indicatorParams.rightMargin = margin;
        indicatorParams.topMargin = margin;
        indicatorParams.bottomMargin = margin;

        // Create a new city indicator view
        ImageView indicator = new ImageView(getActivity());
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.circle_white));
        indicatorViews.add(indicator);
        pageIndicator.addView(indicator, indicatorParams);

        // Create a new fragment
        Bundle bundle = new Bundle();
        // Numbering comes from the dot count after adding. The first call gives "CITY  1" (%2d
        // pads to width two) and id 0, and the third gives "CITY  3" and id 2.
        bundle.putString("arg_city_name", String.format("CITY %2d", indicatorViews.size()));
        bundle.putInt("arg_city_id", indicatorViews.size() - 1);
        tabsAdapter.addTab(bundle);

        // Refreshes the dots and label so the new dot is grayed unless it is the current page.
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        // Sound plays only while resumed, so the calls made from addTab during setup stay silent.
        if(this.isResumed()) {
            bus.post(new StartAudioOneShotEvent("Secondary_Tab_Button_Click"));
        }
        for (int idx = 0; idx < indicatorViews.size(); idx++) {
            if (i == idx) {
                indicatorViews.get(idx).setImageDrawable(getResources().getDrawable(R.drawable.circle_white));
            } else {
                indicatorViews.get(idx).setImageDrawable(getResources().getDrawable(R.drawable.circle_gray));
            }
        }
        // i must be a valid tab index. During the first addTab the adapter already holds that tab,
        // so position 0 resolves.
        cityName.setText(tabsAdapter.getInfo(i).getString("arg_city_name"));
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Keeps each tab's arguments and a pre-built page fragment in two parallel lists with matching
     * indexes.
     */
    public static class TabsAdapter extends FragmentPagerAdapter {

        private final Activity context;
        private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        private final ViewPager viewPager;

        static final class TabInfo {
            private final Bundle args;

            TabInfo(Bundle args) {
                this.args = args;
            }
        }

        public TabsAdapter(Activity activity, FragmentManager fm, ViewPager pager) {
            super(fm);
            context = activity;
            viewPager = pager;
            viewPager.setAdapter(this);
        }

        public void addTab(Bundle args) {
            TabInfo info = new TabInfo(args);
            tabs.add(info);
            // Creates a ProfileSkillsPageFragment with the tab's bundle as its arguments.
            Fragment newFragment = Fragment.instantiate(context, ProfileSkillsPageFragment.class.getName(), info.args);
            fragments.add(newFragment);
            // Tells the attached pager that the page count has grown.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only when no fragment is attached yet for the
            // position, so the pre-built instance is used the first time.
            Fragment result = fragments.get(i);
            return result;
        }

        public Bundle getInfo(int i) {
            return tabs.get(i).args;
        }
    }
}
