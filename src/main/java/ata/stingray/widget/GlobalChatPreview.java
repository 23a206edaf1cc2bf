/*
 * Bottom bar that previews the two newest global chat messages and switches to a text input while
 * the chat screen is open. setup inflates and binds the views, pulls its dependencies from the
 * app's object graph (except in edit mode) and wires the send button. While the view is attached
 * to a window, it is registered on the bus for three events. Chat updates fill a bounded message
 * cache and refresh both previews. Send results report failures and restore the text. A close
 * event returns the bar to preview mode. onResumeChatFragment and onClosePublicChatScreen toggle
 * between the two modes, and acceptingInput records which mode is active.
 */
package ata.stingray.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ata.apekit.app.ApeApp;
import ata.apekit.clients.PublicChatClient;
import ata.apekit.events.GlobalChatEvent;
import ata.apekit.resources.GlobalMessage;
import ata.apekit.resources.GlobalMessagePacket;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.events.client.ClosePublicChatEvent;
import ata.stingray.core.events.client.DisplayChatEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;

import javax.inject.Inject;

public class GlobalChatPreview extends FrameLayout
{
    public static final String TAG = GlobalChatPreview.class.getCanonicalName();

    /**
     * Sentinel positions that getMessage turns into indexes counted from the end of the cache.
     */
    private static final short LAST = -1;
    private static final short SECOND_LAST = -2;
    /**
     * Upper bound on cached messages; the oldest are dropped first.
     */
    private static final int CACHE_MAX_SIZE = 50;

    @InjectView(R.id.bottombar_chat_button)
    ImageButton chatButton;

    @InjectView(R.id.bottombar_send_button)
    ImageButton sendButton;

    @InjectView(R.id.bottom_bar_chat_preview1)
    StyledTextView chatPreview1;

    @InjectView(R.id.bottom_bar_chat_preview2)
    StyledTextView chatPreview2;

    @InjectView(R.id.global_chat_preview_wrapper)
    FrameLayout previewWrapper;

    @InjectView(R.id.global_chat_input)
    StyledEditText chatInput;

    @Inject
    PublicChatClient publicChatClient;

    @Inject
    CallbackCreator cbCreator;

    @Inject
    Bus bus;

    @Inject
    ApeUtility apeUtility;

    /**
     * Kept in arrival order, oldest first, with duplicates excluded by equals.
     */
    private LinkedList<GlobalMessage> messageCache = new LinkedList<GlobalMessage>();
    /**
     * Last text sent, kept so a failed send can put it back into the input.
     */
    private String sentMessage = "";
    /**
     * True only between onResumeChatFragment and onClosePublicChatScreen; send results arriving
     * outside that window are ignored.
     */
    private boolean acceptingInput = false;
    /**
     * Static, so a draft saved when chat closes is shared by every instance and restored by
     * whichever one resumes chat next.
     */
    private static String cachedChatInputString;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the view.
     */
    private Handler handler = new Handler();

    public GlobalChatPreview(Context context)
    {
        super(context);
        setup(context);
    }

    public GlobalChatPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context);
    }

    public GlobalChatPreview(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_globalchat_preview, this);

        Views.inject(this);

        // In the layout editor there is no ApeApp, so injection is skipped and the @Inject fields
        // stay null.
        if (!isInEditMode())
        {
            ApeApp app = (ApeApp)context.getApplicationContext();
            app.objectGraph().inject(this);
        }

        // Set send button OnClick listener
        sendButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Check to see that we're not sending an empty message
                String msgText = chatInput.getText().toString().trim();
                // Trimming only decides whether anything is sent; the untrimmed text is what goes
                // to the server and into sentMessage.
                if (msgText.length() > 0)
                {

                    publicChatClient.sendGlobalMessage(chatInput.getText().toString(),
                            cbCreator.forEvent(GlobalMessagePacket.class));

                    // Saved before the field is cleared so onGlobalMessageEvent can restore it if
                    // the send fails.
                    sentMessage = chatInput.getText().toString();
                    chatInput.setText("");
                }
            }
        });

        // The bar starts in preview mode.
        acceptingInput = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // bus stays null in edit mode, so registration is skipped there.
        if (bus != null)
        {
            bus.register(this);
        }
    }




    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (bus != null)
        {
            bus.unregister(this);
        }
    }

    private void animateChatPreview(StyledTextView textView)
    {
    }






    /**
     * On error, the notification shows the server's message or, failing that, the no-connection
     * string. The sent text is restored only if the field is empty, so anything typed since
     * sending is not overwritten.
     */
    @Subscribe
    public void onGlobalMessageEvent(GlobalMessagePacket ev){
        if (acceptingInput) {
            if (ev.error != null) {
                // The send failed
                String errorMessage = apeUtility.getServerExceptionString(ev.error, getContext().getResources().getString(R.string.error_no_connection));
                bus.post(new DisplayTransientNotification(R.drawable.news_alert_icon, errorMessage));
                // Restore the users message so they can retry
                if (chatInput.getText().length() == 0)
                {
                    chatInput.setText(sentMessage);
                }

            } else {
                // Sent message successfully
                sentMessage = "";
            }
        }
    }



    /**
     * Switches to input mode and restores the draft saved by the last close, if any. The keyboard
     * is shown from a runnable posted 50 ms later, after focus has been requested.
     */
    public void onResumeChatFragment(){

        previewWrapper.setVisibility(INVISIBLE);
        chatButton.setVisibility(INVISIBLE);

        chatInput.setVisibility(VISIBLE);
        sendButton.setVisibility(VISIBLE);

        acceptingInput = true;

        if (cachedChatInputString!=null)
            chatInput.setText(cachedChatInputString);

        chatInput.requestFocus();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(chatInput, 0);
                invalidate();

            }
        }, 50);


    }


    /**
     * Also reached through the click listeners set up by the view injector on both ids.
     */
    @OnClick({R.id.global_chat_preview_wrapper,R.id.bottombar_chat_button})
    public void onChat(){

        bus.post(new DisplayChatEvent());

    }


    /**
     * Switches back to preview mode. The current draft is stored in the static cache before the
     * field is cleared, so it can return on the next onResumeChatFragment.
     */
    @Subscribe
    public void onClosePublicChatScreen(ClosePublicChatEvent event){

        previewWrapper.setVisibility(VISIBLE);
        chatButton.setVisibility(VISIBLE);

        chatInput.setVisibility(INVISIBLE);
        sendButton.setVisibility(INVISIBLE);

        cachedChatInputString = chatInput.getText().toString();
        chatInput.setText("");


        acceptingInput = false;

    }



    /**
     * Events without a message list are ignored. Otherwise the cache is merged first and then both
     * previews are refreshed from its last two entries, so the newest message always appears in
     * chatPreview2.
     */
    @Subscribe
    public void onPublicChatUpdate(GlobalChatEvent ev)
    {
        if (ev.globalMessages == null)
        {
            return;
        }

        this.processChatUpdate(ev);
        /*
         * since we use this for preview we need to reload the last two
         * messages
         */

        chatPreview1.setText(this.getMessage(SECOND_LAST));
        chatPreview2.setText(this.getMessage(LAST));

    }

    /**
     * Each incoming message is checked with contains, a linear scan, so duplicates already cached
     * are skipped. Trimming then removes from the front. Example: 49 cached plus 3 new gives 52,
     * and the 2 oldest are removed.
     */
    private void processChatUpdate(GlobalChatEvent ev)
    {
        for (GlobalMessage m : ev.globalMessages)
        {
            if (!messageCache.contains(m))
            {
                messageCache.add(m);
            }
        }

        while (messageCache.size() > CACHE_MAX_SIZE)
        {
            messageCache.remove(0);
        }
    }

    /**
     * With fewer than two cached messages, SECOND_LAST maps to index -1 (or -2 when empty). The
     * resulting IndexOutOfBoundsException is caught, and the empty string is returned, so the
     * preview line goes blank instead of failing.
     */
    private CharSequence getMessage(int location)
    {
        if (location == LAST)
            location = messageCache.size() - 1;
        else if (location == SECOND_LAST)
            location = messageCache.size() - 2;

        CharSequence message = "";

        try
        {
            GlobalMessage gm = messageCache.get(location);
            message = (gm == null) ? "" :
                    gm.getStyledPreview();
        }
        catch (IndexOutOfBoundsException e)
        {
            return message;
        }

        return message;
    }

}
