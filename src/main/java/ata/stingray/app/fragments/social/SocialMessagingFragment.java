/*
 * Shows a private conversation with one other user, whose id, name and avatar come in as fragment
 * arguments. On each resume it clears the list and requests the newest history page; bus handlers
 * then put history batches at the front of the list and new or sent messages at the back. An
 * empty-state label can appear only after both the history and the unread checks have answered.
 * The adapter puts a "more" button row at position 0 above the messages and draws messages close
 * together in time as one group. Avatar bitmaps are loaded on resume and recycled on pause.
 */
package ata.stingray.app.fragments.social;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.base.BaseFragment;
import ata.apekit.clients.PrivateMessageClient;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.UnreadPrivateMessagesEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.resources.User;
import ata.apekit.resources.privatemessage.PrivateMessage;
import ata.apekit.resources.privatemessage.PrivateMessagePacket;
import ata.apekit.resources.privatemessage.PrivateMessagePreview;
import ata.apekit.resources.privatemessage.PrivateMessages;
import ata.apekit.resources.privatemessage.PrivateMessagesHistory;
import ata.apekit.services.PrivateMessageManager;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.services.DateManager;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class SocialMessagingFragment extends BaseFragment {
    /**
     * Number of messages requested per history page, for the first load and for each tap on the
     * "more" button.
     */
    public static final int PULL_SIZE = 50;

    /**
     * Largest gap between a message and the next one for both to be drawn as one group;
     * sendMessage stamps messages in seconds, so for those this is fifteen minutes. Example:
     * stamps 1000 and 1500 differ by 500 and group, while 1000 and 2000 differ by 1000 and do not.
     */
    public static final int TIMESTAMP_DIFFERENCE_REQUIREMENT = 900;


    //current user stuff
    protected User currentUser;
    protected Driver currentDriver;

    //other user stuff
    public static String TAG = SocialMessagingFragment.class.getCanonicalName();
    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use these
     * same constants.
     */
    public static String ARG_USER_ID = "arg_user_id";
    public static String ARG_USER_NAME = "arg_user_name";
    public static String ARG_AVATAR_ID = "arg_avatar_id";
    public static String ARG_AVATAR_TYPE = "arg_avatar_type";

    /**
     * Identity and avatar of the other participant, copied from the arguments in onCreate and left
     * unchanged afterwards.
     */
    int otherUserAvatarId;
    int otherUserAvatarType;
    String otherUserName;
    int otherUserId;

    /**
     * Each is set once its check has answered since the last resume; displayNoMessages shows the
     * empty label only when both are true.
     */
    protected boolean newMessagesChecked;
    protected boolean historyChecked;

    @Inject PrivateMessageClient privateMessageClient;
    @Inject StingrayAssetManager stingrayAssetManager;

    /**
     * Small avatar bitmaps for the current user and the other user; recycled in onPause and loaded
     * again in onResume, and a row shows no image when the matching one is null.
     */
    ApeBitmap avatarImage;
    ApeBitmap otherAvatarImage;

    @InjectView(R.id.social_messaging_list)ListView messagingList;
    @InjectView(R.id.social_messaging_name) TextView messagingName;
    @InjectView(R.id.social_messaging_input) EditText messagingInput;
    @InjectView(R.id.social_messaging_send_btn) ImageButton sendBtn;
    @InjectView(R.id.social_messaging_no_messages) TextView emptyText;

    /**
     * Created in onViewCreated; onResume clears and refills it, so it relies on the view having
     * been built first.
     */
    MessagingListAdaptor listAdaptor;

    @Inject PrivateMessageManager privateMessageManager;
    @Inject DateManager dateManager;
    @Inject CallbackCreator cbCreator;

    /**
     * Stores the four values in the arguments bundle, which Android keeps when it re-creates the
     * fragment; onCreate reads getArguments without a null check, so the fragment needs to be
     * built through this method.
     */
    public static SocialMessagingFragment newInstance(int userId, String userName, int avatarId, int avatarType) {
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        args.putString(ARG_USER_NAME, userName);
        args.putInt(ARG_AVATAR_ID, avatarId);
        args.putInt(ARG_AVATAR_TYPE, avatarType);

        SocialMessagingFragment fragment = new SocialMessagingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.otherUserId = getArguments().getInt(ARG_USER_ID);
        this.otherUserName = getArguments().getString(ARG_USER_NAME);
        this.otherUserAvatarType = getArguments().getInt(ARG_AVATAR_TYPE);
        this.otherUserAvatarId = getArguments().getInt(ARG_AVATAR_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_messaging,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the @InjectView fields from the inflated view; every widget used below depends on
        // this running first.
        Views.inject(this,view);

        try {
            // A missing asset only logs, leaving the field as it was; onResume loads it again in
            // any case.
            otherAvatarImage = stingrayAssetManager.getAvatarBitmap(otherUserAvatarId, otherUserAvatarType
                    ,StingrayAssetManager.AVATAR_SIZE.SMALL);
        }catch(AssetNotFoundException ex){
            Log.e(TAG,ex.toString());
        }

        // The new adapter starts empty; the pull in onResume fills it.
        listAdaptor = new MessagingListAdaptor();
        messagingList.setAdapter(listAdaptor);

        // Tapping the name plays the forward sound and opens the other user's profile, the same as
        // tapping their avatar in a row.
        messagingName.setText(otherUserName.toUpperCase());
        messagingName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bus.post(new StartAudioOneShotEvent(getString(R.string.button_forward_sound)));
                bus.post(new DisplayProfileEvent(otherUserId));
            }
        });

        messagingInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key arrives as IME_NULL together with a key event; the actionId
                // test comes first, so other actions, where the event can be null, never reach
                // event.getAction(). Returning true consumes every editor action.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                }
                return true;
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    @Override
    public void onResume() {
        // Both flags are reset so the empty label stays hidden until this visit's history and
        // unread checks have both answered.
        historyChecked = false;
        newMessagesChecked = false;
        super.onResume();
        // Hides the status bar while the conversation is shown; onPause posts the matching restore
        // event.
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE,1));
        bus.post(new DisplayLoadingEvent(1));
        // onPause recycles both bitmaps, so they must be loaded again here. If loading fails, the
        // error is logged and the reference is cleared.
        try {
            otherAvatarImage = stingrayAssetManager.getAvatarBitmap(otherUserAvatarId, otherUserAvatarType
                    ,StingrayAssetManager.AVATAR_SIZE.SMALL);
        }catch(AssetNotFoundException ex){
            otherAvatarImage = null;
            Log.e(TAG,ex.toString());
        }
        try {
            // currentUser must already have been set by onUserEvent, since its avatar fields are
            // read here.
            avatarImage = stingrayAssetManager.getAvatarBitmap(currentUser.avatarId, currentUser.avatarType
                    ,StingrayAssetManager.AVATAR_SIZE.SMALL);
        }catch(AssetNotFoundException ex){
            avatarImage = null;
            Log.e(TAG,ex.toString());
        }

        // Emptying the list before the first history request keeps pages from an earlier visit
        // from being added to the front a second time.
        listAdaptor.clear();
        pullOldMessages();
    }

    @Override
    public void onPause() {
        bus.post(new RestoreStatusBarStateEvent());
        // Hides the soft keyboard using the focused view's window token; when no view has focus,
        // nothing is hidden.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if(imm != null && getActivity().getWindow().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        }


        // Both bitmaps are recycled here and reloaded in onResume.
        if (otherAvatarImage != null) {
            otherAvatarImage.recycle();
        }
        if (avatarImage != null) {
            avatarImage.recycle();
        }
        super.onPause();
    }

    @Subscribe
    public void onUserEvent(UserEvent ev){
        // Events without a user are ignored, so the last known user is kept.
        if(ev.user != null){
            currentUser = ev.user;
        }
    }

    @Subscribe
    public void onDriversEvent(DriversEvent ev){
        // The user's own avatar is reloaded only when there was no driver before or when its
        // avatar id or type changed; a failed load logs and keeps the previous bitmap.
        Driver driver = ev.getCurrentDriver();
        if(driver != null) {
            Driver oldDriver = currentDriver;
            currentDriver = driver;
            if( oldDriver == null
                    || (oldDriver.avatarId != driver.avatarId
                    || oldDriver.avatarType != driver.avatarType) ){
                try {
                    avatarImage = stingrayAssetManager.getAvatarBitmap(driver.avatarId, driver.avatarType
                            ,StingrayAssetManager.AVATAR_SIZE.SMALL);
                } catch (AssetNotFoundException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }
    }

    @Subscribe
    public void receivePrivateMessagesHistory(PrivateMessagesHistory response){
        // Only a history for this conversation that carries a message list is taken; it goes in
        // front of what is already shown, and setting historyChecked lets the empty label appear
        // if the list is still empty.
        if(response.messages != null && otherUserId == response.otherUserId){
            listAdaptor.addsFront(response.messages);
            historyChecked = true;
            displayNoMessages(listAdaptor.isEmpty());
        }
    }

    @Subscribe
    public void receivePrivateMessages(PrivateMessages response){
        if(response.messages != null && otherUserId == response.otherUserId){
            // New messages for this conversation are appended in order and complete the unread
            // check.
            listAdaptor.addsBack(response.messages);
            newMessagesChecked = true;
            displayNoMessages(listAdaptor.isEmpty());
        }
    }

    @Subscribe
    public void receivePrivateMessage(PrivateMessage response){
        // Only a message addressed to the other user is appended; the list then holds at least one
        // message, so the empty label is hidden directly.
        if(response.toUserId == otherUserId){
            listAdaptor.addBack(response);
            displayNoMessages(false);
        }
    }

    @Subscribe
    public void onUnreadCountChange(UnreadPrivateMessagesEvent ev){
        // When messages are unread, they are requested and receivePrivateMessages completes the
        // check later; when none are unread, the check is complete at once.
        if(ev.unreadMessageCount > 0){
            pullNewMessages();
        }else{
            newMessagesChecked = true;
            displayNoMessages(listAdaptor.isEmpty());
        }
    }

    public void displayNoMessages(boolean show){
        // The label shows only when both checks are done and the caller reports an empty list;
        // every other case uses INVISIBLE, so the label keeps its space in the layout.
        if(newMessagesChecked && historyChecked && show){
            emptyText.setVisibility(View.VISIBLE);
        }else{
            emptyText.setVisibility(View.INVISIBLE);
        }
    }

    //look through message history
    public int pullOldMessages(){
        // Requests the newest page of up to PULL_SIZE messages with no starting id; the int from
        // the manager is returned unchanged.
        return privateMessageManager.getMessageHistory(otherUserId, PULL_SIZE);
    }

    /**
     * Requests the page before earliestMessageId only when the manager reports more history, and
     * returns that answer, so false means nothing was requested.
     */
    public boolean pullOldMessages(int earliestMessageId){
        boolean result = privateMessageManager.hasMessageHistory(otherUserId, earliestMessageId);
        if(result) {
            privateMessageManager.getMessageHistory(otherUserId, earliestMessageId, PULL_SIZE);
        }
        return result;
    }

    //check for new unseen messages
    public void pullNewMessages(){
        privateMessageManager.getNewMessages(otherUserId);
    }

    //send a message to this user
    public void sendMessage(){
        // Sends the input text with a callback built for PrivateMessagePacket, then empties the
        // field for the next message.
        String message = messagingInput.getText().toString();
        privateMessageClient.sendPrivateMessage(otherUserId, message, cbCreator.forEvent(PrivateMessagePacket.class, true));
        messagingInput.setText("");

        // Builds a preview of the sent message and posts it on the bus, with an unread count of
        // zero, the current user as sender, messageType 1, and the server time cut from
        // milliseconds to whole seconds by the division and int cast (for example, 5999 ms becomes
        // 5).
        PrivateMessagePreview localPreviewChange = new PrivateMessagePreview();
        localPreviewChange.avatarId = otherUserAvatarId;
        localPreviewChange.avatarType = otherUserAvatarType;
        localPreviewChange.unreadMessagesCount = 0;
        localPreviewChange.username = otherUserName;
        localPreviewChange.preview = new PrivateMessage();
        localPreviewChange.preview.fromUserId = currentUser.id;
        localPreviewChange.preview.message = message;
        localPreviewChange.preview.messageType = 1;
        localPreviewChange.preview.toUserId = otherUserId;
        localPreviewChange.preview.timestamp = (int)(dateManager.getCurrentServerTimeMillis() / 1000L);
        bus.post(localPreviewChange);
    }

    //holder pattern for the private message list
    public static class MessagingListViewHolder{
        /**
         * Widgets shared by the sent and received row layouts; getView sets every one of them on
         * each bind, because rows are reused.
         */
        @InjectView(R.id.social_messaging_avatar) ImageView avatar;
        @InjectView(R.id.social_messaging_text) TextView text;
        @InjectView(R.id.social_messaging_time) TextView time;
        @InjectView(R.id.social_messaging_spacer) FrameLayout spacer;
        @InjectView(R.id.social_messaging_container) LinearLayout container;

        /**
         * Fills the fields from the row view; getView stores the holder as the view's tag so a
         * reused row can get it back.
         */
        public MessagingListViewHolder(View view){
            Views.inject(this,view);
        }
    }

    /**
     * Holder for the "more" button in the header row at position 0.
     */
    public static class MessagingListViewBtnHolder{
        @InjectView(R.id.social_messaging_more_btn) Button button;

        public MessagingListViewBtnHolder(View view){
            Views.inject(this,view);
        }
    }

    //list adaptor for the private messages
    class MessagingListAdaptor extends BaseAdapter{
        /**
         * History is added at the front and new messages at the back; messages.get(0) is the front
         * entry, and its id is the cursor the "more" button uses to ask for the next older page.
         */
        LinkedList<PrivateMessage> messages;
        MessagingListAdaptor(){
            messages = new LinkedList<PrivateMessage>();
        }

        public void addBack(PrivateMessage newMessage){
            messages.addLast(newMessage);
            notifyDataSetChanged();
        }

        public void addFront(PrivateMessage newMessage){
            messages.addFirst(newMessage);
            notifyDataSetChanged();
        }

        /**
         * Puts each incoming message at the front in turn, which reverses the batch: with [C]
         * shown and [A, B] received, A goes first and then B, giving [B, A, C]. A batch ordered
         * newest first therefore ends up oldest first at the top.
         */
        public void addsFront(List<PrivateMessage> newMessages){
            for(ListIterator<PrivateMessage> iterator = newMessages.listIterator(); iterator.hasNext();){
                messages.addFirst(iterator.next());
            }
            notifyDataSetChanged();
        }

        /**
         * Appends the batch in its own order after the existing messages.
         */
        public void addsBack(List<PrivateMessage> newMessages){
            messages.addAll(newMessages);
            notifyDataSetChanged();
        }

        public void clear(){
            messages.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Adds one row for the "more" button at position 0; message i sits at position i+1, so
            // 3 messages give a count of 4.
            return messages.size()+1;
        }

        @Override
        public boolean isEmpty() {
            // Counts only messages, so the button row never makes the list look non-empty to the
            // empty-label checks.
            return messages.isEmpty();
        }

        @Override
        public Object getItem(int position) {
            // Position 0 has no message and returns null; every other position shifts down by one
            // into the list.
            return position > 0 ? messages.get(position-1) : null;
        }

        @Override
        public long getItemId(int position) {
            return position > 0 ? messages.get(position-1).id : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 is the button row, 1 a message sent by the current user and 0 a message from
            // anyone else; getViewTypeCount returns 3 to cover all of them, and this reads
            // currentUser.id.
            int out = 0;
            if(position > 0){
                PrivateMessage message = (PrivateMessage)getItem(position);
                out = message.fromUserId == currentUser.id ? 1 : 0;
            }else{
                out = 2;
            }
            return out;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is selectable; taps are handled only by the button and avatar listeners.
            return false;
        }

        @Nullable
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(getItemViewType(position) == 2){
                final MessagingListViewBtnHolder holder;
                // A reused button row already carries its holder; a new one starts with the button
                // disabled and hidden until the check below.
                if(convertView != null){
                    holder = (MessagingListViewBtnHolder)convertView.getTag();
                }else{
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_messaging_more_btn
                            , parent, false);
                    holder = new MessagingListViewBtnHolder(convertView);
                    convertView.setTag(holder);
                    holder.button.setEnabled(false);
                    holder.button.setVisibility(View.GONE);
                }

                // Shows the button while the manager reports history older than the front message,
                // or, when the list is empty, any history at all, using 0 as the cursor.
                if((!isEmpty() && privateMessageManager.hasMessageHistory(otherUserId,messages.get(0).id))
                        || (isEmpty() && privateMessageManager.hasMessageHistory(otherUserId,0))){
                    holder.button.setVisibility(View.VISIBLE);
                    holder.button.setEnabled(true);
                }else{
                    holder.button.setEnabled(false);
                    holder.button.setVisibility(View.GONE);
                }

                // The listener is set again on each bind. A tap loads the newest page when the
                // list is empty, or otherwise the page before the front message, and disables the
                // button so repeated taps send no further request until a data change rebinds the
                // row and re-runs the check above.
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(messages.isEmpty()){
                            pullOldMessages();
                        }else{
                            pullOldMessages(messages.get(0).id);
                        }
                        holder.button.setEnabled(false);
                    }
                });
            }else {
                MessagingListViewHolder holder;
                // Message rows start at position 1, so this is never the null header item.
                PrivateMessage message = (PrivateMessage) getItem(position);
                if (convertView != null) {
                    holder = (MessagingListViewHolder) convertView.getTag();
                } else {
                    // A new row is inflated from the layout for its type; ListView only hands back
                    // a reused view of the same type, so the holder in the tag always matches.
                    switch (getItemViewType(position)){
                        case 0: convertView = LayoutInflater.from(getActivity()).inflate(
                                R.layout.listitem_messaging_other,parent,false);
                            break;
                        case 1: convertView = LayoutInflater.from(getActivity()).inflate(
                                R.layout.listitem_messaging_user,parent,false);
                        break;
                    }
                    holder = new MessagingListViewHolder(convertView);
                    convertView.setTag(holder);
                }

                holder.text.setText(message.message);
                final String timeString = new ApeUtility(getActivity()).getRelativeTime(message.timestamp).toString();
                holder.time.setText(timeString);
                holder.time.setVisibility(View.VISIBLE);

                // The defaults for a standalone message are restored on every bind, because a
                // reused row may still have the grouped look of the message it showed before.
                holder.avatar.setVisibility(View.VISIBLE);
                holder.spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                holder.container.setPadding(0,0,0
                        ,(int)getResources().getDimension(R.dimen.social_messaging_view_margin_new_user));
                holder.text.setBackgroundResource(getItemViewType(position) == 1
                        ? R.drawable.social_messaging_user_bubble : R.drawable.social_messaging_other_bubble);
                // Looks at the next message, if any, to decide how this row ends. If it has the
                // same recipient and comes less than TIMESTAMP_DIFFERENCE_REQUIREMENT later, this
                // row is drawn as continued: time and avatar hidden, an avatar-wide spacer and the
                // repeat bubble. The same recipient with a longer gap gets only the
                // new-conversation margin. A different recipient, or the last row, keeps the
                // defaults set above.
                if((position+1) < getCount()) {
                    PrivateMessage nextMessage = (PrivateMessage)getItem(position + 1);
                    if ( (nextMessage.timestamp - message.timestamp) < TIMESTAMP_DIFFERENCE_REQUIREMENT
                            && nextMessage.toUserId == message.toUserId ){
                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        holder.spacer.setLayoutParams(new LinearLayout.LayoutParams(
                                (int)getResources().getDimension(R.dimen.social_messaging_view_avatar_size)
                                , 1));
                        holder.time.setVisibility(View.GONE);
                        holder.avatar.setVisibility(View.GONE);

                        holder.container.setPadding(0,0,0,
                                (int)getResources().getDimension(R.dimen.social_messaging_view_margin_continued));
                        holder.text.setBackgroundResource(getItemViewType(position) == 1
                                ? R.drawable.social_messaging_user_bubble_repeat
                                : R.drawable.social_messaging_other_bubble_repeat);
                    }else if(nextMessage.toUserId == message.toUserId){
                        holder.container.setPadding(0,0,0,
                                (int)getResources().getDimension(R.dimen.social_messaging_view_margin_new_conversation));
                    }
                }


                // Messages from the current user get their own avatar and all others get the other
                // user's; a null bitmap leaves the image empty.
                if (message.fromUserId == currentUser.id) {
                    holder.avatar.setImageBitmap(avatarImage != null ? avatarImage.getBitmap() : null);
                } else {
                    holder.avatar.setImageBitmap(otherAvatarImage != null ? otherAvatarImage.getBitmap() : null);
                }

                // A new listener is made for each bind with that row's sender, so a reused row
                // never opens the previous sender's profile.
                holder.avatar.setOnClickListener(new AvatarClickListener(bus, message.fromUserId));
            }

            return convertView;
        }

        //listener for when a user clicks an avatar in the list
        public class AvatarClickListener implements View.OnClickListener{
            /**
             * Sender id fixed when the row was bound.
             */
            private int userId;
            private Bus bus;

            public AvatarClickListener(Bus bus, int userId){
                this.userId = userId;
                this.bus = bus;
            }

            @Override
            public void onClick(View v) {
                // Same sound and profile event as tapping the name in the header.
                bus.post(new StartAudioOneShotEvent(getString(R.string.button_forward_sound)));
                bus.post(new DisplayProfileEvent(userId));
            }
        }
    }
}
