/*
 * Shows one user's profile wall as a list of posts, with the owner's large avatar and name, and
 * lets the viewer post, reply, visit or delete. The wall owner's id comes from the fragment
 * arguments. Comparing it with the logged-in account decides whether this is the viewer's own
 * wall, which changes how posts arrive and which row buttons show. onResume requests the profile
 * and, on other users' walls, the posts. Results come back as bus events that the @Subscribe
 * methods feed into WallPostAdapter. Small avatars are cached per poster id in one SparseArray
 * shared by all rows, and they are recycled in onDestroy.
 */
package ata.stingray.app.fragments.profile;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseListFragment;
import ata.apekit.clients.ApeClient;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.SelfWallEvent;
import ata.apekit.events.WallPostEvent;
import ata.apekit.events.WallPostsEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.resources.WallPost;
import ata.apekit.services.WallPostManager;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayConfirmationEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.DisplayProfileWallEvent;
import ata.stingray.core.events.client.DisplayProfileWallPostEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.server.user.ProfileEvent;
import ata.stingray.util.ViewOnTouchSoundEventListener;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class ProfileWallFragment extends BaseListFragment {

    /**
     * Bundle key for the wall owner's user id. newInstance writes it and onViewCreated reads it.
     */
    public static final String ARG_USER_ID = "arg_user_id";

    @InjectView(R.id.profile_wall_container)
    View container;
    @InjectView(R.id.profile_wall_owner_avatar)
    ImageView avatar;
    @InjectView(R.id.profile_wall_no_messages)
    TextView noMessages;
    @InjectView(R.id.profile_wall_post_btn)
    TextView postButton;

    @Inject
    WallPostManager wallPostManager;
    @Inject
    ApeUtility apeUtility;
    @Inject
    StingrayClient stingrayClient;
    @Inject
    AccountStore accountStore;
    @Inject
    ApeClient apeClient;
    @Inject
    CallbackCreator cbCreator;
    @Inject
    StingrayAssetManager stingrayAssetManager;

    /**
     * Id of the wall owner, who is not necessarily the viewer.
     */
    private int userId;
    /**
     * True when the wall owner is the logged-in user. It is set once in onViewCreated and read by
     * setupWall, the event handlers and getView.
     */
    private boolean isUserWall;
    /**
     * Large avatar of the wall owner, stored by the load callback. While it is non-null,
     * onProfileReturned does not load the avatar again. onDestroy recycles it.
     */
    private ApeBitmap avatarApeBitmap;
    /**
     * Small avatars keyed by poster user id, so rows from the same poster share one bitmap.
     * getView's load callbacks fill it, and onDestroy recycles every entry and then clears it.
     */
    private SparseArray<ApeBitmap> wallpostApeBitmapSparseArray = new SparseArray<>();
    private String username;
    WallPostAdapter wallPostAdapter;

    /**
     * The owner id goes into the arguments Bundle rather than a field, so Android can restore it
     * when it re-creates the fragment.
     */
    public static ProfileWallFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        ProfileWallFragment fragment = new ProfileWallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_wall, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before container and postButton are used below. It also makes the post button's
        // clicks call onPost.
        Views.inject(this, view);
        userId = getArguments().getInt(ARG_USER_ID);
        // Assumes getCurrentUser() returns a user here, because its id is read directly.
        isUserWall = accountStore.getCurrentUser().id == userId;
        setListAdapter(wallPostAdapter = new WallPostAdapter());

        // Returning true consumes every touch on the container, so touches do not pass through to
        // views underneath the wall.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        postButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, getString(R.string.button_forward_sound)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so another user's wall is fetched again each time the fragment
        // comes back to the front.
        setupWall();

        // The reply comes back as a ProfileEvent, which onProfileReturned handles.
        stingrayClient.getUserProfile(userId, cbCreator.forEvent(ProfileEvent.class));

        // onPause posts the restore events that undo this status bar change and the title set in
        // onProfileReturned.
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 1));
        bus.post(new DisplayLoadingEvent(1));

        // Rebinds the visible rows. getView computes timestamps against the current time, so
        // relative times such as minutes ago are refreshed.
        wallPostAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new RestoreStatusBarStateEvent());
        bus.post(new RestoreStatusBarTitleEvent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every cached row avatar is recycled, and then the array is cleared so that no recycled
        // bitmap can be handed to a row as a cache hit.
        for (int i = 0; i < wallpostApeBitmapSparseArray.size(); i++) {
            wallpostApeBitmapSparseArray.valueAt(i).recycle();
        }
        wallpostApeBitmapSparseArray.clear();

        // The avatar view is cleared and the field reset, so the recycled bitmap is not drawn and
        // a later profile event would load a fresh one.
        if (avatarApeBitmap != null) {
            avatarApeBitmap.recycle();
            avatar.setImageBitmap(null);
            avatarApeBitmap = null;
        }
    }

    @Subscribe
    public void onWallPostEvent(WallPostEvent ev) {
        // A null response is ignored. On the own wall the manager is asked to update. On another
        // wall the new post is put at the top of the list without fetching it again.
        if (ev.response != null) {
            if (isUserWall) {
                wallPostManager.requestImmediateUpdate();
            } else {
                wallPostAdapter.addWallPost(ev.response);
            }
        }
    }

    @Subscribe
    public void onWallPostsEvent(WallPostsEvent ev) {
        // On error the current list is kept and the server's message is shown as a notification.
        if (ev.error == null) {
            wallPostAdapter.setWallPosts(ev.response);
        } else {
            String exceptionMessage = apeUtility.getServerExceptionString(ev.error, null);
            bus.post(new DisplayTransientNotification(R.drawable.news_alert_icon, exceptionMessage));
        }
    }

    @Subscribe
    public void onProfileReturned(ProfileEvent profile) {
        username = profile.username;
        bus.post(new UpdateStatusBarTitleEvent(profile.username));
        // The large avatar is loaded only once per fragment instance. The loader is handed the
        // avatar view, and the callback keeps the bitmap so that onDestroy can recycle it.
        if (avatarApeBitmap == null) {
            stingrayAssetManager.loadAvatarBitmapInBackground(profile.avatarId, profile.avatarType, StingrayAssetManager.AVATAR_SIZE.LARGE, false, avatar, new ApeAssetManager.ApeBitmapLoadedCallback() {
                @Override
                public void onSuccess(ApeBitmap apeBitmap) {
                    avatarApeBitmap = apeBitmap;
                }
            });
        }
    }

    @OnClick(R.id.profile_wall_post_btn)
    public void onPost() {
        // Opens the post screen for this wall's owner; ProfileWallPostFragment sends the post.
        bus.post(new DisplayProfileWallPostEvent(userId));
    }

    @Subscribe
    public void onSelfWallEvent(final SelfWallEvent ev) {
        // SelfWallEvent is ignored on other users' walls. On the own wall it replaces the list and
        // records the newest post id and the new-post count as last viewed.
        if (isUserWall) {
            wallPostAdapter.setWallPosts(ev.posts);
            wallPostManager.setLastViewedId(ev.getNewestPostId(), ev.numNewPosts);
        }
    }

    private void setupWall() {
        if (isUserWall) {
            setupSelfWall();
        } else {
            setupOtherWall();
        }
    }

    private void setupSelfWall() {
        // Posts for the own wall arrive via SelfWallEvent
    }

    private void setupOtherWall() {
        // The reply comes back as a WallPostsEvent, which onWallPostsEvent handles.
        apeClient.getWallPosts(userId, cbCreator.forEvent(WallPostsEvent.class));
    }

    /**
     * Plays the delete sound and then asks for confirmation. wallPostManager.deletePost runs only
     * if the confirmation runs the Runnable. The list is not changed here.
     */
    private void deletePost(final int postId) {
        bus.post(new StartAudioOneShotEvent("Wall_Delete_Click"));
        bus.post(new DisplayConfirmationEvent("Delete post?", new Runnable() {
            @Override
            public void run() {
                wallPostManager.deletePost(postId);
            }
        }));
    }

    /**
     * Holds the posts shown in the list. Both setters refresh the "no messages" label and then
     * notify the list, so the label always matches the list size.
     */
    class WallPostAdapter extends BaseAdapter {

        public List<WallPost> wallPostList = new ArrayList<>();

        /**
         * The list object is kept and only its contents are replaced. wallPosts must be non-null,
         * because addAll throws NullPointerException on null.
         */
        public void setWallPosts(List<WallPost> wallPosts) {
            wallPostList.clear();
            wallPostList.addAll(wallPosts);
            checkNoMessages();
            notifyDataSetChanged();
        }

        public void addWallPost(WallPost post) {
            // Inserting at index 0 puts the newest post at the top.
            wallPostList.add(0, post);
            checkNoMessages();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return wallPostList.size();
        }

        @Override
        public WallPost getItem(int i) {
            return wallPostList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not selectable as list items. All interaction goes through the avatar and
            // the row buttons.
            return false;
        }

        @Nullable
        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            WallPostViewHolder holder;
            // A recycled row already carries its holder as a tag. A new row is inflated and gets a
            // holder that is stored as its tag.
            if (convertView != null) {
                holder = (WallPostViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_profile_wall_post, parent, false);
                holder = new WallPostViewHolder(convertView);
                convertView.setTag(holder);
            }
            final WallPost post = getItem(i);

            // A cache hit sets the image at once. A miss starts a background load into this row's
            // avatar view and caches the result by poster id.
            ApeBitmap wallpostApeBitmap = wallpostApeBitmapSparseArray.get(post.user.id);
            if (wallpostApeBitmap != null) {
                holder.avatar.setImageBitmap(wallpostApeBitmap.getBitmap());
            } else {
                stingrayAssetManager.loadAvatarBitmapInBackground(post.user.avatarId, post.user.avatarType, StingrayAssetManager.AVATAR_SIZE.SMALL, false, holder.avatar, new ApeAssetManager.ApeBitmapLoadedCallback() {
                    @Override
                    public void onSuccess(ApeBitmap apeBitmap) {
                        // Two rows from one poster can both miss and load. Only the first bitmap
                        // is cached. The later one may already be shown by its row, so it is not
                        // recycled.
                        ApeBitmap existingApeBitmap = wallpostApeBitmapSparseArray.get(post.user.id);
                        if (existingApeBitmap == null) {
                            wallpostApeBitmapSparseArray.put(post.user.id, apeBitmap);
                        }
                    }
                });
            }
            holder.post = post;
            holder.level.setText(Integer.toString(post.user.level));
            holder.username.setText(post.user.username);
            holder.comment.setText(post.comment);
            // post.timestamp is in seconds and is multiplied by 1000 to give milliseconds, e.g.
            // 1,700 s becomes 1,700,000 ms. The span is formatted relative to now, at a resolution
            // of at least one minute.
            holder.timestamp.setText(DateUtils.getRelativeTimeSpanString(post.timestamp * 1000l, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            // Alternating background: positions 0, 2, 4 get tint 1 and positions 1, 3, 5 get tint
            // 2.
            if (i % 2 == 0) {
                holder.tint.setBackgroundColor(getResources().getColor(R.color.profile_wall_tint_1));
            } else {
                holder.tint.setBackgroundColor(getResources().getColor(R.color.profile_wall_tint_2));
            }

            // A recycled row may still carry an avatar listener from an earlier post, so it is
            // cleared. Only the branches below that want one set it again.
            holder.avatar.setOnClickListener(null);
            // Self Wall
            if (isUserWall) {
                // The owner's own post on their own wall can only be deleted.
                if (post.user.id == userId) {
                    holder.visitButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.replyButton.setVisibility(View.GONE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deletePost(post.id);
                        }
                    });
                } else {
                    // Another user's post on the own wall shows delete, reply and visit. Its
                    // avatar and visit button both open the poster's wall, and reply opens the
                    // post screen for the poster's wall.
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bus.post(new DisplayProfileWallEvent(post.user.id));
                        }
                    });

                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deletePost(post.id);
                        }
                    });

                    holder.replyButton.setVisibility(View.VISIBLE);
                    holder.replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bus.post(new StartAudioOneShotEvent("Wall_Reply_Click"));
                            bus.post(new DisplayProfileWallPostEvent(post.user.id));
                        }
                    });

                    holder.visitButton.setVisibility(View.VISIBLE);
                    holder.visitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bus.post(new StartAudioOneShotEvent("Forward_Button_Click"));
                            bus.post(new DisplayProfileWallEvent(post.user.id));
                        }
                    });
                }

                // Other's Wall
            } else {
                // The viewer's own post on someone else's wall shows no buttons, and its avatar
                // has no listener.
                if (post.user.id == accountStore.getCurrentUser().id) {
                    holder.visitButton.setVisibility(View.GONE);
                    holder.replyButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.GONE);
                } else if (post.user.id == userId) {
                    holder.visitButton.setVisibility(View.GONE);
                    holder.replyButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.GONE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                    // A third party's post: the avatar opens that poster's wall, while the visit
                    // button opens their profile.
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bus.post(new StartAudioOneShotEvent("Forward_Button_Click"));
                            bus.post(new DisplayProfileWallEvent(post.user.id));
                        }
                    });

                    holder.visitButton.setVisibility(View.VISIBLE);
                    holder.visitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bus.post(new StartAudioOneShotEvent("Forward_Button_Click"));
                            bus.post(new DisplayProfileEvent(post.user.id));
                        }
                    });
                }
            }
            return convertView;
        }

        private void checkNoMessages() {
            // Shows the label only when the list is empty, e.g. after setWallPosts is given an
            // empty list.
            if (wallPostList.size() == 0) {
                noMessages.setVisibility(View.VISIBLE);
            } else {
                noMessages.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stored as each row's tag, so getView finds its views without looking them up again.
     */
    static class WallPostViewHolder {
        @InjectView(R.id.listitem_profile_wall_username)
        TextView username;
        @InjectView(R.id.listitem_profile_wall_avatar)
        ImageView avatar;
        @InjectView(R.id.listitem_profile_wall_level)
        TextView level;
        @InjectView(R.id.listitem_profile_wall_timestamp)
        TextView timestamp;
        @InjectView(R.id.listitem_profile_wall_comment)
        TextView comment;
        @InjectView(R.id.listitem_profile_wall_tint)
        View tint;
        @InjectView(R.id.listitem_profile_wall_post_reply_btn)
        TextView replyButton;
        @InjectView(R.id.listitem_profile_wall_post_visit_btn)
        TextView visitButton;
        @InjectView(R.id.listitem_profile_wall_post_delete_btn)
        TextView deleteButton;
        public WallPost post;

        WallPostViewHolder(View view) {
            Views.inject(this, view);
        }
    }
}
