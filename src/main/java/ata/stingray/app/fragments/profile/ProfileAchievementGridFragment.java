/*
 * Shows a list of achievements as a grid of cells, each with a progress bar, a badge for
 * collectable achievements and a selectable image. The list arrives in the arguments bundle built
 * by newInstance and is read back in onViewCreated before the adapter is attached to the grid.
 * Tapping a cell posts a ProfileAchievementSelectionEvent on the bus and marks the cell's image
 * selected. deselectAll clears that selection on every cell the adapter has created.
 */
package ata.stingray.app.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import ata.apekit.base.BaseFragment;
import ata.stingray.R;
import ata.stingray.core.events.client.ProfileAchievementSelectionEvent;
import ata.stingray.util.ViewOnTouchSoundEventListener;
import ata.stingray.widget.ProgressBar;

import butterknife.InjectView;
import butterknife.Views;

import java.util.ArrayList;

public class ProfileAchievementGridFragment extends BaseFragment {
    public static final String ARG_ACHIEVEMENTS = "arg_achievements";

    /**
     * Set in onViewCreated. The adapter's count and items come from this list, so the grid gets
     * its adapter only after the list is filled.
     */
    public ArrayList<ProfileAchievement> profileAchievements;
    public ProfileAchievementGridAdapter adapter;

    @InjectView(R.id.profile_achievement_grid) GridView grid;

    public static ProfileAchievementGridFragment newInstance(ArrayList<ProfileAchievement> items) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ACHIEVEMENTS, items);

        ProfileAchievementGridFragment fragment = new ProfileAchievementGridFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ProfileAchievementGridAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_achievement_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Views.inject(this, view);

        // Without arguments the grid shows zero cells rather than reading a missing list.
        if (getArguments() != null) {
            profileAchievements = getArguments().getParcelableArrayList(ARG_ACHIEVEMENTS);
        }
        else {
            profileAchievements = new ArrayList<ProfileAchievement>();
        }

        grid.setAdapter(adapter);
    }

    public void deselectAll() {
        adapter.deselectAll();
    }

    class ProfileAchievementGridAdapter extends BaseAdapter {

        /**
         * Keeps every holder ever inflated so deselectAll reaches cells scrolled off screen as
         * well as visible ones. The list grows by one for each inflated row.
         */
        ArrayList<ItemViewHolder> holders = new ArrayList<ItemViewHolder>();

        public void deselectAll() {
            for (ItemViewHolder holder : holders) {
                holder.image.setSelected(false);
            }
        }

        @Override
        public int getCount() {
            return profileAchievements.size();
        }

        @Override
        public ProfileAchievement getItem(int i) {
            return profileAchievements.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View row, ViewGroup viewGroup) {
            final ProfileAchievement item = getItem(position);

            final ItemViewHolder holder;
            if (row != null) {
                holder = (ItemViewHolder)row.getTag();
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                row = inflater.inflate(R.layout.listitem_achievement, viewGroup, false);
                holder = new ItemViewHolder(row);
                holders.add(holder);
                row.setTag(holder);
            }

            holder.progressBar.setMax(item.max);
            holder.progressBar.setProgress(item.current);

            // Badge visibility changes only when the item's status differs from the status last
            // applied to this holder. Example: a new holder starts at COLLECT, so binding a LOCKED
            // item records 0 and hides a visible badge, while binding a COLLECT item changes
            // nothing.
            if (holder.status != item.status) {
                holder.status = item.status;

                if (holder.collectionBadge.getVisibility() == View.GONE && item.status == ProfileAchievement.COLLECT) {
                    holder.collectionBadge.setVisibility(View.VISIBLE);
                }
                else if (holder.collectionBadge.getVisibility() == View.VISIBLE && item.status != ProfileAchievement.COLLECT) {
                    holder.collectionBadge.setVisibility(View.GONE);
                }
            }

            // The listener is set again on every bind so that a click posts the item this reused
            // row shows now.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's tag is its holder, which supplies the image to mark selected.
                    bus.post(new ProfileAchievementSelectionEvent(item));
                    ((ItemViewHolder) view.getTag()).image.setSelected(true);

                }
            });
            // Gives the touch listener the bus and the Profile_Achievement_Click sound name for
            // this row.
            row.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Profile_Achievement_Click"));

            return row;
        }

        class ItemViewHolder {

            @InjectView(R.id.listitem_achievement_image) ImageView image;
            @InjectView(R.id.listitem_achievement_progress) ProgressBar progressBar;
            @InjectView(R.id.listitem_achievement_badge) ImageView collectionBadge;
            /**
             * The status this holder's badge was last set for. Because it starts at COLLECT, a
             * fresh cell keeps the layout's own badge visibility when its first item is
             * collectable.
             */
            public int status = ProfileAchievement.COLLECT;

            ItemViewHolder(View view) {
                Views.inject(this, view);
            }
        }

    }
}
