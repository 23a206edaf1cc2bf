/*
 * Binds one friend row's five widgets (container, avatar, name, message button and checkbox) into
 * a FriendsListViewHolder and clears them again. inject finds each one by resource id through the
 * Butter Knife finder on the row view and casts it. reset nulls the same five fields.
 */
package ata.stingray.app.fragments.social;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class SocialFriendsFragment$FriendsListViewHolder$$ViewInjector {
	/**
	 * Runs once per inflated row, because getView reuses the holder kept in a recycled row's tag
	 * instead of binding again.
	 */
	public static void inject(Views.Finder finder, final SocialFriendsFragment.FriendsListViewHolder target, Object source) {
		View view;
		view = finder.findById(source, R.id.social_friend_view_container);
		target.container = (LinearLayout)view;
		view = finder.findById(source, R.id.social_friend_view_avatar);
		target.avatar = (ImageView)view;
		view = finder.findById(source, R.id.social_friend_view_name);
		target.name = (TextView)view;
		view = finder.findById(source, R.id.social_friend_view_message_btn);
		target.messageBtn = (ImageButton)view;
		view = finder.findById(source, R.id.social_friend_view_checkbox);
		target.checkbox = (CheckBox)view;
	}

	public static void reset(SocialFriendsFragment.FriendsListViewHolder target) {
		target.container = null;
		target.avatar = null;
		target.name = null;
		target.messageBtn = null;
		target.checkbox = null;
	}
}
