/*
 * Lists relationship requests fetched in pages of PULL_SIZE and lets each one be accepted,
 * rejected or opened as a profile, with accept-all, reject-all and a user search as well. onResume
 * clears all state and pulls the first page. Each server reply arrives in a @Subscribe handler
 * that updates requestsSet and requestsList, and updateView then copies requestsList into the
 * adapter. Row buttons and bulk buttons send requests whose replies come back through the same
 * handlers, which drop the accepted or rejected ids. Avatar bitmaps are cached by hash across rows
 * and recycled in onDestroy.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.apekit.clients.RelationshipClient;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.resources.relationship.FollowersPacket;
import ata.apekit.resources.relationship.Relationship;
import ata.apekit.resources.relationship.RelationshipAddPacket;
import ata.apekit.resources.relationship.RelationshipAddsPacket;
import ata.apekit.resources.relationship.RelationshipRejectsPacket;
import ata.apekit.util.ApeHttpHelper;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.server.user.ProfileSearchEvent;
import ata.stingray.util.AvatarHash;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

import retrofit.mime.TypedString;

public class SocialRequestsFragment extends BaseFragment {
    public static final String TAG = SocialRequestsFragment.class.getCanonicalName();
    /**
     * Page size for each getFollowersList call; a reply with at least this many entries is taken
     * to mean more may remain.
     */
    public static final int PULL_SIZE = 50;

    @InjectView(R.id.social_request_search_input)
    EditText searchInput;
    @InjectView(R.id.social_request_search_hint)
    StyledTextView searchHint;
    @InjectView(R.id.social_request_search_btn)
    Button searchBtn;
    @InjectView(R.id.social_request_remove_all_btn)
    Button rejectBtn;
    @InjectView(R.id.social_request_add_all_btn)
    Button acceptBtn;
    @InjectView(R.id.social_request_list)
    ListView requestsListView;
    @InjectView(R.id.social_request_load_btn)
    Button loadBtn;
    @InjectView(R.id.social_request_text)
    TextView emptyText;

    @Inject
    RelationshipClient relationshipClient;
    @Inject
    StingrayClient stingrayClient;
    @Inject
    CallbackCreator cbCreator;
    @Inject
    StingrayAssetManager stingrayAssetManager;

    RequestsListAdaptor listAdaptor;

    /**
     * Avatar bitmaps keyed by the AvatarHash of avatar id and type, so rows whose requesters share
     * an avatar reuse one bitmap; filled by load callbacks in getView and recycled in onDestroy.
     */
    protected SparseArray<ApeBitmap> avatarApeBitmapSparseArray = new SparseArray<ApeBitmap>();
    /**
     * Duplicate avatar bitmaps loaded for a hash that was already cached. A row may still show
     * them, so they are kept until onDestroy.
     */
    private ArrayList<ApeBitmap> duplicateAvatarApeBitmaps = new ArrayList<ApeBitmap>();
    /**
     * Ids of the relationships in requestsList; it keeps entries that repeat across pages out of
     * the list and supplies the ids for the accept-all and reject-all requests.
     */
    protected HashSet<Integer> requestsSet = new HashSet<Integer>();
    /**
     * Requests in arrival order; the adapter shows a copy of this list, rebuilt by updateView.
     */
    protected LinkedList<Relationship> requestsList = new LinkedList<Relationship>();
    /**
     * Value passed with the next page pull; it starts at 0 in onResume and grows by PULL_SIZE
     * after each pull.
     */
    protected int pullCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_requests, container, false);
        Views.inject(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter has to exist here because onResume, which runs later, calls
        // listAdaptor.clear().
        listAdaptor = new RequestsListAdaptor();
        requestsListView.setAdapter(listAdaptor);

        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no requests loaded no call is made; otherwise every id in requestsSet is
                // form-encoded under other_user_id, and the callback is built for
                // RelationshipRejectsPacket, the type onRejectsUpdated subscribes to.
                if (!requestsSet.isEmpty()) {
                    relationshipClient.sendRelationshipRejects(new TypedString(ApeHttpHelper.formEncodeList(requestsSet, "other_user_id")), cbCreator.forEvent(RelationshipRejectsPacket.class, true));
                }
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as reject-all, but the callback is built for RelationshipAddsPacket, which
                // onAcceptsUpdate handles.
                if (!requestsSet.isEmpty()) {
                    relationshipClient.sendRelationshipAdds(new TypedString(ApeHttpHelper.formEncodeList(requestsSet, "other_user_id")), cbCreator.forEvent(RelationshipAddsPacket.class, true));
                }
            }
        });

        loadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the next page at the current pullCount; onRequestsUpdate merges the new
                // entries.
                pullRequests();
            }
        });

        // setup search bar
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // searchHint acts as a placeholder and shows only while the field is empty.
                if (s.length() <= 0) {
                    searchHint.setVisibility(View.VISIBLE);
                } else {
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
                // IME_NULL with a key-down event is the Enter key press; the up event of the same
                // press is ignored, so one press searches once. Returning true consumes every
                // editor action.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hiding needs the window token of a focused view; with nothing focused the
                    // keyboard is left as it is.
                    if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                    }

                    // Search!
                    performSearch();
                }

                return true;
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                }

                // Search!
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
        // Every resume discards the loaded requests and restarts paging from zero, so nothing
        // loaded before is carried over.
        requestsSet.clear();
        requestsList.clear();
        listAdaptor.clear();

        pullCount = 0;
        // Called before super.onResume(); the reply arrives later through onRequestsUpdate.
        pullRequests();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard so it is not left open once the fragment is paused.
        super.onPause();
        //Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycles every cached and duplicate avatar bitmap, so no row may draw them afterwards.
        for (int i = 0; i < avatarApeBitmapSparseArray.size(); i++) {
            avatarApeBitmapSparseArray.valueAt(i).recycle();
        }
        for (ApeBitmap duplicate : duplicateAvatarApeBitmaps) {
            duplicate.recycle();
        }
    }

    @Subscribe
    public void onRequestsUpdate(FollowersPacket packet) {
        if (packet.response != null) {
            for (Relationship relation : packet.response) {
                // Entries whose id is already in requestsSet are skipped, so a page overlapping an
                // earlier one, or a repeated pull, adds nothing twice.
                if (!requestsSet.contains(relation.id)) {
                    requestsSet.add(relation.id);
                    requestsList.add(relation);
                }
            }

            //make sure the load more button represents the correct state
            loadBtn.setEnabled(packet.response.size() >= PULL_SIZE);
            // A full page, e.g. 50 entries with PULL_SIZE 50, enables the load button and shows it
            // at rest. A shorter page, e.g. 12 entries, disables it and, if it was showing, starts
            // a 100 ms slide of 100 pixels down that ends by hiding it.
            if (packet.response.size() >= PULL_SIZE) {
                loadBtn.setTranslationY(0);
                loadBtn.setVisibility(View.VISIBLE);
            } else if (loadBtn.getVisibility() == View.VISIBLE) {
                // if the button was visible, then slide it down out of view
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

            loadBtn.setVisibility(packet.response.size() >= PULL_SIZE ? View.VISIBLE : View.GONE);
            // The empty message shows only when no requests are held, counting every page pulled
            // so far.
            emptyText.setVisibility(requestsSet.size() <= 0 ? View.VISIBLE : View.GONE);
            updateView();
        }
    }

    @Subscribe
    public void onRejectsUpdated(RelationshipRejectsPacket packet) {
        if (packet.response != null) {
            // response maps user ids to booleans, and only ids mapped to true are removed from
            // both collections. Single-row rejects use the same packet type, so this handler
            // serves both paths.
            for (Integer id : packet.response.keySet()) {
                if (packet.response.get(id)) {
                    requestsSet.remove(id);

                    // Removal goes through the iterator so the list can change while it is walked;
                    // every entry with the id is removed.
                    ListIterator<Relationship> iter = requestsList.listIterator();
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

    @Subscribe
    public void onAcceptUpdate(RelationshipAddPacket packet) {
        if (packet.response != null) {
            // Only a response marked isFollowed removes the requester; otherwise the list is just
            // redrawn.
            if (packet.response != null && packet.response.isFollowed) {
                requestsSet.remove(packet.response.id);

                ListIterator<Relationship> iter = requestsList.listIterator();
                while (iter.hasNext()) {
                    if (iter.next().id == packet.response.id) {
                        iter.remove();
                    }
                }
            }

            updateView();
        }
    }

    @Subscribe
    public void onAcceptsUpdate(RelationshipAddsPacket packet) {
        if (packet.response != null) {
            // Each returned relationship marked isFollowed is dropped from requestsSet and
            // requestsList; the others stay listed.
            for (Relationship relation : packet.response) {
                if (relation.isFollowed) {
                    requestsSet.remove(relation.id);

                    ListIterator<Relationship> iter = requestsList.listIterator();
                    while (iter.hasNext()) {
                        if (iter.next().id == relation.id) {
                            iter.remove();
                        }
                    }
                }
            }

            updateView();
        }
    }

    private void pullRequests() {
        // Passes PULL_SIZE and the current pullCount, then advances pullCount, so successive calls
        // pass 0, 50, 100 and so on. pullCount advances when the call is made, not when the reply
        // arrives.
        relationshipClient.getFollowersList(PULL_SIZE, pullCount, cbCreator.forEvent(FollowersPacket.class));
        pullCount += PULL_SIZE;
    }

    private void updateView() {
        // Rebuilds the adapter from requestsList: clear invalidates the data set and adds then
        // reports the change.
        listAdaptor.clear();
        listAdaptor.adds(requestsList);
    }

    private void performSearch() {
        String searchText = searchInput.getText().toString();
        // The text is sent as typed, even when empty; the callback is built for
        // ProfileSearchEvent.
        stingrayClient.searchUserProfile(searchText, cbCreator.forEvent(ProfileSearchEvent.class, true));
    }

    /**
     * Holds one row's views; getView stores it as the row's tag so a recycled row skips the id
     * lookups.
     */
    public static class RequestsListViewHolder {
        @InjectView(R.id.social_request_view_avatar)
        ImageView avatar;
        @InjectView(R.id.social_request_view_name)
        TextView name;
        @InjectView(R.id.social_request_view_add_btn)
        ImageButton addBtn;
        @InjectView(R.id.social_request_view_reject_btn)
        ImageButton rejectBtn;

        public RequestsListViewHolder(View view) {
            Views.inject(this, view);
        }
    }

    class RequestsListAdaptor extends BaseAdapter {
        /**
         * The adapter's own list, separate from requestsList, so a change to requestsList shows
         * only after updateView runs.
         */
        ArrayList<Relationship> requests = new ArrayList<Relationship>();

        public void add(Relationship friend) {
            requests.add(friend);
            notifyDataSetChanged();
        }

        public void adds(Collection<Relationship> friends) {
            requests.addAll(friends);
            notifyDataSetChanged();
        }

        public void clear() {
            requests.clear();
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return requests.size();
        }

        @Override
        public Object getItem(int position) {
            return requests.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the relationship ids.
            return requests.get(position).id;
        }

        class AcceptClickListener implements View.OnClickListener {
            private Integer id;

            @Override
            public void onClick(View v) {
                // Replies are built as RelationshipAddPacket, the type onAcceptUpdate subscribes
                // to.
                relationshipClient.sendRelationshipAdd(id, cbCreator.forEvent(RelationshipAddPacket.class, true));
            }

            public AcceptClickListener(int id) {
                this.id = id;
            }
        }

        class RejectClickListener implements View.OnClickListener {
            private Integer id;

            @Override
            public void onClick(View v) {
                // Uses the same packet type as reject-all, so onRejectsUpdated handles single and
                // bulk rejects alike.
                relationshipClient.sendRelationshipReject(id, cbCreator.forEvent(RelationshipRejectsPacket.class, true));
            }

            public RejectClickListener(int id) {
                this.id = id;
            }
        }

        public class ProfileClickListener implements View.OnClickListener {
            private Bus bus;
            private int userId;

            public ProfileClickListener(Bus bus, int userId) {
                this.bus = bus;
                this.userId = userId;
            }

            @Override
            public void onClick(View v) {
                // Posts the forward-button sound before asking for the user's profile to be shown.
                bus.post(new StartAudioOneShotEvent(getString(R.string.button_forward_sound)));
                bus.post(new DisplayProfileEvent(userId));
            }
        }

        @Nullable
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RequestsListViewHolder holder;
            // A recycled row already carries its holder as a tag; a new row is inflated and given
            // one.
            if (convertView != null) {
                holder = (RequestsListViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_social_request, parent, false);
                holder = new RequestsListViewHolder(convertView);
                convertView.setTag(holder);
            }

            Relationship relation = (Relationship) getItem(position);
            holder.name.setText(relation.username);

            // load the requester's avatar
            final int avatarHash = AvatarHash.hash(relation.avatarId, relation.avatarType);
            final ApeBitmap avatarApeBitmap = avatarApeBitmapSparseArray.get(avatarHash);
            if (avatarApeBitmap != null) {
                holder.avatar.setImageBitmap(avatarApeBitmap.getBitmap());
            } else {
                // On a cache miss a background load starts with the row's ImageView passed along;
                // the callback only records the bitmap so later getView calls find it in the
                // cache.
                stingrayAssetManager.loadAvatarBitmapInBackground(relation.avatarId, relation.avatarType, StingrayAssetManager.AVATAR_SIZE.SMALL, false, holder.avatar,
                        new ApeAssetManager.ApeBitmapLoadedCallback() {
                            @Override
                            public void onSuccess(ApeBitmap apeBitmap) {
                                // Two rows with the same avatar can start loads at once. The first
                                // result is cached and any later duplicate, which its row may
                                // still show, is kept until onDestroy.
                                ApeBitmap existingApeBitmap = avatarApeBitmapSparseArray.get(avatarHash);
                                if (existingApeBitmap != null) {
                                    duplicateAvatarApeBitmaps.add(apeBitmap);
                                } else {
                                    avatarApeBitmapSparseArray.put(avatarHash, apeBitmap);
                                }
                            }
                        });
            }

            // Listeners are recreated on each bind because a recycled row may now show a different
            // relationship.
            holder.addBtn.setOnClickListener(new AcceptClickListener(relation.id));
            holder.rejectBtn.setOnClickListener(new RejectClickListener(relation.id));

            // Avatar and name share one listener that opens this requester's profile.
            View.OnClickListener profileListener = new ProfileClickListener(bus, relation.id);
            holder.avatar.setOnClickListener(profileListener);
            holder.name.setOnClickListener(profileListener);

            return convertView;
        }
    }
}
