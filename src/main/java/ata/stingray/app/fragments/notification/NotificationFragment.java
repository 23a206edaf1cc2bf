/*
 * Shows the player's notices as a list, newest first, with unseen ones highlighted and an optional
 * action button on each row. Bus events feed the adapter: NoticesEvent supplies the list and
 * NoticesLastViewedIdEvent supplies the id that splits new notices from seen ones, and each setter
 * rebinds the rows. Icons load from the asset manager under a notices/ prefix and are cached by
 * path in apeBitmapHashMap until onDestroy recycles them. Leaving the screen marks every notice
 * read through the NoticeManager.
 */
package ata.stingray.app.fragments.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.base.BaseListFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;
import ata.stingray.core.NoticesLastViewedIdEvent;
import ata.stingray.core.events.client.NoticesEvent;
import ata.stingray.core.notice.NoticeActionFactory;
import ata.stingray.core.resources.Notice;
import ata.stingray.core.services.NoticeManager;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class NotificationFragment extends BaseListFragment {

    public static String TAG = NotificationFragment.class.getCanonicalName();

    @Inject NoticeManager noticeManager;
    @Inject ApeAssetManager assetManager;
    @Inject NoticeActionFactory noticeActionFactory;

    @InjectView(R.id.notification_container) ViewGroup container;

    /**
     * Created with the fragment and attached again in each onResume, so it keeps its notices and
     * last viewed id across pauses.
     */
    private NotificationListAdapter adapter = new NotificationListAdapter();
    /**
     * Icon cache keyed by the full asset path, the notices/ prefix plus the config's icon name.
     * All rows share its entries, which live until onDestroy.
     */
    HashMap<String, ApeBitmap> apeBitmapHashMap = new HashMap<String, ApeBitmap>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        Views.inject(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setListAdapter(adapter);
    }

    @Override public void onPause() {
        super.onPause();

        // Runs on every pause, so notices shown while the screen was open count as read once the
        // user leaves.
        noticeManager.markAllRead();
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Recycles each cached bitmap and then empties the map, so no recycled bitmap can be
        // handed out again.
        for (Map.Entry<String, ApeBitmap> entry : apeBitmapHashMap.entrySet()) {
            entry.getValue().recycle();
        }
        apeBitmapHashMap.clear();
    }

    @Subscribe public void onNoticesEvent(NoticesEvent ev) {
        // A null list is ignored and the previous notices stay on screen.
        if (ev.notices != null) {
            adapter.setNotices(ev.notices);
        }
    }

    @Subscribe public void onLastViewedIdEvent(NoticesLastViewedIdEvent ev) {
        // Ids of zero or below are ignored, so lastViewedId keeps its previous value, which is 0
        // until the first valid event.
        if (ev.lastViewedId > 0) {
            adapter.setLastViewedId(ev.lastViewedId);
        }
    }

    static class NotificationHolder {
        @InjectView(R.id.notification_icon_wrapper) FrameLayout iconWrapper;
        @InjectView(R.id.notification_icon) ImageView icon;
        @InjectView(R.id.notification_text_wrapper) FrameLayout textWrapper;
        @InjectView(R.id.notification_text) StyledTextView text;
        @InjectView(R.id.notification_go_btn) ImageButton goButton;
        @InjectView(R.id.notification_go_btn_text) TextView goButtonText;

        NotificationHolder(View view) {
            Views.inject(this, view);
        }
    }

    class NotificationListAdapter extends BaseAdapter {

        private List<Notice> notices;
        /**
         * Notices with an id above this value get the active backgrounds.
         */
        private int lastViewedId;

        // Newest notices come first
        @Override
        public Notice getItem(int i) { return notices.get(notices.size() - i - 1); }

        /**
         * Position i maps through getItem to list index size minus i minus 1. For example,
         * position 0 of three notices is index 2, and the id returned is that notice's own id.
         */
        @Override
        public long getItemId(int i) {
            return getItem(i).id;
        }

        @Override
        public int getCount() {
            return notices.size();
        }

        /**
         * No row is enabled as a list item, so the list gives rows no selection or item clicks and
         * only the go button reacts.
         */
        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        @Nullable
        public View getView(int position, View row, ViewGroup viewGroup) {

            final NotificationHolder holder;
            // A recycled row already carries its holder as a tag, so its views are not looked up
            // again.
            if (row != null) {
                holder = (NotificationHolder) row.getTag();
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                row = inflater.inflate(R.layout.listitem_notification, viewGroup, false);
                holder = new NotificationHolder(row);
                row.setTag(holder);
            }

            final Notice notice = getItem(position);
            NoticeManager.NoticeConfig config = noticeManager.getConfigForType(notice.type);

            holder.text.setText(notice.message);
            // Clears any icon left over from the notice this recycled row showed before. The icon
            // stays empty when the config has no icon or the load fails.
            holder.icon.setImageBitmap(null);

            if (config.icon != null && !config.icon.isEmpty()) {
                Bitmap iconBitmap = null;
                String iconPath = "notices/" + config.icon;

                if (apeBitmapHashMap.containsKey("notices/" + config.icon)) {
                    ApeBitmap ab = apeBitmapHashMap.get(iconPath);
                    iconBitmap = ab.getBitmap();
                }
                else {
                    try {
                        ApeBitmap ab = assetManager.getApeBitmap(iconPath);
                        apeBitmapHashMap.put(iconPath, ab);
                        iconBitmap = ab.getBitmap();
                    }
                    catch (AssetNotFoundException ange) {
                        Log.e(TAG, "Could not load notice icon bitmap: " + config.icon, ange);
                    }
                }

                holder.icon.setImageBitmap(iconBitmap);
            }

            // Example: with lastViewedId 5, a notice with id 7 gets the active left and middle
            // backgrounds and one with id 5 gets the plain ones. Both branches set both
            // backgrounds, so a recycled row never keeps the wrong look.
            if (notice.id > lastViewedId) {
                // notices newer than the last viewed one get the active backgrounds
                holder.iconWrapper.setBackgroundDrawable(
                        getActivity().getResources().getDrawable(R.drawable.notification_item_left_active)
                );

                holder.textWrapper.setBackgroundDrawable(
                        getActivity().getResources().getDrawable(R.drawable.notification_item_middle_active)
                );
            }
            else {
                holder.iconWrapper.setBackgroundDrawable(
                        getActivity().getResources().getDrawable(R.drawable.notification_item_left)
                );

                holder.textWrapper.setBackgroundDrawable(
                        getActivity().getResources().getDrawable(R.drawable.notification_item_middle)
                );
            }

            // Reset on every bind because rows are reused. The button is enabled and labelled only
            // when the factory maps this notice to an event.
            holder.goButton.setEnabled(false);
            holder.goButtonText.setText("");
            final Object busEvent = noticeActionFactory.forNotice(notice);
            if (busEvent != null) {
                holder.goButton.setEnabled(true);
                holder.goButtonText.setText(config.actionButtonLabel);
                holder.goButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Plays the click sound first; the action event captured for this row's
                        // notice is posted last.
                        bus.post(new StartAudioOneShotEvent("News_Feed_Go_Click"));
                        // Hide this fragment before sending the event.
                        getFragmentManager().popBackStack();
                        bus.post(busEvent);
                    }
                });
            }

            return row;
        }

        public void setNotices(List<Notice> notices) {
            this.notices = notices;
            notifyDataSetChanged();
        }

        public void setLastViewedId(int lastViewedId) {
            this.lastViewedId = lastViewedId;
            notifyDataSetChanged();
        }
    }

}
