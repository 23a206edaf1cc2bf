/*
 * Ties a row of tab views to a ViewPager of fragments. The constructor makes this object the
 * pager's adapter and page-change listener, each added tab pairs a view and a fragment at the same
 * list index, and clicking a tab moves the pager to that index. When a page is selected, the
 * matching tab view is marked selected, and fragments implementing OnPageChangedListener are told
 * when they lose or gain the page. The two lists must stay the same length, because getCount reads
 * one list and getItem the other.
 */
package ata.stingray.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class FragmentTabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {

    protected final ArrayList<View> tabs = new ArrayList<View>();
    protected final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    protected final ViewPager viewPager;
    protected final Activity context;
    /**
     * Index of the page last reported as selected, used to find the fragment to deselect on the
     * next change.
     */
    protected int selectedTab = 0;

    public interface OnPageChangedListener {
        public void onPageSelected();
        public void onPageDeselected();
    }

    public FragmentTabPagerAdapter(Activity context, FragmentManager fm, ViewPager viewPager) {
        super(fm);
        this.context = context;
        this.viewPager = viewPager;
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
        this.selectedTab = viewPager.getCurrentItem();
    }

    public void addTab(View tabButton, Class<?> clazz, Bundle args) {
        Fragment newFragment = Fragment.instantiate(context, clazz.getName(), args);
        addTab(tabButton, newFragment);
    }

    public void addTab(View tabButton, Fragment newFragment) {
        tabButton.setOnClickListener(this);
        tabButton.setClickable(true);
        tabs.add(tabButton);
        fragments.add(newFragment);

        notifyDataSetChanged();

        // Only a tab added at the currently selected index is marked and notified at once, so its
        // fragment gets onPageSelected without any page change.
        if (tabs.indexOf(tabButton) == selectedTab) {
            tabButton.setSelected(true);
            if (newFragment instanceof OnPageChangedListener) {
                ((OnPageChangedListener) newFragment).onPageSelected();
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i) == view) {
                viewPager.setCurrentItem(i);
                return;
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // ignore
    }

    @Override
    public void onPageSelected(int position) {
        for (int j = 0; j < tabs.size(); j++) {
            tabs.get(j).setSelected(j == position);
        }
        // Reselecting the same position still refreshes the tab states but sends no deselect or
        // select callbacks.
        if (selectedTab != position) {
            Fragment oldFragment = fragments.get(selectedTab);
            if (oldFragment instanceof OnPageChangedListener) {
                ((OnPageChangedListener) oldFragment).onPageDeselected();
            }

            Fragment newFragment = fragments.get(position);
            if (newFragment instanceof OnPageChangedListener) {
                ((OnPageChangedListener) newFragment).onPageSelected();
            }
        }
        selectedTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // ignore
    }

    /**
     * Returning POSITION_NONE makes the pager treat every item as changed, so it asks for the
     * pages again after each notifyDataSetChanged from addTab.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
