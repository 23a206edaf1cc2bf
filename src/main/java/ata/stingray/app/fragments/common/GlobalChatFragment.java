/*
 * Shows the public chat as a list fed by bus events. Batches from GlobalChatEvent are appended to
 * an in-memory adapter. Each row shows the styled message, a relative time and an avatar, and a
 * click on it posts a DisplayProfileEvent for the sender. onResume scrolls to the newest message
 * and posts status-bar and loading events, and onPause hides the keyboard, posts restore events
 * and empties the list. Avatar bitmaps are shared across rows in a sparse array keyed by avatar
 * hash, and onDestroy recycles them.
 */
package ata.stingray.app.fragments.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseListFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.GlobalChatEvent;
import ata.apekit.resources.GlobalMessage;
import ata.apekit.util.ApeUtility;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.ClosePublicChatEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.util.AvatarHash;
import ata.stingray.widget.GlobalChatPreview;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class GlobalChatFragment extends BaseListFragment {

	public static String TAG = GlobalChatFragment.class.getCanonicalName();

	@Inject ApeUtility apeUtility;
	@Inject StingrayAssetManager stingrayAssetManager;

	/**
	 * Keyed by AvatarHash of avatar id and type. It is filled only by background-load callbacks in
	 * getView, and its bitmaps are held until onDestroy recycles them.
	 */
	SparseArray<ApeBitmap> apeBitmapSparseArray = new SparseArray<ApeBitmap>();

	@InjectView(R.id.global_chat_preview_input) GlobalChatPreview preview;

	private GlobalChatAdaptor chatAdaptor;

	public GlobalChatFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_global_chat, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Views.inject(this, view);

		// onResume and the event handler both use this adapter, so they rely on onViewCreated
		// having run first.
		chatAdaptor = new GlobalChatAdaptor();
		this.setListAdapter(chatAdaptor);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		chatAdaptor.notifyDataSetChanged();
		// Messages are appended at the end, so selecting the last index scrolls to the newest one.
		setSelection(chatAdaptor.getCount() - 1);
		bus.post(new UpdateStatusBarTitleEvent(getResources().getString(R.string.global_chat_title)));
		bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 1));
		bus.post(new DisplayLoadingEvent(1));

		preview.onResumeChatFragment();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Forcefully close soft input keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// getCurrentFocus is null when no view has focus, and there is then no window token to
		// hide the keyboard from.
		if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		}

		bus.post(new ClosePublicChatEvent());
		bus.post(new RestoreStatusBarStateEvent());
		bus.post(new RestoreStatusBarTitleEvent());

		// Emptying the adapter on pause means the list is rebuilt only from GlobalChatEvent
		// batches that arrive afterwards.
		chatAdaptor.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Recycling runs after the view is torn down, so no list row is left drawing these
		// bitmaps; clear then drops the stale entries.
		for (int i = 0; i < apeBitmapSparseArray.size(); i++) {
			apeBitmapSparseArray.valueAt(i).recycle();
		}

		apeBitmapSparseArray.clear();
	}

	@Subscribe
	public void onPublicChatUpdate(GlobalChatEvent event) {
		// The whole batch is appended with a single notify, instead of one redraw per message.
		chatAdaptor.adds(event.globalMessages);
	}

	class GlobalChatAdaptor extends BaseAdapter {

		/**
		 * Kept in arrival order, so index getCount() - 1 is the newest message.
		 */
		ArrayList<GlobalMessage> globalMessages;

		public GlobalChatAdaptor(){
			this.globalMessages = new ArrayList<GlobalMessage>();
		}

		public void add(GlobalMessage message) {
			globalMessages.add(message);
			notifyDataSetChanged();
		}

		public void adds(List<GlobalMessage> messages) {
			globalMessages.addAll(messages);
			notifyDataSetChanged();
		}

		public void clear() {
			globalMessages.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return globalMessages.size();
		}

		@Override
		public Object getItem(int position){
			return globalMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. This only works because BaseAdapter does not claim stable
			// ids by default.
			return 0;
		}

		@Override
		@Nullable
		public View getView(int position, View convertView, ViewGroup parent) {

			final GlobalMessage globalMessage = (GlobalMessage) getItem(position);

			final GlobalChatViewHolder holder;
			// A recycled row already carries its holder as a tag, set when the row was first
			// inflated below.
			if(convertView != null) {
				holder = (GlobalChatViewHolder)convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_global_chat_message, parent, false);
				holder = new GlobalChatViewHolder(convertView);
				convertView.setTag(holder);
			}

			holder.message.setText(globalMessage.getStyledMessage());

			holder.timestamp.setText(apeUtility.getRelativeTime((long) globalMessage.timestamp));

			// A fresh listener on every bind keeps a recycled row's click pointed at the sender it
			// now shows, not the one it showed before.
			holder.container.setOnClickListener(new AvatarClickListener(bus, globalMessage.userId));

			// See if were we good to reuse the avatar logic
			if(holder.avatar.getDrawable() == null || holder.avatarId != globalMessage.avatarId) {

				// Try to load from ApeBitmap
				final int avatarHash = AvatarHash.hash(globalMessage.avatarId, globalMessage.avatarType);
				// This block is reached when the row has no image or last showed another avatar
				// id. For example, a holder with avatarId 5 bound to a message with avatarId 7
				// comes here, while a rebind to avatar 5 that already has a drawable skips it.
				ApeBitmap avatarApeBitmap = apeBitmapSparseArray.get(avatarHash);

				if (avatarApeBitmap != null) {
					holder.avatar.setImageBitmap(avatarApeBitmap.getBitmap());
				} else {
					// On a cache miss the ImageView is handed to the loader. The callback below
					// only stores the bitmap in the cache, so this method never sets the image
					// itself in this branch.
					stingrayAssetManager.loadAvatarBitmapInBackground(
							globalMessage.avatarId,
							globalMessage.avatarType,
							StingrayAssetManager.AVATAR_SIZE.SMALL,
							false,
							holder.avatar,
							new ApeAssetManager.ApeBitmapLoadedCallback() {
						@Override
						public void onSuccess(ApeBitmap apeBitmap) {
							//Collision logic
							ApeBitmap existingBitmap = apeBitmapSparseArray.get(avatarHash);
							// Several rows can start loading the same avatar before any finishes.
							// The first bitmap to arrive is cached. Later ones may already be shown
							// by their row, so they are not recycled and are left to the garbage collector.
							if (existingBitmap == null) {
								apeBitmapSparseArray.put(avatarHash, apeBitmap);
							}
						}
					});
				}
			}
			// Recorded after both branches so the next bind of this recycled row can compare
			// against it.
			holder.avatarId = globalMessage.avatarId;

			return convertView;
		}

		public class AvatarClickListener implements View.OnClickListener {
			private int userId;
			private Bus bus;

			public AvatarClickListener(Bus bus, int userId) {
				this.userId = userId;
				this.bus = bus;
			}

			@Override
			public void onClick(View v) {
				bus.post(new DisplayProfileEvent(userId));
			}
		}
	}

	/**
	 * One holder per inflated row, stored as the row's tag so getView can reuse its views without
	 * looking them up again.
	 */
	static class GlobalChatViewHolder {

		@InjectView(R.id.global_chat_avatar) ImageView avatar;
		@InjectView(R.id.global_chat_message) StyledTextView message;
		@InjectView(R.id.global_chat_timestamp) StyledTextView timestamp;
		@InjectView(R.id.global_chat_container) FrameLayout container;

		/**
		 * -1 marks a holder that has not shown an avatar yet; the null-drawable check also forces
		 * the first bind through the avatar lookup.
		 */
		public int avatarId = -1;

		public GlobalChatViewHolder(View view){
			Views.inject(this, view);
		}
	}
}
