/*
 * Shows the user's friends as a paged list with two modes: VIEW for opening chats or profiles, and
 * EDIT for checking friends and removing them. The screen also has a user search box. pullFriends
 * requests pages of PULL_SIZE, and the replies, along with add and remove results, arrive as bus
 * events in the @Subscribe handlers. Those handlers update friendsList and friendsSet, where the
 * ids are used to skip duplicates, then call updateView to copy the whole list into
 * FriendsListAdaptor. onResume resets everything to offset zero, so the list is rebuilt each time
 * the fragment returns, and setState keeps the toolbar buttons and the adapter's mode in step.
 */
package ata.stingray.app.fragments.social;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.apekit.clients.RelationshipClient;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.resources.relationship.FriendsPacket;
import ata.apekit.resources.relationship.Relationship;
import ata.apekit.resources.relationship.RelationshipAddPacket;
import ata.apekit.resources.relationship.RelationshipAddsPacket;
import ata.apekit.resources.relationship.RelationshipBreaksPacket;
import ata.apekit.util.ApeHttpHelper;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.DisplayPrivateChatEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.server.user.ProfileSearchEvent;
import ata.stingray.util.AvatarHash;
import ata.stingray.util.ViewOnTouchSoundEventListener;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

import retrofit.mime.TypedString;

public class SocialFriendsFragment extends BaseFragment implements ISocialTabListener {

	public static final String TAG = SocialFriendsFragment.class.getCanonicalName();

	/**
	 * Page size for each friends request; a reply shorter than this is taken as the last page and
	 * retires the load button.
	 */
	public static final int PULL_SIZE = 50;

	@Inject
	RelationshipClient relationshipClient;
	@Inject
	StingrayClient stingrayClient;
	@Inject
	CallbackCreator cbCreator;
	@Inject
	AccountStore accountStore;
	@Inject
	StingrayAssetManager stingrayAssetManager;

	/**
	 * Display copy of friendsList, refilled wholesale by updateView.
	 */
	protected FriendsListAdaptor listAdaptor;
	/**
	 * Current mode, mirrored into the adapter; it stays null until onResume first calls setState.
	 */
	protected FriendsListState state;
	/**
	 * Decoded avatars keyed by AvatarHash.hash(avatarId, avatarType), so friends with the same
	 * avatar share one bitmap; this fragment recycles them all in onDestroy.
	 */
	protected SparseArray<ApeBitmap> avatarSparseArray = new SparseArray<>();
	/**
	 * Friends in arrival order; updateView copies this list into the adapter.
	 */
	protected LinkedList<Relationship> friendsList = new LinkedList<>();
	/**
	 * Ids currently in friendsList, checked before every add so that overlapping pages or repeated
	 * add events never create a second row; it must be updated together with friendsList on each
	 * add and removal.
	 */
	protected HashSet<Integer> friendsSet = new HashSet<>();
	/**
	 * Offset for the next page request. It advances when a request is sent, not when its reply
	 * arrives, and steps back when that request fails.
	 */
	protected int pulledCount;

	//UI
	@InjectView(R.id.social_friend_container)
	FrameLayout container;
	@InjectView(R.id.social_friend_search_input)
	EditText searchInput;
	@InjectView(R.id.social_friend_search_hint)
	StyledTextView searchHint;
	@InjectView(R.id.social_friend_search_btn)
	Button searchBtn;
	@InjectView(R.id.social_friend_edit_btn)
	Button editBtn;
	@InjectView(R.id.social_friend_clear_btn)
	Button clearBtn;
	@InjectView(R.id.social_friend_delete_btn)
	Button deleteBtn;
	@InjectView(R.id.social_friend_finish_btn)
	Button finishBtn;
	@InjectView(R.id.social_friend_list)
	ListView friendsListView;
	@InjectView(R.id.social_friend_load_button)
	Button loadBtn;
	@InjectView(R.id.social_friend_text)
	TextView emptyText;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_social_friends, container, false);
		Views.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// The adapter must exist before the listeners are wired, because setState, clear and
		// delete all go through listAdaptor.
		listAdaptor = new FriendsListAdaptor();
		friendsListView.setAdapter(listAdaptor);
		friendsListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				setState(FriendsListState.EDIT);
			}
		});

		finishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				setState(FriendsListState.VIEW);
			}
		});

		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				listAdaptor.clearSelection();
			}
		});

		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Nothing is sent when no row is checked; otherwise every selected id is
				// form-encoded under other_user_id in one request, and the list only changes when
				// onFriendRemove gets the reply.
				if (!listAdaptor.selectedFriendIds.isEmpty()) {
					relationshipClient.sendRelationshipBreaks(new TypedString(
							ApeHttpHelper.formEncodeList(listAdaptor.selectedFriendIds, "other_user_id")),
							cbCreator.forEvent(RelationshipBreaksPacket.class, true));
				}
			}
		});

		loadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				pullFriends();
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (s.length() <= 0) {
					searchHint.setVisibility(View.VISIBLE);
				}
				else {
					searchHint.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The actionId test comes first, so event is only read for IME_NULL (an Enter
				// key), and only its key-down half searches, giving one search per press;
				// returning true consumes every editor action.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					performSearch();

					// The keyboard is hidden only when a view in the window has focus, because the
					// window token is taken from that focused view.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
						imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
					}
				}
				return true;
			}
		});
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
				}
				performSearch();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns to VIEW mode and rebuilds the list from scratch: the load button is shown and moved
	 * back from any earlier slide-out, the stores and the adapter are emptied, and the offset
	 * restarts at zero before the first page is requested.
	 */
	@Override
	public void onResume() {

		setState(FriendsListState.VIEW);
		loadBtn.setVisibility(View.VISIBLE);
		loadBtn.setTranslationY(0);
		emptyText.setVisibility(View.GONE);

		// friendsSet must be cleared along with friendsList; a stale id left in the set would make
		// the next page skip that friend.
		friendsSet.clear();
		friendsList.clear();
		listAdaptor.clear();
		listAdaptor.clearSelection();
		pulledCount = 0;
		pullFriends();

		super.onResume();
	}

	/**
	 * Dismisses the soft keyboard when the screen is paused, using the same focused-view token as
	 * the search handlers.
	 */
	@Override
	public void onPause() {

		super.onPause();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Recycles every cached bitmap and then empties the cache; a loaded bitmap that lost the
		// race to be cached in getView is not in this array and is not recycled here.
		for (int i = 0; i < avatarSparseArray.size(); i++) {
			avatarSparseArray.valueAt(i).recycle();
		}
		avatarSparseArray.clear();
	}

	/**
	 * Back leaves EDIT mode instead of the screen and returns true only in that case; in VIEW mode
	 * it returns false and leaves the press to the caller.
	 */
	@Override
	public boolean onInterceptBackButtonPressed() {

		boolean intercepted = false;
		if (state == FriendsListState.EDIT) {
			setState(FriendsListState.VIEW);
			intercepted = true;
		}
		return intercepted;
	}

	/**
	 * On error, undoes the step pullFriends took so the next pull repeats the failed page: after
	 * the first pull pulledCount is 50, and a failed reply puts it back to 0; only network errors
	 * raise a toast. On success, new ids are appended, and the load button survives only a full
	 * page: 50 rows keep it enabled, while 37 rows disable it, slide it 100 px down over 100 ms
	 * and then hide it.
	 */
	@Subscribe
	public void onFriendsUpdate(FriendsPacket packet) {

		if (packet.error != null) {
			pulledCount -= PULL_SIZE;
			if (packet.error.isNetworkError()) {
				bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
			}
		}
		else {
			for (Relationship relation : packet.response) {
				if (!friendsSet.contains(relation.id)) {
					friendsSet.add(relation.id);
					friendsList.add(relation);
				}
			}
			loadBtn.setEnabled(packet.response.size() >= PULL_SIZE);
			if (packet.response.size() >= PULL_SIZE) {
				loadBtn.setVisibility(View.VISIBLE);
			}
			else if (loadBtn.getVisibility() == View.VISIBLE) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(loadBtn, "translationY", 0, 100);
				anim.setDuration(100);
				anim.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {

						super.onAnimationEnd(animation);
						loadBtn.setVisibility(View.GONE);
					}
				});
				anim.start();
			}

			// The empty message is based on every known friend, not on this page alone.
			emptyText.setVisibility(friendsSet.size() > 0 ? View.GONE : View.VISIBLE);
			updateView();
		}
	}

	/**
	 * Removes only the ids the server marked true in the response map, from both friendsSet and
	 * friendsList; ids marked false stay listed.
	 */
	@Subscribe
	public void onFriendRemove(RelationshipBreaksPacket packet) {

		if (packet.error != null) {
			if (packet.error.isNetworkError()) {
				bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
			}
		}
		else {
			for (Integer id : packet.response.keySet()) {
				if (packet.response.get(id)) {
					friendsSet.remove(id);
					ListIterator<Relationship> iter = friendsList.listIterator();
					while (iter.hasNext()) {
						if (iter.next().id == id) {
							iter.remove();
						}
					}
				}
			}
			updateView();
		}
	}

	/**
	 * Adds the friend only if the reply says the user is now followed and the id isn't listed yet;
	 * the view is refreshed either way.
	 */
	@Subscribe
	public void onFriendAdd(RelationshipAddPacket packet) {

		if (packet.error != null) {
			if (packet.error.isNetworkError()) {
				bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
			}
		}
		else {
			if (packet.response.isFollowed && !friendsSet.contains(packet.response.id)) {
				friendsSet.add(packet.response.id);
				friendsList.add(packet.response);
			}

			updateView();
		}
	}

	/**
	 * Applies the onFriendAdd rule to each relationship in a batch reply, then refreshes once.
	 */
	@Subscribe
	public void onFriendAdds(RelationshipAddsPacket packet) {

		if (packet.error != null) {
			if (packet.error.isNetworkError()) {
				bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
			}
		}
		else {
			for (Relationship relation : packet.response) {
				if (relation.isFollowed && !friendsSet.contains(relation.id)) {
					friendsSet.add(relation.id);
					friendsList.add(relation);
				}
			}
			updateView();
		}
	}

	/**
	 * container is null until the views are bound, so a tab change before that is ignored;
	 * afterwards any tab switch drops back to VIEW mode.
	 */
	@Override
	public void onSocialTabChanged(boolean target) {

		if (container != null) {
			setState(FriendsListState.VIEW);
		}
	}

	/**
	 * Requests PULL_SIZE friends from offset pulledCount and advances the offset at once, so a
	 * second tap before the reply asks for the next page: two quick taps send offsets 0 and 50.
	 */
	public void pullFriends() {

		relationshipClient.getFriendsList(PULL_SIZE, pulledCount, cbCreator.forEvent(FriendsPacket.class));
		pulledCount += PULL_SIZE;
	}

	/**
	 * Replaces the adapter's contents with all of friendsList instead of applying a diff, so after
	 * any change to the list this single call is enough.
	 */
	public void updateView() {

		listAdaptor.clear();
		listAdaptor.adds(friendsList);
	}

	/**
	 * Sends the input text as typed, even when it is empty; the reply is posted as a
	 * ProfileSearchEvent, which this class does not subscribe to.
	 */
	public void performSearch() {

		String searchText = searchInput.getText().toString();
		stingrayClient.searchUserProfile(searchText, cbCreator.forEvent(ProfileSearchEvent.class, true));
	}

	/**
	 * Updates the adapter first, which also clears its selection, then shows edit only in VIEW
	 * mode and finish, delete and clear only in EDIT mode.
	 */
	public void setState(FriendsListState state) {

		this.state = state;
		listAdaptor.setState(state);
		switch (state) {
			case VIEW: {
				editBtn.setVisibility(View.VISIBLE);
				finishBtn.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.GONE);
				clearBtn.setVisibility(View.GONE);
				break;
			}
			case EDIT: {
				editBtn.setVisibility(View.GONE);
				finishBtn.setVisibility(View.VISIBLE);
				deleteBtn.setVisibility(View.VISIBLE);
				clearBtn.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Keeps its own list of friends to show, plus the ids checked in EDIT mode; the delete button
	 * sends selectedFriendIds.
	 */
	class FriendsListAdaptor extends BaseAdapter {

		ArrayList<Relationship> friends = new ArrayList<>();
		/**
		 * FriendCheckBoxListener keeps this list free of duplicate ids.
		 */
		List<Integer> selectedFriendIds = new LinkedList<>();
		FriendsListState state = FriendsListState.VIEW;

		public void add(Relationship friend) {

			friends.add(friend);
			notifyDataSetChanged();
		}

		public void adds(Collection<Relationship> friends) {

			this.friends.addAll(friends);
			notifyDataSetChanged();
		}

		public void clear() {

			this.friends.clear();
			// Invalidates instead of only notifying a change, because the whole list is swapped;
			// updateView refills it right after.
			notifyDataSetInvalidated();
		}

		public void clearSelection() {

			this.selectedFriendIds.clear();
			notifyDataSetChanged();
		}

		/**
		 * Switching mode always drops the current selection.
		 */
		public void setState(FriendsListState state) {

			this.state = state;
			clearSelection();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			return friends.size();
		}

		@Override
		public Object getItem(int position) {

			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Uses the friend's user id as the row id.
			return (long) friends.get(position).id;
		}

		@Nullable
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FriendsListViewHolder holder;

			if (convertView != null) {
				holder = (FriendsListViewHolder) convertView.getTag();
			}
			else {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_social_friend, parent, false);
				holder = new FriendsListViewHolder(convertView);
				convertView.setTag(holder);
			}
			final Relationship friend = (Relationship) getItem(position);

			holder.name.setText(friend.username);
			final int avatarHash = AvatarHash.hash(friend.avatarId, friend.avatarType);
			final ApeBitmap friendApeBitmap = avatarSparseArray.get(avatarHash);
			// A cached avatar is shown at once; otherwise the asset manager loads it in the
			// background and is given holder.avatar, while the callback only fills the cache.
			if (friendApeBitmap != null) {
				holder.avatar.setImageBitmap(friendApeBitmap.getBitmap());
			}
			else {
				stingrayAssetManager.loadAvatarBitmapInBackground(friend.avatarId, friend.avatarType,
						StingrayAssetManager.AVATAR_SIZE.SMALL, false, holder.avatar,
						new ApeAssetManager.ApeBitmapLoadedCallback() {

							@Override
							public void onSuccess(ApeBitmap apeBitmap) {

								// Several rows with the same avatar can each start a load before
								// any finishes. The first one is cached. Later ones may already be
								// shown by their row, so they are not recycled.
								ApeBitmap existingBitmap = avatarSparseArray.get(avatarHash);
								if (existingBitmap == null) {
									avatarSparseArray.put(avatarHash, apeBitmap);
								}
							}
						});
			}

			// The old listener is detached before setChecked, so that reusing a row from another
			// friend doesn't add or remove that friend's id from the selection.
			holder.checkbox.setOnCheckedChangeListener(null);
			switch (state) {
				case VIEW: {
					holder.messageBtn.setVisibility(View.VISIBLE);
					// INVISIBLE keeps the hidden control's space, so the row layout doesn't shift
					// between modes.
					holder.checkbox.setVisibility(View.INVISIBLE);
					break;
				}
				case EDIT: {
					holder.messageBtn.setVisibility(View.INVISIBLE);
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.checkbox.setChecked(selectedFriendIds.contains(friend.id));
					holder.checkbox.invalidate();
					break;
				}
			}

			// Listeners are rebuilt on every bind, because a recycled row may have belonged to a
			// different friend.
			holder.checkbox.setOnCheckedChangeListener(new FriendCheckBoxListener(friend.id));
			holder.messageBtn.setOnClickListener(new FriendMessageClickListener(bus, friend, friend.id));
			View.OnClickListener profileListener = new FriendProfileClickListener(bus, friend.id);
			holder.name.setOnClickListener(profileListener);
			holder.avatar.setOnClickListener(profileListener);
			holder.checkbox.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Social_Friends_Checkbox_Click"));

			return convertView;
		}

		/**
		 * Opens a private chat by posting a DisplayPrivateChatEvent that carries a new
		 * SocialMessagingFragment for this friend; with a null bus the click does nothing.
		 */
		public class FriendMessageClickListener implements View.OnClickListener {

			private Bus bus;
			private Relationship relation;
			private int userId;

			public FriendMessageClickListener(Bus bus, Relationship relation, int userId) {

				this.bus = bus;
				this.relation = relation;
				this.userId = userId;
			}

			@Override
			public void onClick(View v) {

				if (bus != null) {
					bus.post(new DisplayPrivateChatEvent(
							SocialMessagingFragment.newInstance(userId, relation.username, relation.avatarId, relation.avatarType)));
				}
			}
		}

		/**
		 * Plays the forward sound and then asks for the friend's profile; the name and the avatar
		 * share one instance.
		 */
		public class FriendProfileClickListener implements View.OnClickListener {

			private Bus bus;
			private int userId;

			public FriendProfileClickListener(Bus bus, int userId) {

				this.bus = bus;
				this.userId = userId;
			}

			@Override
			public void onClick(View v) {

				bus.post(new StartAudioOneShotEvent(getString(R.string.button_forward_sound)));
				bus.post(new DisplayProfileEvent(userId));
			}
		}

		/**
		 * Keeps selectedFriendIds in step with one row's checkbox.
		 */
		class FriendCheckBoxListener implements CompoundButton.OnCheckedChangeListener {

			/**
			 * Boxed as Integer, so that selectedFriendIds.remove(id) removes the value instead of
			 * treating it as a list index.
			 */
			private Integer id;

			public FriendCheckBoxListener(int id) {

				this.id = id;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					if (!selectedFriendIds.contains(id)) {
						selectedFriendIds.add(id);
					}
				}
				else {
					selectedFriendIds.remove(id);
				}
			}
		}
	}

	/**
	 * Widget references for one row, bound once at inflation and kept in the row view's tag.
	 */
	public static class FriendsListViewHolder {

		@InjectView(R.id.social_friend_view_container)
		LinearLayout container;
		@InjectView(R.id.social_friend_view_avatar)
		ImageView avatar;
		@InjectView(R.id.social_friend_view_name)
		TextView name;
		@InjectView(R.id.social_friend_view_message_btn)
		ImageButton messageBtn;
		@InjectView(R.id.social_friend_view_checkbox)
		CheckBox checkbox;

		public FriendsListViewHolder(View v) {

			Views.inject(this, v);
		}
	}

	/**
	 * VIEW shows each row's message button; EDIT shows the checkboxes and the delete, clear and
	 * finish buttons.
	 */
	public static enum FriendsListState {
		VIEW, EDIT;
	}
}
