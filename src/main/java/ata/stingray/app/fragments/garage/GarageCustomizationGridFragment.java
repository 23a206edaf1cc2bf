/*
 * Shows a grid of customization items, such as rims and decals, with each item's cost, currency
 * icon, equipped marker and selection highlight. Items arrive either through the arguments bundle,
 * read when the view is created, or through setCustomizationItems. The inner adapter reads the
 * fragment's item list and current item directly, so each data change ends with
 * notifyDataSetChanged. A CarsEvent from the bus refreshes which rim is equipped. Clicking an
 * item, or binding the equipped item while there is no current item, posts a selection event and a
 * click sound on the bus.
 */
package ata.stingray.app.fragments.garage;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.GarageDecalCustomizationSelectionEvent;
import ata.stingray.core.events.client.GarageRimCustomizationSelectionEvent;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class GarageCustomizationGridFragment extends BaseFragment {

    /**
     * Keys for the arguments bundle, read back in onViewCreated.
     */
    public static final String ARG_CUSTOMIZATION_ITEMS = "arg_customization_items";
    public static final String ARG_CURRENT_CUSTOMIZATION_ITEM = "arg_current_customization_items";

    /**
     * The adapter is an inner class that reads customizationItems and currentCustomizationItem at
     * each call, so it always sees the fragment's latest state.
     */
    protected GarageCustomizationGridAdapter adapter = new GarageCustomizationGridAdapter();
    /**
     * While this is null, binding an equipped item selects that item and stores it here.
     */
    protected CustomizationItem currentCustomizationItem;

    // Items wrapped by the adapter.
    protected ArrayList<CustomizationItem> customizationItems = new ArrayList<>();

    @InjectView(R.id.garage_customization_listings_grid)
    GridView grid;

    /**
     * Items must be Parcelable to go into the arguments bundle. A null current item makes the
     * equipped item select itself when it is first bound.
     */
    public static GarageCustomizationGridFragment newInstance(ArrayList<CustomizationItem> customizationItems, CustomizationItem currentCustomizationItem) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_CUSTOMIZATION_ITEMS, customizationItems);
        args.putParcelable(ARG_CURRENT_CUSTOMIZATION_ITEM, currentCustomizationItem);
        GarageCustomizationGridFragment fragment = new GarageCustomizationGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_garage_customization_listings_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection fills grid, so it has to run before setAdapter or grid is still null.
        Views.inject(this, view);

        grid.setAdapter(adapter);

        if (getArguments() != null) {
            // This replaces the list instance rather than copying into it, so later
            // setCustomizationItems calls clear and refill the list returned here.
            customizationItems = getArguments().getParcelableArrayList(ARG_CUSTOMIZATION_ITEMS);
            currentCustomizationItem = getArguments().getParcelable(ARG_CURRENT_CUSTOMIZATION_ITEM);
            adapter.notifyDataSetChanged();
        }


    }

    public void setCustomizationItems(ArrayList<CustomizationItem> customizationItems, CustomizationItem currentCustomizationItem) {
        // Copying into the existing list keeps the instance that the adapter reads.
        this.customizationItems.clear();
        this.customizationItems.addAll(customizationItems);
        this.currentCustomizationItem = currentCustomizationItem;
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onCarsEvent(CarsEvent ev){
        if(ev.cars != null){
            for(CustomizationItem item : customizationItems) {
                if(item instanceof CustomizationRimItem){
                    // Only rim items are compared with the current car's rim id, and decal items
                    // keep their flag. Example: with current rim 3, the rim with id 3 becomes
                    // equipped and the rim with id 5 does not.
                    item.equipped = item.id == ev.getCurrentCar().rim;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void deselectAll() {
        adapter.deselectAll();
    }

    class GarageCustomizationGridAdapter extends BaseAdapter {

        /**
         * This keeps every holder created, one per inflated view, so deselectAll can clear the
         * highlight on each of them.
         */
        ArrayList<ItemViewHolder> holders = new ArrayList<ItemViewHolder>();
        /**
         * getView compares this by reference to restore the highlight when a view is rebound.
         */
        CustomizationItem selectedItem;

        public void deselectAll() {
            selectedItem = null;
            for (ItemViewHolder holder : holders) {
                holder.image.setSelected(false);
            }
        }

        @Override
        public int getCount() {
            return customizationItems.size();
        }

        @Override
        public CustomizationItem getItem(int position) {
            return customizationItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Nullable
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final CustomizationItem item = getItem(position);
            ItemViewHolder holder;

            if(convertView != null){
                // A recycled view carries the holder that was stored in its tag when it was first
                // inflated.
                holder = (ItemViewHolder) convertView.getTag();
            }else{
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_garage_customization_item, viewGroup, false);
                holder = new ItemViewHolder(convertView);
                holders.add(holder);
                convertView.setTag(holder);
            }

            holder.cost.setText(Integer.toString(item.cost));
            holder.setCostType(item.costType);
            // Selection is set on every bind, so a recycled view that showed another item loses
            // its stale highlight.
            holder.image.setSelected(item == selectedItem);

            if (item.image != null) {
                holder.image.setImageBitmap(item.image.getBitmap());
            }

            // With no current item, the equipped item selects itself on its first bind and becomes
            // the current item, so later binds don't post the selection events and sound again.
            if (currentCustomizationItem == null) {
                if (item.equipped) {
                    selectItem(convertView, item);
                    currentCustomizationItem = item;
                }
            }

            holder.setEquipped(item.equipped);

            // The listener is replaced on each bind, so a recycled view selects the item now at
            // its position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectItem(view, item);
                }
            });
            return convertView;
        }

        private void selectItem(View view, CustomizationItem item) {
            // Rim and decal items each post their own selection event and click sound, with a
            // first argument that is true when the item isn't owned. Other item types post nothing
            // but are still marked selected below.
            if (item instanceof CustomizationRimItem) {
                CustomizationRimItem customizationRimItem = (CustomizationRimItem) item;
                bus.post(new GarageRimCustomizationSelectionEvent(!item.owned, item.description, customizationRimItem.id));
                bus.post(new StartAudioOneShotEvent("Garage_Customization_Tire_Click"));
            } else if (item instanceof CustomizationDecalItem) {
                bus.post(new GarageDecalCustomizationSelectionEvent(!item.owned, item.description));

                bus.post(new StartAudioOneShotEvent("Garage_Customization_Decal_Click"));
            }
            // Earlier selections stay marked until deselectAll or a rebind of their view clears
            // them; a rebind keeps this item marked.
            selectedItem = item;
            ItemViewHolder holder = (ItemViewHolder)view.getTag();
            holder.image.setSelected(true);
        }

        class ItemViewHolder{
            protected int costType = -1;
            protected boolean equipped = false;

            /**
             * Both icons are loaded once per holder, so setCostType can swap them without further
             * resource lookups.
             */
            Drawable premium = getResources().getDrawable(R.drawable.stingray_premium_icon_small);
            Drawable cash = getResources().getDrawable(R.drawable.stingray_cash_icon_small);

            @InjectView(R.id.garage_customization_image) ImageView image;
            @InjectView(R.id.garage_customization_equipped) ImageView equippedView;
            @InjectView(R.id.garage_customization_cost) TextView cost;

            ItemViewHolder(View holder){
                Views.inject(this, holder);
            }

            public void setEquipped(boolean equipped){
                // Visibility changes only when the flag differs from the cached value, which
                // starts false, so repeated binds of the same state skip the view update.
                if(this.equipped != equipped) {
                    if (equipped) {
                        equippedView.setVisibility(View.VISIBLE);
                    } else {
                        equippedView.setVisibility(View.GONE);
                    }
                    this.equipped = equipped;
                }
            }

            public void setCostType(int costType){
                // The cached type starts at -1, so the first bind with type 0 or higher sets an
                // icon. For example, type 0 gets the cash icon, and a later rebind with type 2
                // swaps it to the premium icon.
                if(this.costType != costType){
                    // Cost type 0 is paid in cash, anything else in premium currency
                    if (costType == 0) {
                        cost.setCompoundDrawablesWithIntrinsicBounds(cash, null, null, null);
                    } else {
                        cost.setCompoundDrawablesWithIntrinsicBounds(premium, null, null, null);
                    }
                    this.costType = costType;
                }
            }

        }
    }

}
