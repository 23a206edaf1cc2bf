/*
 * Hosts the friends, messages and requests tabs in a ViewPager, with one header button bound to
 * each tab fragment, and opens on the tab given by the arguments or by saved state. A page change
 * plays a click sound while the fragment is resumed, tells each ISocialTabListener tab whether it
 * is now selected, and hides the soft keyboard. While resumed, the fragment hides the status bar
 * and sets its title, then restores both on pause. Bus events update the unread messages badge and
 * send profile search results to a chat, a profile or an error notice.
 */
package ata.stingray.app.fragments.social;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.UnreadPrivateMessagesEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.ZoomOutPageTransformer;
import ata.stingray.R;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayPrivateChatEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.server.user.ProfileSearchEvent;
import ata.stingray.util.BaseNavigatableFragment;
import ata.stingray.util.FragmentTabPagerAdapter;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

public class SocialFragment extends BaseNavigatableFragment {
	
	/**
	 * Ordinals match pager positions because onViewCreated adds the tabs in this same order.
	 */
	public enum Tab {
		FRIENDS, MESSAGES, REQUESTS
	}
	
	public static final String ARG_DEFAULT_TAB = "arg_default_tab";
	public static final String TAG = SocialFragment.class.getCanonicalName();
	
	@InjectView(R.id.social_friends_btn) FrameLayout friendsButton;
	@InjectView(R.id.social_messages_btn) FrameLayout messagesButton;
	@InjectView(R.id.social_messages_badge) TextView messagesBadge;
	@InjectView(R.id.social_requests_btn) FrameLayout requestsButton;
	@InjectView(R.id.social_requests_badge) TextView requestsBadge;
	@InjectView(R.id.social_view_pager) ViewPager viewPager;	
	
	protected int defaultTab;
	FragmentTabPagerAdapter tabsAdapter;
	
	/**
	 * The tab is stored as its ordinal so that onCreate can read it back as an int page index.
	 */
	public static SocialFragment newInstance(Tab defaultTab, Parcelable nextEventOnFirstResume) {
		Bundle args = new Bundle();
		args.putInt(ARG_DEFAULT_TAB, defaultTab.ordinal());
		args.putParcelable("arg_next_event_on_first_resume", nextEventOnFirstResume);
		SocialFragment registerFrag = new SocialFragment();
		registerFrag.setArguments(args);
		return registerFrag;
	}
	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		
		if (getArguments() != null) {
			// Without arguments, defaultTab stays 0, which is the friends tab.
			defaultTab = getArguments().getInt(ARG_DEFAULT_TAB);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
		View view = inflater.inflate(R.layout.fragment_social, parent, false);
		Views.inject(this, view);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		
		tabsAdapter = new FragmentTabPagerAdapter(getActivity(), getChildFragmentManager(), viewPager) {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// No sound plays when the fragment is not resumed, for example when setCurrentItem
				// runs during view creation.
				if (isResumed()) {
					bus.post(new StartAudioOneShotEvent("Secondary_Tab_Button_Click"));
				}
				
				for (int j = 0; j < fragments.size(); j++) {
					if (fragments.get(j) instanceof ISocialTabListener) {
						((ISocialTabListener) fragments.get(j)).onSocialTabChanged(j == position);						
					}
				}
				
	        	// Hides the keyboard so that input focus on one tab does not leave it open over
	        	// the next.
	        	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        	if (imm != null && context.getWindow().getCurrentFocus() != null) {
	        		imm.hideSoftInputFromWindow(context.getWindow().getCurrentFocus().getWindowToken(), 0);            
	        	}
			};
		};
		
		tabsAdapter.addTab(friendsButton, SocialFriendsFragment.class, null);
		tabsAdapter.addTab(messagesButton, SocialMessagesFragment.class, null);
		tabsAdapter.addTab(requestsButton, SocialRequestsFragment.class, null);
		
		// A saved position takes priority over the argument, so a recreated fragment keeps the
		// page that was showing.
		if (saved != null) {
			viewPager.setCurrentItem(saved.getInt("currentTab", 0));
		} else {
			viewPager.setCurrentItem(defaultTab);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The position is saved only when the pager has been injected.
		if (viewPager != null) {
			outState.putInt("currentTab", viewPager.getCurrentItem());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 1));
		
		bus.post(new UpdateStatusBarTitleEvent(getString(R.string.social_title)));
		
		tabsAdapter.notifyDataSetChanged();
		
		bus.post(new DisplayLoadingEvent(1));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		bus.post(new RestoreStatusBarStateEvent());
		bus.post(new RestoreStatusBarTitleEvent());
	}
	
	@Subscribe
	public void onPrivateMessageCountUpdate(UnreadPrivateMessagesEvent unreadMessages) {
		messagesBadge.setText(Integer.toString(unreadMessages.unreadMessageCount));
		// INVISIBLE rather than GONE keeps the badge's space in the layout when the count is 0.
		messagesBadge.setVisibility(unreadMessages.unreadMessageCount == 0 ? View.INVISIBLE : View.VISIBLE);		
	}
	
	@Subscribe
	public void onSearchResult(ProfileSearchEvent result) {
		if (result.error == null) {
			// A chat opens only when the result is a friend, sentFriendRequest is set and position
			// 1 (the messages tab) is showing; every other successful search opens the profile.
			if (result.friend && result.sentFriendRequest && viewPager.getCurrentItem() == 1) {
				bus.post(new DisplayPrivateChatEvent(SocialMessagingFragment.newInstance(result.userId, result.username, result.avatarId, result.avatarType)));
			} else {
				bus.post(new DisplayProfileEvent(result.userId));
			}
		} else {
			bus.post(new DisplayTransientNotification(R.drawable.news_alert_icon, "User does not exist."));
		}
	}
	
	@Override
	public boolean onInterceptBackButtonPressed() {
		// The back press goes to the current page's fragment, which must be a BaseFragment, and
		// its result is returned unchanged.
		return ((BaseFragment)tabsAdapter.getItem(viewPager.getCurrentItem())).onInterceptBackButtonPressed();
	}
}
