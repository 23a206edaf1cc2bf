/*
 * Shows a popup grid of the user's parts in one part category of one car, lets the user pick one
 * and sends an equip or unequip request for the pick. The car and category ids come from the
 * fragment arguments; each CarsEvent from the bus reloads the car and rebuilds the list in
 * findAllPartsInSubcategory, which hands the sorted parts and the equipped position to the inner
 * adapter. Picking a cell goes through setSelectedIndex, which previews the part in a child stats
 * fragment and in the car description, and enables Install only when the pick differs from the
 * equipped part. Results arrive as bus events that close the popup or unlock the grid and show a
 * toast.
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.StatsSimulator;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.server.car.EquipPartEvent;
import ata.stingray.core.events.server.car.UnequipPartEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.IDisplayableCarPart;
import ata.stingray.core.resources.PartRarity;
import ata.stingray.core.resources.PartRarityComparator;
import ata.stingray.core.resources.UserNoneStandardPart;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.UserStockPart;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.services.DateManager;
import ata.stingray.widget.CarDescriptionView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class GarageInventoryPartSelectFragment extends BaseFragment {
    @Inject DateManager dateManager;
    @Inject CallbackCreator cbCreator;
    @Inject StatsSimulator statsSimulator;
    @Inject StingrayClient stingrayClient;
    @Inject StingrayTechTree techTree;
    public static final String TAG = GarageInventoryPartSelectFragment.class.getCanonicalName();
    public static final String ARG_CAR = "arg_car";
    public static final String ARG_CATEGORY = "arg_category";
    private PartCategory partCategory;
    private int categoryId;
    @InjectView(R.id.garage_inventory_select_part_category) TextView categoryView;
    @InjectView(R.id.garage_upgrade_car_description) CarDescriptionView carDescription;
    private GarageUpgradeCarStatsFragment carStatsFragment;
    @InjectView(R.id.garage_inventory_select_container) ViewGroup fragmentContainer;
    @InjectView(R.id.garage_inventory_select_grid) GridView partGrid;
    @InjectView(R.id.garage_inventory_select_close_btn) Button closeBtn;
    @InjectView(R.id.garage_inventory_select_install_btn) Button installBtn;
    /**
     * One list reused across rebuilds: it is cleared and refilled, then given to the adapter by
     * reference, so the adapter's items are this same object.
     */
    private ArrayList<IDisplayableCarPart> subcategoryParts = new ArrayList<IDisplayableCarPart>();
    private GaragePartSelectAdapter partAdapter;
    private Car currentCar;
    protected int currentCarId;
    private CarType currentCarType;
    
    /**
     * Packs both ids into the arguments, which onCreate and onResume read back.
     */
    public static GarageInventoryPartSelectFragment newInstance(int carId, int cat) {
        Bundle args = new Bundle();
        args.putInt(ARG_CAR, carId);
        args.putInt(ARG_CATEGORY, cat);
        GarageInventoryPartSelectFragment fragment = new GarageInventoryPartSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       if (getArguments() != null) {
           currentCarId = getArguments().getInt(ARG_CAR);
           categoryId = getArguments().getInt(ARG_CATEGORY);
           // The category is looked up in the tech tree by id; findAllPartsInSubcategory filters
           // parts by its id, while onCars selects the car's parts by its category name.
           partCategory = techTree.getPartCategory(categoryId);
       }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_garage_inventory_select_popup, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields must be bound before the lines below, which use fragmentContainer and partGrid.
        Views.inject(this, view);
        
        // Swallow all touches so they don't reach the views beneath the popup
        fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The adapter starts empty and shows nothing until onCars calls setItems.
        partGrid.setAdapter(partAdapter = new GaragePartSelectAdapter());
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
   
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Ids are re-read on each resume, and the child stats fragment that onPause removed is
        // created again.
        currentCarId = getArguments().getInt(ARG_CAR);
        categoryId = getArguments().getInt(ARG_CATEGORY);
        partCategory = techTree.getPartCategory(categoryId);
        
        categoryView.setText(partCategory.category+" - "+partCategory.subCategory);
        
        // replace swaps out any fragment already in the stats slot, so at most one stats fragment
        // is held there.
        carStatsFragment = GarageUpgradeCarStatsFragment.newInstance(currentCarId);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.garage_upgrade_car_stats, carStatsFragment, GarageUpgradeCarStatsFragment.TAG)
                .commit();
        super.onResume();
        // The status bar is hidden while the popup shows; onPause posts the matching restore
        // event.
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE));
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // carStatsFragment is only set in onResume, so the check covers a pause that came before
        // any stats fragment existed.
        if(carStatsFragment != null)
            getChildFragmentManager().beginTransaction().remove(carStatsFragment).commit();
        bus.post(new RestoreStatusBarStateEvent());
    }
    
    @OnClick(R.id.garage_inventory_select_close_btn)
    public void onClose() {
        getFragmentManager().popBackStack();
    }
    
    @OnClick(R.id.garage_inventory_select_install_btn)
    public void onInstall() {
        // An id of 0 belongs to the placeholder entry, which getView marks as equipped when the
        // car has no part in this category, so picking it means removing the installed part: the
        // request unequips the item at equippedIndex. Example: the equipped part has id 57 at
        // index 2 and the user picks the placeholder, so unequipPart is sent with id 57.
        if(partAdapter.getItem(partAdapter.selectedIndex).getId() != 0){
            stingrayClient.equipPart(currentCarId, partAdapter.getItem(partAdapter.selectedIndex).getId(), cbCreator.forEvent(EquipPartEvent.class,true));
        }else{
            stingrayClient.unequipPart(currentCarId, partAdapter.getItem(partAdapter.equippedIndex).getId(), cbCreator.forEvent(UnequipPartEvent.class,true));
        }
        // Both controls stay locked until a result event arrives; cell clicks check
        // partGrid.isEnabled, so the pick cannot change while a request is pending.
        partGrid.setEnabled(false);
        installBtn.setEnabled(false);
    }
    
    @Subscribe
    @SuppressWarnings("unused")
    public void onPartEquipped(EquipPartEvent ev){
        if(ev.error == null){
            // The popup closes only when the reported part id is the one still selected.
            if(ev.equippedPartId == partAdapter.getItem(partAdapter.selectedIndex).getId())
                getFragmentManager().popBackStack(); // it worked ! :)
        }else{
            partGrid.setEnabled(true);
            // The grid is unlocked first because setSelectionChanged enables Install only while
            // partGrid is enabled, so Install comes back when the pick still differs from the
            // equipped part.
            setSelectionChanged(partAdapter.equippedIndex != partAdapter.selectedIndex);
            if(ev.error.isNetworkError())
                bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
            else
                bus.post(new ToastEvent("Error Equipping Parts: " + ev.error.getResponse().getReason()));
        }
    }
    
    @Subscribe
    @SuppressWarnings("unused")
    public void onPartUnequipped(UnequipPartEvent ev){
        if(ev.error == null){
            // Unequip removes the part at equippedIndex, so its id, not the selected
            // placeholder's, is compared with the reported one.
            if(ev.unequippedPartId == partAdapter.getItem(partAdapter.equippedIndex).getId())
                getFragmentManager().popBackStack(); // it worked ! :)
        }else{
            partGrid.setEnabled(true);
            setSelectionChanged(partAdapter.equippedIndex != partAdapter.selectedIndex);
            if(ev.error.isNetworkError())
                bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
            else
                bus.post(new ToastEvent("Error Equipping Parts: " + ev.error.getResponse().getReason()));
        }
    }
    
    
    /**
     * This can fire more than once. Each time it reloads the car and rebuilds the list, and the
     * adapter keeps the currently chosen part selected.
     */
    @Subscribe @SuppressWarnings("unused")
    public void onCars(CarsEvent ev){
        if(ev.cars != null){
            // The car is looked up by the id from the arguments, and the description shows its
            // type and current performance rating before any preview.
            currentCar = ev.cars.get(currentCarId);
            currentCarType = techTree.getCarType(currentCar.typeId);
            carDescription.setCarType(currentCarType);
            carDescription.setPP(currentCar.performanceRating);
            // The car's parts are grouped under the category name; the rebuild narrows them to
            // this exact category id.
            findAllPartsInSubcategory(currentCar.parts.get(partCategory.category));
            
        }
    }
    
    protected void updateCarStats(IDisplayableCarPart part) {
        if (part != null){
            // Previews need the child fragment that onResume creates, and the PP shown is what the
            // simulator gives for the car with this part fitted.
            carStatsFragment.updateCarStats(part);
            carDescription.setPP(statsSimulator.getPerformancePointsWithUserPart(currentCar, currentCarType, part));
        }
    }
    
    protected void setSelectionChanged(boolean isChanged) {
        // Install is enabled only when the pick differs from the equipped part and the grid is not
        // locked for a pending request. Example: equippedIndex 1, selectedIndex 3 and an enabled
        // grid give true; the same indices with a locked grid give false.
        installBtn.setEnabled(isChanged && partGrid.isEnabled());
    }
    
    /**
     * Rebuilds the list from the car's parts in this category, adds one placeholder entry, sorts
     * by rarity and passes the list with the equipped part's position to the adapter.
     */
    private void findAllPartsInSubcategory(List<UserPart> parts){
        subcategoryParts.clear();
        IDisplayableCarPart equippedPart = null;
        if(parts != null){
            for (UserPart part: parts){
                Part partType = techTree.getPart(part.typeId);
                int catId = partType.categoryId;
                // Only parts of exactly this category id whose build time is before the server's
                // current date are listed; parts whose build time has not passed are left out.
                if(catId == partCategory.id && part.getBuiltTime().before(dateManager.getCurrentServerDate())){
                    subcategoryParts.add(part);
                    if(part.equipped) equippedPart = part;
                }
            }
        }
        // One placeholder is appended, non-standard when the car type lists this category id among
        // its non-standard parts and stock otherwise, so the list is never empty.
        if(currentCarType.nonStandardParts.contains(partCategory.id))
            subcategoryParts.add(new UserNoneStandardPart(partCategory));
        else
            subcategoryParts.add(new UserStockPart(partCategory));
        
        // The equipped position is looked up after sorting, because the sort moves items.
        Collections.sort(subcategoryParts, new PartRarityComparator(techTree));
        // With no equipped part in the list, position 0 is used.
        int equipIdx = (equippedPart == null) ? 0 : subcategoryParts.indexOf(equippedPart);
        partAdapter.setItems(subcategoryParts,equipIdx);
    }

    /**
     * Holds the listed parts plus two positions, equippedIndex for the part installed on the car
     * and selectedIndex for the user's pick; selectedPart remembers the pick so a rebuild can find
     * it again by id.
     */
    class GaragePartSelectAdapter extends BaseAdapter {
        private ArrayList<IDisplayableCarPart> items = new ArrayList<IDisplayableCarPart>();
        private int selectedIndex = -1;
        private int equippedIndex = 0;
        private IDisplayableCarPart selectedPart;

        public void setItems(ArrayList<IDisplayableCarPart> items, int equipIdx) {
            this.items = items;
            // The pick defaults to the equipped item, then follows the earlier pick by id into the
            // new list. Example: a picked part with id 42 was at index 3, the rebuild sorts it to
            // index 1, so newSelected becomes 1.
            int newSelected = equipIdx;
            if (selectedPart != null) {
                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).getId() == selectedPart.getId()) {
                        newSelected = j;
                        break;
                    }
                }
            }
            // equippedIndex is stored before setSelectedIndex, which compares the new pick against
            // it to set Install.
            this.equippedIndex = equipIdx;
            notifyDataSetChanged();
            setSelectedIndex(newSelected);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public IDisplayableCarPart getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returning false for every position keeps the grid from handling item clicks itself;
         * picks come only from the container listener set in getView.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        @Nullable @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A reused cell brings its holder in the view tag; a new cell is inflated and gets a
            // fresh holder stored as its tag.
            ItemViewHolder holder = null;
            if (view != null) {
                holder = (ItemViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_garage_inventory, viewGroup, false);
                holder = new ItemViewHolder(view);
                view.setTag(holder);
            }

            IDisplayableCarPart part = getItem(i);

            PartCategory pc = part.getPartCategory(techTree);
            holder.subCategory.setText(pc.subCategory.toUpperCase());

            holder.partImage.setImageDrawable(getResources().getDrawable(part.getPartCategory(techTree).getImageResource()));

            holder.tier.setText(part.getPartName(techTree).toUpperCase());
            // The equipped badge shows when the car has no equipped part in this category and the
            // item is the id-0 placeholder, or when the item's id equals the equipped part's id.
            if ((currentCar.getEquippedPart(techTree,part.getPartCategory(techTree).id) == null && part.getId() == 0)
                    || ((currentCar.getEquippedPart(techTree,part.getPartCategory(techTree).id) != null) && (currentCar.getEquippedPart(techTree,part.getPartCategory(techTree).id).getId() == part.getId())))
                holder.equippedView.setVisibility(View.VISIBLE);
            else
                holder.equippedView.setVisibility(View.GONE);
            
            
            // Items whose name upper-cases to STOCK get one tier color, all others the other.
            if(part.getPartName(techTree).toUpperCase().equals("STOCK")){
                holder.tier.setTextColor(Color.parseColor("#3190ac"));
            }else{
                holder.tier.setTextColor(Color.parseColor("#16ffec"));
            }
            
            holder.setRarity(part.getRarity(techTree));
            // Stat slots are cleared first because a reused holder still carries the previous
            // item's stats.
            holder.resetStats();
            
            // Only non-zero stats are offered, in the order power, weight, skidpad, braking, and
            // setStat keeps the first two; a part with power, weight and skidpad shows power and
            // weight only.
            if (part.getPartStats().power != 0) {
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_power), part.getPartStats().getPower());
            }

            if (part.getPartStats().weight != 0) {
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_weight), part.getPartStats().getWeight());
            }

            if (part.getPartStats().skidpad != 0) {
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_skidpad), part.getPartStats().getSkidpad());
            }

            if (part.getPartStats().brakingDistance != 0) {
                holder.setStat(getResources().getString(R.string.garage_upgrade_stat_label_braking), part.getPartStats().getBrakingDistance());
            }
                
            // Rows that received no stat are hidden, so a reused cell shows no stale values.
            holder.ensureStats();
            holder.setSelected(selectedIndex == i);
            holder.partImageBg.setColorFilter(Color.parseColor("#ea3d20"),PorterDuff.Mode.MULTIPLY);
            
            // The listener is set on each bind so a reused cell picks its current position, and
            // clicks do nothing while the grid is locked.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (partGrid.isEnabled()) setSelectedIndex(i);
                }
            });
            
            return view;
        }

        public void setSelectedIndex(int selectedIndex) {
            // Updates Install and the stats preview for the new position, remembers the item, then
            // redraws so the highlight moves to it.
            setSelectionChanged(equippedIndex != selectedIndex);
            updateCarStats(getItem(selectedIndex));
            this.selectedIndex = selectedIndex;
            this.selectedPart = getItem(selectedIndex);
            notifyDataSetChanged();
        }

        class ItemViewHolder {
            @InjectView(R.id.garage_inventory_item_container) View container;
            @InjectView(R.id.garage_inventory_container_selected) View selectedView;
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
            @InjectView(R.id.garage_inventory_item_equipped_badge) ImageView equippedView;
            /**
             * Track which of the two stat rows this bind has filled; resetStats clears them and
             * ensureStats reads them.
             */
            private boolean stat1Valid;
            private boolean stat2Valid;

            ItemViewHolder(View view) {
                Views.inject(this, view);
            }
            
            public void setRarity(int rarity){
                int rarityColor = PartRarity.getRarityColor(getResources(), rarity);
                // A rarity of -1 hides the badge and text; INVISIBLE keeps their space so cells
                // stay aligned.
                if(rarity != -1){
                    rarityBadge.setImageDrawable(getResources().getDrawable(PartRarity.getSmallImageResource(rarity)));
                    rarityText.setText(PartRarity.getRarityString(rarity));
                    rarityText.setTextColor(rarityColor);
                    rarityBadge.setVisibility(View.VISIBLE);
                    rarityText.setVisibility(View.VISIBLE);
                }else{
                    rarityBadge.setVisibility(View.INVISIBLE);
                    rarityText.setVisibility(View.INVISIBLE);
                }
            }
            
            public void setSelected(boolean isSelected){
                container.setSelected(isSelected);
                selectedView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            }
            
            public void resetStats(){
                stat1Valid = false;
                stat2Valid = false;
            }
            
            /**
             * Row 1 fills first, then row 2; once both are filled, further stats are dropped.
             */
            public void setStat(String label, String stat){
                if(stat1Valid == false){
                    stat1Label.setText(label);
                    stat1.setText(stat);
                    stat1Valid = true;
                }else if(stat2Valid == true){
                    return;
                }else{
                    stat2Label.setText(label);
                    stat2.setText(stat);
                    stat2Valid = true;
                }
            }
            
            public void ensureStats(){
                if(stat1Valid) stat1Container.setVisibility(View.VISIBLE);
                else stat1Container.setVisibility(View.GONE);
                if(stat2Valid) stat2Container.setVisibility(View.VISIBLE);
                else stat2Container.setVisibility(View.GONE);
            }
        }
    }
}
