/*
 * Shows the current user's private-message inbox as a list with one row per conversation partner,
 * plus a username search box. Inbox pages of PULL_SIZE previews are requested through
 * privateMessageClient, and the InboxPacket, PrivateMessagePreview and UnreadPrivateMessagesEvent
 * handlers merge results into previewsMap, keyed by the other user's id. updateView then rebuilds
 * the adapter from that map. pullCount is the offset of the next page and, compared with the map
 * size, decides whether another page may be requested. Row avatars are cached by hash and
 * recycled, along with duplicates, in onDestroy.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.apekit.clients.PrivateMessageClient;
import ata.apekit.events.UnreadPrivateMessagesEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.resources.privatemessage.InboxPacket;
import ata.apekit.resources.privatemessage.PrivateMessagePreview;
import ata.apekit.resources.privatemessage.PrivateMessageUnreadCountPacket;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.DisplayPrivateChatEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.server.user.ProfileSearchEvent;
import ata.stingray.util.AvatarHash;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class SocialMessagesFragment extends BaseFragment implements ISocialTabListener {
    public static final String TAG = SocialMessagesFragment.class.getCanonicalName();
    /**
     * Number of previews asked for per inbox request; a response with at least this many is taken
     * to mean more pages may exist, which keeps the load button shown.
     */
    public static final int PULL_SIZE = 50;

    @InjectView(R.id.social_message_search_input) EditText searchInput;
    @InjectView(R.id.social_message_search_hint) StyledTextView searchHint;
    @InjectView(R.id.social_message_search_btn) Button searchBtn;
    @InjectView(R.id.social_message_list) ListView messagesListView;
    @InjectView(R.id.social_message_load_button) Button loadBtn;
    @InjectView(R.id.social_message_text) TextView emptyText;

    @Inject
    CallbackCreator cbCreator;
    @Inject
    AccountStore accountStore;
    @Inject
    PrivateMessageClient privateMessageClient;
    @Inject
    StingrayClient stingrayClient;
    @Inject
    StingrayAssetManager stingrayAssetManager;

    MessagesListAdaptor listAdaptor;

    /**
     * Avatar bitmaps keyed by the AvatarHash of avatar id and type, filled by background loads in
     * getView, so rows sharing an avatar reuse one bitmap.
     */
    protected SparseArray<ApeBitmap> avatarSparseArray = new SparseArray<ApeBitmap>();
    /**
     * Extra avatar bitmaps loaded for a hash that was already cached. Rows may still show them, so
     * they are recycled in onDestroy.
     */
    protected List<ApeBitmap> duplicateAvatars = new LinkedList<ApeBitmap>();
    /**
     * One preview per conversation partner, keyed by the other user's id, so a newer preview for
     * the same partner replaces the old entry instead of adding a row.
     */
    protected Map<Integer, PrivateMessagePreview> previewsMap = new HashMap<Integer, PrivateMessagePreview>();

    // The total number of unread messages.
    protected int totalUnread;
    /**
     * Offset of the next inbox page; pullPreviews advances it by PULL_SIZE as soon as a request is
     * sent, before the response arrives.
     */
    protected int pullCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_messages, container, false);
        // Binds the @InjectView fields to views in the inflated layout; the listeners set in
        // onViewCreated rely on these fields being non-null.
        Views.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listAdaptor = new MessagesListAdaptor();
        messagesListView.setAdapter(listAdaptor);
        loadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pullPreviews();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the hint overlay once any text is typed and shows it again when the field
                // becomes empty.
                if (s.length() > 0)
                    searchHint.setVisibility(View.INVISIBLE);
                else
                    searchHint.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the key-down of an IME_NULL action, as sent for the Enter key, starts a
                // search; returning true reports every editor action as handled.
                if (actionId == EditorInfo.IME_NULL  && event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only when some view in the window has focus, since
                    // that view's window token is needed.
                    if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                    }

                    performSearch();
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

    @Override
    public void onResume() {
        // Each resume starts the inbox over: map, list and offset are cleared, so pullPreviews'
        // check passes (0 >= 0) and page 0 is requested again.
        previewsMap.clear();
        listAdaptor.clear();
        pullCount = 0;
        pullPreviews();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay open after the fragment leaves the screen.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycles every cached avatar and every duplicate set aside by the load callback in
        // getView.
        for (int i = 0; i < avatarSparseArray.size(); i++) {
            avatarSparseArray.valueAt(i).recycle();
        }
        for (ApeBitmap duplicate : duplicateAvatars) {
            duplicate.recycle();
        }
    }

    @Override
    public void onSocialTabChanged(boolean target) {
        // When the social tab switches to this page, a reset of the server's unread count is
        // requested; nothing is sent while the client is null.
        if (target && privateMessageClient != null) {
            privateMessageClient.postUnreadCountReset(cbCreator.forEvent(PrivateMessageUnreadCountPacket.class));
        }
    }

    @Subscribe
    public void onInboxUpdate(InboxPacket packet) {
        if (packet.response != null) {
            totalUnread = packet.response.totalUnreadMessageCount;
            for (PrivateMessagePreview preview : packet.response.previews) {
                // The partner is the sender when the current user is the recipient, else the
                // recipient: with current id 7, toUserId 7 and fromUserId 12, the key is 12.
                int otherUserId = preview.preview.toUserId == accountStore.getCurrentUser().id ? preview.preview.fromUserId : preview.preview.toUserId;
                previewsMap.put( otherUserId, preview);
            }

            // A full page of 50 or more previews suggests more may follow, so the button is
            // enabled and moved back into place; a shorter page disables it.
            loadBtn.setEnabled(packet.response.previews.size() >= PULL_SIZE);

            if (packet.response.previews.size() >= PULL_SIZE) {
                loadBtn.setTranslationY(0);
                loadBtn.setVisibility(View.VISIBLE);
            } else if (loadBtn.getVisibility() == View.VISIBLE) {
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

            // The empty message depends on all partners merged so far, not only on this page.
            emptyText.setVisibility(previewsMap.size() > 0 ? View.GONE : View.VISIBLE);
            updateView();
        }
    }

    @Subscribe
    public void onPreviewUpdate(PrivateMessagePreview sentPreview) {
        // Replaces the preview for this conversation partner, using the same partner rule as
        // onInboxUpdate, and rebuilds the list.
        int otherUserId = sentPreview.preview.toUserId == accountStore.getCurrentUser().id ? sentPreview.preview.fromUserId : sentPreview.preview.toUserId;
        previewsMap.put(otherUserId, sentPreview);
        updateView();
    }

    @Subscribe
    public void onUnreadMessageUpdate(UnreadPrivateMessagesEvent event) {
        // New unread messages trigger a reload from offset 0 and a request to reset the server's
        // unread count; the list keeps its old rows until the inbox response rebuilds it.
        if (event.unreadMessageCount > 0) {
            previewsMap.clear();
            pullCount = 0;
            pullPreviews();
            privateMessageClient.postUnreadCountReset(cbCreator.forEvent(PrivateMessageUnreadCountPacket.class));
        }
    }

    private void pullPreviews() {
        // Requests a page only when the map holds at least pullCount previews. Example: after the
        // first request pullCount is 50; while it is pending the map holds 0, so another tap does
        // nothing; a reply with 50 partners makes 50 >= 50 and allows offset 50, while a reply
        // with 30 stops further paging.
        if (previewsMap.size() >= pullCount) {
            privateMessageClient.getInbox(PULL_SIZE, pullCount, cbCreator.forEvent(InboxPacket.class));
            pullCount += PULL_SIZE;
        }
    }

    private void updateView() {
        // Rebuilds the whole list from the map, so rows appear in the map's iteration order.
        listAdaptor.clear();
        listAdaptor.adds(previewsMap.values());
    }

    // Perform a search by username
    private void performSearch() {
        String searchText = searchInput.getText().toString();

        // Sends the field text as typed, including an empty string; the result is delivered as a
        // ProfileSearchEvent through the callback.
        stingrayClient.searchUserProfile(searchText, cbCreator.forEvent(ProfileSearchEvent.class, true));
    }

    /**
     * Adapter over a plain list of previews; each mutator calls notifyDataSetChanged so the
     * ListView redraws.
     */
    class MessagesListAdaptor extends BaseAdapter {
        List<PrivateMessagePreview> previews = new LinkedList<PrivateMessagePreview>();

        public void add(PrivateMessagePreview preview) {
            previews.add(preview);
            notifyDataSetChanged();
        }

        public void adds(Collection<PrivateMessagePreview> previews) {
            this.previews.addAll(previews);
            notifyDataSetChanged();
        }

        public void clear() {
            previews.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return previews.size();
        }

        @Override
        public Object getItem(int position) {
            return previews.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the ids of the preview messages.
            return previews.get(position).preview.id;
        }

        @Nullable
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessagesListViewHolder holder;
            // Reused rows already carry their holder as the tag; new rows are inflated and tagged
            // once, so later reuse skips the id lookups.
            if (convertView != null) {
                holder = (MessagesListViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_social_message, parent, false);
                holder = new MessagesListViewHolder(convertView);
                convertView.setTag(holder);
            }

            final PrivateMessagePreview preview = (PrivateMessagePreview)getItem(position);

            holder.name.setText(preview.username.toUpperCase());
            holder.text.setText(preview.preview.message);

            // Avatars are looked up by hash: a hit is shown at once, while a miss starts a
            // background load that is handed holder.avatar to draw into and whose bitmap is then
            // cached here.
            final int avatarHash = AvatarHash.hash(preview.avatarId, preview.avatarType);
            final ApeBitmap avatarApeBitmap = avatarSparseArray.get(avatarHash);
            if (avatarApeBitmap != null) {
                holder.avatar.setImageBitmap(avatarApeBitmap.getBitmap());
            }
            else {
                stingrayAssetManager.loadAvatarBitmapInBackground(preview.avatarId, preview.avatarType, StingrayAssetManager.AVATAR_SIZE.SMALL, false, holder.avatar, new ApeAssetManager.ApeBitmapLoadedCallback() {
                    @Override
                    public void onSuccess(ApeBitmap apeBitmap) {
                        ApeBitmap existingApeBitmap = avatarSparseArray.get(avatarHash);
                        // Another load for the same hash finished first. The duplicate is kept
                        // aside until onDestroy so the cache keeps one bitmap per hash.
                        if (existingApeBitmap != null) {
                            duplicateAvatars.add(apeBitmap);
                        }
                        else {
                            avatarSparseArray.put(avatarHash, apeBitmap);
                        }
                    }
                });
            }

            // Tapping the row opens the chat with the partner and tapping the avatar opens the
            // partner's profile; both listeners get the partner id by the same rule as
            // onInboxUpdate.
            holder.background.setOnClickListener(new MessageClickListener(
                    bus, preview, preview.preview.toUserId
                    == accountStore.getCurrentUser().id ? preview.preview.fromUserId : preview.preview.toUserId));
            holder.avatar.setOnClickListener(new ProfileClickListener(
                    bus, preview.preview.toUserId
                    == accountStore.getCurrentUser().id ? preview.preview.fromUserId : preview.preview.toUserId));
            // Unread rows get the unread background and no icon; read rows show the sent icon when
            // the current user wrote the last message, else the read icon.
            if (preview.unreadMessagesCount > 0) {
                holder.background.setBackgroundColor(getResources().getColor(R.color.social_messages_item_background));
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.background.setBackgroundColor(getResources().getColor(R.color.social_messages_item_background_read));
                holder.icon.setVisibility(View.VISIBLE);
                if (preview.preview.fromUserId == accountStore.getCurrentUser().id) {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.social_messages_sent_icon));
                } else {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.social_messages_read_icon));
                }
            }

            String timeString = new ApeUtility(getActivity()).getRelativeTime(preview.preview.timestamp).toString();
            // Each comma in the relative time becomes a line break, so the parts stack on separate
            // lines in the row.
            holder.time.setText(timeString.replace(',', '\n'));

            return convertView;
        }

        /**
         * Opens the private chat for one partner; id is that partner's user id, not a message id.
         */
        public class MessageClickListener implements View.OnClickListener {
            private Bus bus;
            private PrivateMessagePreview preview;
            private int id;
            public MessageClickListener(Bus bus, PrivateMessagePreview preview, int id) {
                this.bus = bus;
                this.preview = preview;
                this.id = id;
            }
            @Override
            public void onClick(View v) {
                // With no bus the click does nothing. Otherwise the unread count is zeroed locally
                // and the list invalidated, so the row redraws as read before the chat fragment is
                // requested.
                if (bus != null) {
                    bus.post(new StartAudioOneShotEvent(getString(R.string.button_forward_sound)));
                    preview.unreadMessagesCount = 0;
                    listAdaptor.notifyDataSetInvalidated();
                    bus.post(new DisplayPrivateChatEvent(
                            SocialMessagingFragment.newInstance(id, preview.username, preview.avatarId, preview.avatarType)));
                }
            }
        }

        /**
         * Plays the forward sound, then requests the profile screen for userId.
         */
        public class ProfileClickListener implements View.OnClickListener {
            private Bus bus;
            private int userId;
            public ProfileClickListener(Bus bus, int userId) {
                this.bus = bus;
                this.userId = userId;
            }
            @Override
            public void onClick(View v) {
                bus.post(new StartAudioOneShotEvent(getString(R.string.button_forward_sound)));
                bus.post(new DisplayProfileEvent(userId));
            }
        }
    }

    /**
     * Row views for one list item, bound once per inflated row and kept as that row's tag.
     */
    public static class MessagesListViewHolder {
        @InjectView(R.id.social_message_view_background) LinearLayout background;
        @InjectView(R.id.social_message_view_avatar) ImageView avatar;
        @InjectView(R.id.social_message_view_icon) ImageView icon;
        @InjectView(R.id.social_message_view_content) TextView text;
        @InjectView(R.id.social_message_view_name) TextView name;
        @InjectView(R.id.social_message_view_time) TextView time;

        public MessagesListViewHolder(View view) {
            Views.inject(this, view);
        }
    }
}
