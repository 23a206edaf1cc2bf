/*
 * Shows the part slots of one car as a grid grouped under sticky category headers, each slot
 * holding the equipped part or a stock or non-standard placeholder. onViewCreated binds the views,
 * reads the car from the arguments, resolves its car type in the tech tree and hands buildList's
 * result to the adapter; a CarsEvent swaps in the updated car and rebuilds the list the same way.
 * The adapter draws rows through reused view holders and remembers one selected position, and
 * tapping a row selects it and posts the car id with the subcategory id. onResume and onPause post
 * paired events that set and then restore the car display and status bar.
 */
package ata.stingray.app.fragments.garage;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayGarageUpgradeCarEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageInventorySelectEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.IDisplayableCarPart;
import ata.stingray.core.resources.PartRarity;
import ata.stingray.core.resources.UserNoneStandardPart;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.UserStockPart;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.services.DateManager;
import ata.stingray.util.BaseNavigatableFragment;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class GarageInventoryFragment extends BaseNavigatableFragment {
    public static final String TAG = GarageInventoryFragment.class.getCanonicalName();

    public static final String ARG_CAR = "arg_car";
    /**
     * Top-level part categories in the order their slots appear in the grid; buildList walks them
     * in this order, so reordering the array reorders the rows.
     */
    public static final String[] categories = {
            "Engine",
            "Exhaust",
            "Handling",
            "Drivetrain",
            "Body",
            "Tires",
    };

    @Inject
    DateManager dateManager;

    @InjectView(R.id.garage_inventory_grid)
    GridView gridView;
    @InjectView(R.id.garage_inventory_container)
    LinearLayout container;

    @Inject
    StingrayTechTree techTree;

    /**
     * Lives as long as the fragment instance, so its selected index survives a rebuilt view; it
     * calls the enclosing fragment's getActivity and getResources while drawing rows.
     */
    private GarageInventoryAdapter adapter = new GarageInventoryAdapter();

    private Car car;
    private CarType carType;

    /**
     * Callers must build the fragment here, because onViewCreated reads the car back from the
     * ARG_CAR argument set below.
     */
    public static GarageInventoryFragment newInstance(Car car) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CAR, car);
        GarageInventoryFragment fragment = new GarageInventoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_inventory, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before anything below, since container and gridView are only set by this
        // injection.
        Views.inject(this, view);

        // Consume touches so they don't reach views underneath
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        car = getArguments().getParcelable(ARG_CAR);
        // carType has to be resolved before buildList runs, because buildList and
        // getEquippedPartInSubCategory read its unusedCategories and nonStandardParts.
        carType = techTree.getCarType(car.typeId);

        gridView.setAdapter(adapter);
        adapter.setItems(buildList());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each post here has a counterpart in onPause, so the changes made while the inventory is
        // visible are undone when it leaves the foreground.
        bus.post(new DisplayGarageUpgradeCarEvent(true));
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 1));
        bus.post(new UpdateStatusBarTitleEvent("INVENTORY"));
    }

    @Override
    public void onPause() {
        super.onPause();

        bus.post(new DisplayGarageUpgradeCarEvent(false));
        bus.post(new RestoreStatusBarStateEvent());
        bus.post(new RestoreStatusBarTitleEvent());
    }

    @Subscribe
    public void onCarsEvent(CarsEvent ev) {
        // Replaces the held car with the entry for the same id from the event's map, then rebuilds
        // every slot; the adapter keeps its selected position across the rebuild.
        car = ev.cars.get(car.id);
        adapter.setItems(buildList());
    }

    @OnClick(R.id.garage_inventory_dyno_test_btn)
    public void onDynoTest() {
        // Plays the forward button sound, then opens the performance dialog for the car currently
        // held, which may be one refreshed by onCarsEvent.
        bus.post(new StartAudioOneShotEvent(getString(R.string.button_forward_sound)));
        GaragePerformanceDialogFragment.newInstance(car).show(getFragmentManager(), GaragePerformanceDialogFragment.TAG);
    }

    /**
     * Produces one entry per subcategory the car type uses, in category order and then tech tree
     * subcategory order. For example, if a category has three subcategories and the car type lists
     * one of them in unusedCategories, that category contributes two entries.
     */
    private ArrayList<IDisplayableCarPart> buildList() {
        ArrayList<IDisplayableCarPart> parts = new ArrayList<>();

        for (String category : categories) {

            // A category missing from the car's part map is treated as empty, so each of its
            // subcategories falls through to a placeholder.
            List<UserPart> carParts = car.parts.get(category);
            if (carParts == null) {
                carParts = new ArrayList<>();
            }
            List<PartCategory> subCategories = techTree.getPartSubcategories(category);

            for (PartCategory subCategory: subCategories) {
                // A null unusedCategories list means the car type skips nothing.
                if (carType.unusedCategories != null && carType.unusedCategories.contains(subCategory.id)) {
                    continue;
                }
                IDisplayableCarPart part = getEquippedPartInSubCategory(carParts, subCategory);

                parts.add(part);
            }
        }

        return parts;
    }

    /**
     * Returns the first equipped user part whose tech tree part sits in this subcategory; matching
     * parts that are not equipped are passed over. With no match it builds a placeholder: a
     * UserNoneStandardPart when the car type lists the subcategory in nonStandardParts, otherwise
     * a UserStockPart. For example, a subcategory holding two owned parts, neither equipped,
     * yields a placeholder.
     */
    private IDisplayableCarPart getEquippedPartInSubCategory(List<UserPart> userParts, PartCategory subcategory) {
        IDisplayableCarPart part;
        Part techPart;
        for (UserPart userPart: userParts) {
            part = userPart;

            techPart = techTree.getPart(userPart.typeId);

            if (techPart.categoryId == subcategory.id) {
                if (userPart.equipped) {
                    return part;
                }
            }
        }

        if (carType.nonStandardParts.contains(subcategory.id)) {
            part = new UserNoneStandardPart(subcategory);
        } else {
            part = new UserStockPart(subcategory);
        }

        return part;
    }

    /**
     * Backs the grid with a flat item list; the sticky headers come from getHeaderId and
     * getHeaderView over the same positions.
     */
    class GarageInventoryAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

        private ArrayList<IDisplayableCarPart> items = new ArrayList<>();

        /**
         * Position of the highlighted row, kept by index rather than by part, so after setItems it
         * points at whatever now sits at that position.
         */
        private int selectedIndex = 0;

        public void setItems(ArrayList<IDisplayableCarPart> items) {
            this.items = items;
            notifyDataSetChanged();

            // Reapplies the stored index to the new list; this triggers a further data change
            // notification.
            setSelectedIndex(selectedIndex);
        }

        /**
         * No row is enabled for the grid's own selection or item clicks; taps are handled by the
         * click listener set on each row's container in getView.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Items whose category has the same name get the same header id, so consecutive slots from
         * one category share a single header.
         */
        @Override
        public long getHeaderId(int position) {
            IDisplayableCarPart builtPart = getItem(position);
            PartCategory category = builtPart.getPartCategory(techTree);

            return category.category.hashCode();
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
            final HeaderViewHolder holder;

            if (convertView != null) {
                holder = (HeaderViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listheader_garage_upgrade_part, viewGroup, false);
                holder = new HeaderViewHolder(convertView);

                convertView.setTag(holder);
            }

            IDisplayableCarPart builtPart = getItem(position);
            PartCategory category = builtPart.getPartCategory(techTree);

            holder.name.setText(category.category.toUpperCase());
            holder.description.setText(category.description);

            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public IDisplayableCarPart getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so nothing may rely on item ids to tell rows apart.
            return 0;
        }

        class HeaderViewHolder {
            @InjectView(R.id.garage_upgrade_subcategory_name)
            TextView name;
            @InjectView(R.id.garage_upgrade_subcategory_description)
            TextView description;
            HeaderViewHolder(View view) {
                Views.inject(this, view);
            }
        }

        @Nullable
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemViewHolder holder;

            if (convertView != null) {
                holder = (ItemViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_garage_inventory, parent, false);
                holder = new ItemViewHolder(convertView);

                convertView.setTag(holder);
            }

            // Holders are reused across positions, so every field below is set on each call,
            // including hiding unused stat slots and resetting the selected state.
            IDisplayableCarPart builtPart = getItem(position);
            final PartCategory category = builtPart.getPartCategory(techTree);

            holder.subCategory.setText(category.subCategory.toUpperCase());

            holder.partImage.setImageDrawable(getResources().getDrawable(builtPart.getPartCategory(techTree).getImageResource()));
            holder.tier.setText(builtPart.getPartName(techTree).toUpperCase());
            // Rows whose part name reads STOCK in upper case get one tier color, and every other
            // name gets another.
            if (builtPart.getPartName(techTree).toUpperCase().equals("STOCK")) {
                holder.tier.setTextColor(Color.parseColor("#3190ac"));
            } else {
                holder.tier.setTextColor(Color.parseColor("#16ffec"));
            }

            holder.setRarity(builtPart.getRarity(techTree));
            // resetStats must come before the setStat calls, otherwise slots filled for a previous
            // position would still count as taken.
            holder.resetStats();

            // Only nonzero stats are offered, and setStat fills at most two slots in the order
            // power, weight, skidpad, braking. For example, a part with nonzero power, skidpad and
            // braking shows power then skidpad, and braking is dropped.
            if (builtPart.getPartStats().power != 0) {
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_power), builtPart.getPartStats().getPower());
            }
            if (builtPart.getPartStats().weight != 0) {
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_weight), builtPart.getPartStats().getWeight());
            }
            if (builtPart.getPartStats().skidpad != 0) {
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_skidpad), builtPart.getPartStats().getSkidpad());
            }
            if (builtPart.getPartStats().brakingDistance != 0) {
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_braking), builtPart.getPartStats().getBrakingDistance());
            }

            // Hides any slot that no setStat call filled.
            holder.ensureStats();
            holder.setSelected(selectedIndex == position ? true : false);
            holder.partImageBg.setColorFilter(Color.parseColor("#ea3d20"), PorterDuff.Mode.MULTIPLY);
            // position and category are captured on each bind, so a recycled view's listener is
            // replaced with one for its current row.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting first redraws the grid so the tapped row is highlighted, then the
                    // event names the car and the tapped subcategory's id.
                    setSelectedIndex(position);
                    bus.post(new DisplayGarageInventorySelectEvent(car.id, category.id));
                }
            });

            return convertView;
        }

        class ItemViewHolder {
            @InjectView(R.id.garage_inventory_item_container) View container;
            @InjectView(R.id.garage_inventory_item_subcategory) TextView subCategory;
            @InjectView(R.id.garage_inventory_item_image) ImageView partImage;
            @InjectView(R.id.garage_inventory_item_image_bg) ImageView partImageBg;
            @InjectView(R.id.garage_inventory_item_rarity_badge) ImageView rarityBadge;
            @InjectView(R.id.garage_inventory_item_rarity_text) TextView rarityText;
            @InjectView(R.id.garage_inventory_item_tier) TextView tier;
            @InjectView(R.id.garage_inventory_item_stat1_container) LinearLayout stat1Container;
            @InjectView(R.id.garage_inventory_item_stat_1_label) TextView stat1Label;
            @InjectView(R.id.garage_inventory_item_stat_1) TextView stat1;
            @InjectView(R.id.garage_inventory_item_stat2_container) LinearLayout stat2Container;
            @InjectView(R.id.garage_inventory_item_stat_2_label) TextView stat2Label;
            @InjectView(R.id.garage_inventory_item_stat_2) TextView stat2;

            /**
             * Track which stat slots the current bind has filled; setStat and ensureStats rely on
             * resetStats clearing them first.
             */
            private boolean stat1Valid;
            private boolean stat2Valid;

            ItemViewHolder(View view) {
                Views.inject(this, view);
            }

            /**
             * A rarity of -1 hides the badge and text with INVISIBLE, so they keep their space and
             * the row layout does not shift; any other value sets the badge image, the label and
             * the rarity color.
             */
            public void setRarity(int rarity) {
                int color = PartRarity.getRarityColor(getResources(), rarity);

                if (rarity != -1) {
                    rarityBadge.setImageDrawable(getResources().getDrawable(PartRarity.getSmallImageResource(rarity)));
                    rarityText.setText(PartRarity.getRarityString(rarity));
                    rarityText.setTextColor(color);

                    rarityBadge.setVisibility(View.VISIBLE);
                    rarityText.setVisibility(View.VISIBLE);
                } else {
                    rarityBadge.setVisibility(View.INVISIBLE);
                    rarityText.setVisibility(View.INVISIBLE);
                }
            }

            public void setSelected(boolean selected) {
                container.setSelected(selected);
            }

            public void resetStats() {
                stat1Valid = false;
                stat2Valid = false;
            }

            /**
             * Fills the first free slot; a third or later call while both slots are taken changes
             * nothing.
             */
            public void setStat(String label, String stat) {
                if (!stat1Valid) {
                    stat1Label.setText(label);
                    stat1.setText(stat);
                    stat1Valid = true;
                } else if (!stat2Valid) {
                    stat2Label.setText(label);
                    stat2.setText(stat);
                    stat2Valid = true;
                }
            }

            public void ensureStats() {
                if (stat1Valid) {
                    stat1Container.setVisibility(View.VISIBLE);
                } else {
                    stat1Container.setVisibility(View.GONE);
                }

                if (stat2Valid) {
                    stat2Container.setVisibility(View.VISIBLE);
                } else {
                    stat2Container.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Redraws the visible rows so the previously selected row loses its highlight and the new
         * one gains it.
         */
        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }
    }
}
