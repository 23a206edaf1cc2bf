/*
 * Binds the friends screen's widgets to SocialFriendsFragment's fields and clears them again.
 * inject looks up each view by resource id through the Butter Knife finder on source and casts it
 * to the field's type. reset sets those same eleven fields back to null. inject must run before
 * any of these fields is used, and reset drops the references once the views are gone.
 */
package ata.stingray.app.fragments.social;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StyledTextView;

import butterknife.Views;

public class SocialFriendsFragment$$ViewInjector {
	/**
	 * Each cast throws ClassCastException if the layout puts a different widget type under that
	 * id, so layout and field types have to change together.
	 */
	public static void inject(Views.Finder finder, final SocialFriendsFragment target, Object source) {
		View view;
		view = finder.findById(source, R.id.social_friend_container);
		target.container = (FrameLayout)view;
		view = finder.findById(source, R.id.social_friend_search_input);
		target.searchInput = (EditText)view;
		view = finder.findById(source, R.id.social_friend_search_hint);
		target.searchHint = (StyledTextView)view;
		view = finder.findById(source, R.id.social_friend_search_btn);
		target.searchBtn = (Button)view;
		view = finder.findById(source, R.id.social_friend_edit_btn);
		target.editBtn = (Button)view;
		view = finder.findById(source, R.id.social_friend_clear_btn);
		target.clearBtn = (Button)view;
		view = finder.findById(source, R.id.social_friend_delete_btn);
		target.deleteBtn = (Button)view;
		view = finder.findById(source, R.id.social_friend_finish_btn);
		target.finishBtn = (Button)view;
		view = finder.findById(source, R.id.social_friend_list);
		target.friendsListView = (ListView)view;
		view = finder.findById(source, R.id.social_friend_load_button);
		target.loadBtn = (Button)view;
		view = finder.findById(source, R.id.social_friend_text);
		target.emptyText = (TextView)view;
	}

	/**
	 * Clears exactly the fields inject assigns, so a field added to inject needs a matching line
	 * here.
	 */
	public static void reset(SocialFriendsFragment target) {
		target.container = null;
		target.searchInput = null;
		target.searchHint = null;
		target.searchBtn = null;
		target.editBtn = null;
		target.clearBtn = null;
		target.deleteBtn = null;
		target.finishBtn = null;
		target.friendsListView = null;
		target.loadBtn = null;
		target.emptyText = null;
	}
}
